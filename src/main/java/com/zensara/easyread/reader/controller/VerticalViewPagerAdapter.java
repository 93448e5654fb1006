/*
 * Adapts a fixed pool of PageView objects to a vertical pager showing at most a previous, current
 * and next page. Each view carries a page tag, and a negative tag marks it idle; the pager count
 * is the number of non-idle views. Callers detach with startAssign, retag the views, then call
 * commitPagers, which recounts, reattaches the adapter and notifies the pager. Pager positions are
 * then mapped to views by their tags.
 */
package com.zensara.easyread.reader.controller;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zensara.easyread.reader.view.PageView;
import com.zensara.easyread.util.view.VerticalPagerAdapter;
import com.zensara.easyread.util.view.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;

public class VerticalViewPagerAdapter extends VerticalPagerAdapter {

    private Context mContext;
    private List<PageView> m_pageViews;
    private int m_pagerCount;

    private PageView.PageViewResizeListener   m_pageViewResizeListener;
    /**
     * Must be set before setPageViewCount, because the views created there read it at creation.
     */
    public void setResizeListener(PageView.PageViewResizeListener resizeListener) {
        m_pageViewResizeListener = resizeListener;
    }

    public VerticalViewPagerAdapter(Context ctx) {
        mContext = ctx;

        m_pagerCount = 0;
        m_pageViews = new ArrayList<>();
    }

    public int pageViewCount() {
        return m_pageViews.size();
    }

    /**
     * Recreates every view only when the size changes, so a call with the same size keeps the
     * existing views and their tags. The resize listener is cast to the touch, click and
     * long-click listener types, so it must implement all three.
     */
    public void setPageViewCount(int count) {
        if(m_pageViews.size() != count) {
            m_pageViews.clear();

            for(int i = 0; i < count; i++) {
                PageView pageView = new PageView(mContext);
                pageView.setResizeListener(m_pageViewResizeListener);
                pageView.setPageIndex(i);
                pageView.renderView().setLongClickable(true);
                pageView.renderView().setOnTouchListener((View.OnTouchListener) m_pageViewResizeListener);
                pageView.renderView().setOnClickListener((View.OnClickListener) m_pageViewResizeListener);
                pageView.renderView().setOnLongClickListener((View.OnLongClickListener) m_pageViewResizeListener);

                m_pageViews.add(pageView);
            }
        }

    }

    public PageView getPageViewByPageTag(int pageTag) {
        for(int i = 0; i < m_pageViews.size(); i++) {
            PageView pageView = m_pageViews.get(i);
            if(pageView.pageTag() == pageTag)
                return pageView;
        }

        return null;
    }

    public PageView getPageView(int index) {
        return index >= 0 && index < m_pageViews.size() ? m_pageViews.get(index) : null;
    }

    // page tags: 0 = previous, 1 = current, 2 = next
    public PageView currentPageView() {
        for(int i = 0; i < m_pageViews.size(); i++) {
            PageView pageView = m_pageViews.get(i);
            if(pageView.pageTag() == 1)
                return pageView;
        }

        return null;
    }

    public boolean hasPrevPage() {
        return hasPageByTag(0);
    }

    public boolean hasNextPage() {
        return hasPageByTag(2);
    }

    /**
     * Returns the pool index of the first view with this tag, or -1 if there is none.
     */
    public int pagViewIndexByPagTag(int pagTag) {
        for(int i = 0; i < m_pageViews.size(); i++) {
            PageView pageView = m_pageViews.get(i);
            if(pageView.pageTag() == pagTag)
                return i;
        }

        return -1;
    }
    /**
     * Maps a pager position to a pool index when fewer than three pages exist. With one page,
     * position 0 looks for tag 1 and falls back to tag 0. With two pages and no previous page,
     * positions 0 and 1 map to tags 1 and 2, otherwise to tags 0 and 1. With three pages, the
     * position equals the tag.
     */
    public int pagViewIndexByPosition(int position) {
        int pagTag = position;

        boolean isAssumePageTagChanged = false;
        if(m_pagerCount == 1) {
            isAssumePageTagChanged = true;
            pagTag++;
        }
        else if(m_pagerCount == 2) {
            if(!hasPrevPage())
                pagTag++;
        }

        int pageIndex = pagViewIndexByPagTag(pagTag);
        if(pageIndex < 0 && isAssumePageTagChanged)
            pageIndex = pagViewIndexByPagTag(pagTag - 1);

        return pageIndex;
    }

    /**
     * Pool index of the first idle view, or -1 when every view has a tag of zero or more.
     */
    public int idlePageViewIndex() {
        int index = -1;
        for(int i = 0; i < m_pageViews.size(); i++) {
            PageView pageView = m_pageViews.get(i);
            if(pageView.pageTag() < 0) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Detaches the adapter while callers retag the views; it must be paired with commitPagers.
     */
    public void startAssign(VerticalViewPager parent) {

        parent.setAdapter(null);

        resetCount();
    }

    public void commitPagers(VerticalViewPager parent) {

        // The count is refreshed before setAdapter so the pager reads the new number of pages.
        resetCount();

        parent.setAdapter(this);
        this.notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return m_pagerCount;
    }

    /**
     * Returns the view itself as the item key. Removing it before adding keeps it from being added
     * while it still has this parent. A position with no matching tag yields null.
     */
    @Override
    public Object instantiateItem(ViewGroup itemViewParent, int position) {
        PageView itemView = null;
        int pageIndex = pagViewIndexByPosition(position);
        if(pageIndex >= 0) {

            itemView = m_pageViews.get(pageIndex);
            ((VerticalViewPager)itemViewParent).removeView(itemView);
            ((VerticalViewPager)itemViewParent).addView(itemView);

        }
        else
        {
            Log.e("test", "error in instantiateItem");
            pagViewIndexByPosition(position);
        }

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {

        view.removeView((PageView)object);

    }

    /**
     * An identity check is enough because instantiateItem returns the PageView itself.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(View view) {

    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup arg0) {

    }

    /**
     * Counts views with tags of zero or more, leaving idle views out.
     */
    private void resetCount() {
        m_pagerCount = 0;
        for(int i = 0; i < m_pageViews.size(); i++) {
            PageView pageView = m_pageViews.get(i);
            if(pageView.pageTag() < 0)
                continue;

            m_pagerCount++;
        }
    }

    private boolean hasPageByTag(int pageTag) {
        for(int i = 0; i < m_pageViews.size(); i++) {
            PageView pageView = m_pageViews.get(i);
            if(pageView.pageTag() == pageTag)
                return true;
        }

        return false;
    }
}
