/*
 * Supplies a fixed pool of PageView objects to a ViewPager and picks which pooled view fills each
 * pager position by its page tag; a negative tag marks an idle view. getCount returns
 * m_pagerCount, which resetCount recomputes from the non-negative tags, so the reported size
 * changes only through startAssign or commitPagers. setPageViewCount builds the pool and wires
 * each view's render view to the resize listener. Views are reused rather than recreated:
 * destroyItem only detaches them from the container.
 */
package com.zensara.easyread.reader.controller;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zensara.easyread.reader.view.PageView;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	/**
	 * The adapter's pool; list positions are the indices returned by the lookup methods and read
	 * by instantiateItem.
	 */
	private List<PageView>	m_pageViews;
	private Context			mContext;
	private PageView.PageViewResizeListener		m_pageViewResizeListener;
	/**
	 * Pager size reported to ViewPager; it stays stale until resetCount runs again.
	 */
	private int				m_pagerCount;
	
	public ViewPagerAdapter(Context context) {
		mContext = context;
		m_pagerCount = 0;
		m_pageViews = new ArrayList<PageView>();
	}
	
	public void setResizeListener(PageView.PageViewResizeListener listener) {
		m_pageViewResizeListener = listener;
	}
	public int pageViewCount() {
		return m_pageViews.size();
	}
	/**
	 * Rebuilds the pool only when its size differs, so calling again with the same count keeps the
	 * existing views and their tags. The listener is read now, so setResizeListener must come
	 * first. It is cast to touch, click and long-click listener types, so a non-null listener must
	 * implement all three or the cast throws.
	 */
	public void setPageViewCount(int count) {
		
		if (m_pageViews.size() != count) {
			m_pageViews.clear();
			for (int i = 0; i < count; i++) {
				PageView	itemView = new PageView(mContext);
				itemView.setResizeListener(m_pageViewResizeListener);
				itemView.setPageIndex(i);
				itemView.renderView().setLongClickable(true);
				itemView.renderView().setOnTouchListener((View.OnTouchListener)m_pageViewResizeListener);
				itemView.renderView().setOnClickListener((View.OnClickListener) m_pageViewResizeListener);				
				itemView.renderView().setOnLongClickListener((View.OnLongClickListener) m_pageViewResizeListener);
				m_pageViews.add(itemView);
			}
		}
	}
	
	public PageView getPageViewByPageTag(int pageTag) {
		for (int i = 0; i < m_pageViews.size(); i++) {
			PageView	pageView = m_pageViews.get(i);
			if (pageView.pageTag() == pageTag)
				return pageView;
		}
		return null;
	}
	public PageView getPageView(int pageIndex) {
		if (pageIndex >= 0 && pageIndex < m_pageViews.size())
			return m_pageViews.get(pageIndex);
		else
			return null;
	}
	public PageView currentPageView() {
		for (int i = 0; i < m_pageViews.size(); i++) {
			PageView	pageView = m_pageViews.get(i);
			if (pageView.pageTag() == 1)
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
	 * Returns the first list index whose view carries pageTag, or -1 when none does.
	 */
	public int pagViewIndexByPagTag(int pageTag) {
		for (int i = 0; i < m_pageViews.size(); i++) {
			PageView	pageView = m_pageViews.get(i);
			int mytag = pageView.pageTag();
			if (mytag == pageTag)
			{
				return i;
			}
		}
		return -1;
	}
	
	// Maps a pager position to a page tag (0 = prev, 1 = current, 2 = next),
	// shifting when the previous page is absent.
	public int pagViewIndexByPosition(int position) {
		int pageTag = position;
		boolean	tagIncreased = false;
		// Worked cases: with one page, position 0 looks up tag 1. With two pages and no tag-0
		// view, positions 0 and 1 look up tags 1 and 2. With three pages, the position is used as
		// the tag unchanged.
		if (m_pagerCount == 1) {
			pageTag++;
			tagIncreased = true;
		}
		else if (m_pagerCount == 2) {
			if (hasPrevPage() == false)
				pageTag++;
		}
		int idx = pagViewIndexByPagTag(pageTag);
		// The fallback to the previous tag applies only in the single-page case, e.g. a lone page
		// tagged 0.
		if (idx < 0 && tagIncreased)
			idx = pagViewIndexByPagTag(pageTag - 1);
		return idx;
	}
	/**
	 * Returns the first view with a negative tag, free to take a new page, or -1 when every view
	 * is in use.
	 */
	public int idlePageViewIndex() {
		int	idx = -1;
		for (int i = 0; i < m_pageViews.size(); i++) {
			PageView	pageView  = m_pageViews.get(i);
			if (pageView.pageTag() < 0) {
				idx = i;
				break;
			}
		}
		return idx;
	}
	public void startAssign(ViewPager	pager) {
		// Detaching first stops the pager from calling back into the adapter while tags change;
		// commitPagers recounts and reattaches.
		pager.setAdapter(null);
		resetCount();
	}
	public void commitPagers(ViewPager pager) {
		// The count is recomputed before setAdapter because the pager reads getCount when the
		// adapter is attached.
		resetCount();
		pager.setAdapter(this);
		this.notifyDataSetChanged();
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; it stays in the pool for later reuse.
		container.removeView((PageView) object);
	}
	@Override
	public void finishUpdate(View viewPager) {}
	
	@Override
	public int getCount() {
		return m_pagerCount;
	}

	@Override
	public Object instantiateItem(ViewGroup viewPager, int position) {
		
		PageView itemView = null;
		int idx = pagViewIndexByPosition(position);
		if (idx >= 0) {
			itemView = m_pageViews.get(idx);
			((ViewPager) viewPager).removeView(itemView);
			((ViewPager) viewPager).addView(itemView);
		}
		else {
			// With no matching view, it logs and returns null, and isViewFromObject then matches
			// no child.
			Log.e("test", "error in instantiateItem");
			pagViewIndexByPosition(position);
		}
		return itemView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself as the item
		// key.
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(ViewGroup viewPager) {
	}

	/**
	 * Counts only tagged views, so three tagged views and one idle view give a pager of three
	 * positions.
	 */
	private void resetCount() {
		m_pagerCount = 0;
		for (int i = 0; i < m_pageViews.size(); i++) {
			PageView	pageView = m_pageViews.get(i);
			if (pageView.pageTag() >= 0)
				m_pagerCount++;
		}
	}
	private boolean hasPageByTag(int pageTag) {
		for (int i = 0; i < m_pageViews.size(); i++) {
			PageView	pageView = m_pageViews.get(i);
			if (pageView.pageTag() == pageTag)
				return true;
		}
		return false;
	}
}
