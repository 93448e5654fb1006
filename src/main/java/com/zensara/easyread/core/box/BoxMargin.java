/*
 * Holds the four margin sides, each zero by default.
 */
package com.zensara.easyread.core.box;

public class BoxMargin {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public BoxMargin() {
        left = top = right = bottom = 0;
    }
}
