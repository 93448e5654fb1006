package com.zensara.easyread.core.box;

/**
 * box rect information
 */
public class BoxRect {
    /**
     * Both fields start null; callers must assign them before use.
     */
    public BoxOrign orign;
    public BoxSize size;
}
