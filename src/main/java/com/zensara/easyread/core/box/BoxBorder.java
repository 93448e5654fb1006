/*
 * Holds a border width, zero by default.
 */
package com.zensara.easyread.core.box;

/**
 * draw border
 */
public class BoxBorder {
    public int width;

    public BoxBorder() { width = 0; }
}
