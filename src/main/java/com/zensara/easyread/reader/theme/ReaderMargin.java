package com.zensara.easyread.reader.theme;

/**
 * The space, in pixels, between the reader's edges and the page text.
 */
public class ReaderMargin {
    public int left;
    /**
     * The top margin also holds the page title and number.
     */
    public int top;
    public int right;
    public int bottom;

    public ReaderMargin(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
