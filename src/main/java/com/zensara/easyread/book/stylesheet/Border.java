/*
 * Carries a border width; the no-argument constructor starts from a default ElementSize.
 */
package com.zensara.easyread.book.stylesheet;

import com.zensara.easyread.util.metric.ElementSize;

public class Border {
    public ElementSize width;

    public Border() {
        width = new ElementSize();
    }

    public Border(ElementSize width) {
        this.width = width;
    }

}
