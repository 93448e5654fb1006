/*
 * Holds the four padding sides, each zero by default.
 */
package com.zensara.easyread.core.box;

public class BoxPadding {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public BoxPadding() {
        left = top = right = bottom = 0;
    }
}
