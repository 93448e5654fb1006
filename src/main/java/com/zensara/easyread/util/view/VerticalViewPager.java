/*
 * Gives ViewPager's horizontal paging a vertical form: each touch has its axes swapped before
 * ViewPager sees it, and each page is moved so the paging slides vertically.
 */
package com.zensara.easyread.util.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pager that turns its pages up and down: a ViewPager whose touches have x and y swapped and
 * whose pages slide vertically.
 */
public class VerticalViewPager extends ViewPager {
    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // The x term cancels ViewPager's sideways slide; the y term places the page one
                // height per position. At position 1 the page moves back left by its width and
                // down by its height.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setAdapter(VerticalPagerAdapter adapter) {
        super.setAdapter(adapter);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        // Scales each axis to the other's range, then swaps them. With width 1000 and height 2000,
        // a touch at (500, 400) becomes (200, 1000); swapping again gives back (500, 400).
        float x = ev.getX() / getWidth() * getHeight();
        float y = ev.getY() / getHeight() * getWidth();
        ev.setLocation(y, x);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swaps back so the children get the event in their own coordinates when the pager does
        // not intercept it.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
