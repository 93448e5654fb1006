package com.zensara.easyread.util.view;

import android.support.v4.view.PagerAdapter;

/**
 * The adapter of a VerticalViewPager.
 */
public abstract class VerticalPagerAdapter extends PagerAdapter {
}
