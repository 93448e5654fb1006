/*
 * Holds an x,y point. The no-argument form uses -1 for both, which TextFrame.draw treats as not
 * yet set.
 */
package com.zensara.easyread.core.box;

public class BoxOrign {
    public int x;
    public int y;

    public BoxOrign() {
        x = y = -1;
    }

    public BoxOrign(int orignX, int orignY) {
        x = orignX;
        y = orignY;
    }

    public BoxOrign(BoxOrign orign) {
        x = orign.x;
        y = orign.y;
    }
}
