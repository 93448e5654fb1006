/*
 * Holds a width and height. MAX_WIDTH_HEIGHT stands for an unlimited side, as TextFrame uses when
 * no bound is given.
 */
package com.zensara.easyread.core.box;

public class BoxSize {
    public static int MAX_WIDTH_HEIGHT = Integer.MAX_VALUE;

    public int width;
    public int height;

    public BoxSize() { height = width = 0; }

    public BoxSize(int w, int h) { width = w; height = h;}

    public BoxSize(BoxSize size) { width = size.width; height = size.height;}

    /**
     * Zero counts as valid; only a negative side fails.
     */
    public boolean isValid() { return width >= 0 && height >= 0; }
}
