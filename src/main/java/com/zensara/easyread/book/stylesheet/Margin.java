/*
 * Per-side margin sizes filled by StyleSheetUtil.parseMargin; isZero lets BaseStyleSheet fall back
 * to a caller's default.
 */
package com.zensara.easyread.book.stylesheet;

import com.zensara.easyread.util.metric.ElementSize;

public class Margin {
    public ElementSize left, bottom, right, top;

    // left = right = leftRight, top = bottom = topBottom
    public Margin(ElementSize leftRight, ElementSize topBottom) {
        this.right = this.left = leftRight;
        this.top = this.bottom = topBottom;
    }

    public Margin(ElementSize left, ElementSize top, ElementSize right, ElementSize bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Margin() {
        // All four sides point to the same ElementSize object. parseMargin replaces sides by
        // assignment rather than changing that shared object.
        ElementSize size = new ElementSize();
        left = bottom = right = top = size;
    }

    public boolean isZero() {
        return left.length() == 0
                && top.length() == 0
                && right.length() == 0
                && bottom.length() == 0;

    }
}
