/*
 * Per-side padding sizes built by StyleSheetUtil.parsePadding; isZero triggers the default
 * fallback in BaseStyleSheet.padding.
 */
package com.zensara.easyread.book.stylesheet;

import com.zensara.easyread.util.metric.ElementSize;

public class Padding {
    public ElementSize left, bottom, right, top;

    public Padding(ElementSize left, ElementSize top, ElementSize right, ElementSize bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Padding() {
        // One shared ElementSize serves all four sides until they are reassigned.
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
