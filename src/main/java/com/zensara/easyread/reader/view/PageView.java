/*
 * Frame layout that hosts one page: a RenderView inside a ScrollView, inflated from a layout
 * resource, and a centered progress spinner shown while any render still lacks page data. Callers
 * clear the renders, set the page index, add PageRender objects, then render. Taps go to the
 * RenderView together with the current scroll offset, and the sub-tag of the render that took the
 * tap is kept so a later cancel clears the selection on that same render. Size changes go to an
 * optional resize listener.
 */
package com.zensara.easyread.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.zensara.easyread.R;
import com.zensara.easyread.core.frame.SelectedTextInfo;
import com.zensara.easyread.reader.controller.PageRender;

import java.util.List;

public class PageView extends FrameLayout {
	private ScrollView   m_scrollView;
	private RenderView   m_renderView;
	private int          m_currentRenderSubTag;
	private int			 m_pageIndex;
	private PageViewResizeListener m_resizeListener;
	private ProgressBar m_progressBar;
	
	public RenderView renderView() {
		return m_renderView;
	}
	
	public int scrollY() {
		return m_scrollView.getScrollY();
	}
	
	/**
	 * Only true when the content is taller than this view. A negative direction asks whether the
	 * view is scrolled below the top, and a positive one whether content remains below the
	 * viewport; zero always gives false. For example, with content 1500 tall, a view 1000 tall and
	 * scrollY 400, 400+1000<1500, so downward scrolling is possible; at scrollY 500 it is not.
	 */
	public boolean canVerticallyScroll(int direction) {
		boolean result = false;
		if(m_renderView.getHeight() > getHeight()) {
			if(direction < 0) {
				result = m_scrollView.getScrollY() > 0;
			}
			else if(direction > 0) {
				result = m_scrollView.getScrollY() + getHeight() < m_renderView.getHeight();
			}
		}
		
		return result;
	}
	
	/**
	 * The sub-tag is reset to -1 first, so a missed tap leaves no stale tag. RenderView returns -2
	 * when no render takes the tap, so any result of -1 or more counts as a hit and becomes the
	 * current sub-tag. A hit that produced a valid word triggers an unforced re-render.
	 */
	public boolean onTapForSelect(int x, int y) {
		boolean result = false;
		m_currentRenderSubTag = -1;
		int renderSubTag = m_renderView.onSingleTap(x, y, m_scrollView.getScrollY());
		if(renderSubTag >= -1) {
			m_currentRenderSubTag = renderSubTag;
			if(selectedTextInfo().isWordValid()) {
				m_renderView.reRender(false);
			}
			result = true;
		}
		
		return result;
	}
	
	public void setResizeListener(PageViewResizeListener pageViewResizeListener) {
		m_resizeListener = pageViewResizeListener;
	}

	public SelectedTextInfo selectedTextInfo() {
		return m_renderView.selectedTextInfo();
	}
	
	public void setPageIndex(int pageIndex) {
		m_pageIndex = pageIndex;
	}
	
	/**
	 * Updates the spinner for whether every render has data, then lets the RenderView reset its
	 * renders and redraw.
	 */
	public void render(boolean forceRender, boolean smoothScrollToX) {
		if (!dataReady()) {
			m_progressBar.setVisibility(View.VISIBLE);
		}
		else {
			m_progressBar.setVisibility(View.INVISIBLE);
		}
		m_renderView.reRender(forceRender);
	}
	
	public void onMarkSelectedWord(String explanation) {
		m_renderView.onMarkSelectedWord(explanation);
	}
	
	/**
	 * Finds the render by the sub-tag kept from the last tap, and redraws only if that render
	 * really cleared a selection.
	 */
	public void cancelSelectTextAndRender() {
		if(m_renderView.cancelSelectText(m_currentRenderSubTag)) {
			render(false, false);
		}
	}
	
	public boolean cancelSelectText() {
		return m_renderView.cancelSelectText(m_currentRenderSubTag);
	}
	
	public int pageTag() {
		return m_renderView.pageTag();
	}
	
	public boolean dataReady() {
		return m_renderView.dataReady();
	}
	
	/**
	 * Skips the scroll call when the view is already at the top.
	 */
	public void scrollToTop() {
		if (m_scrollView.getScrollY() > 0) {
			m_scrollView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Detaches all renders and scrolls back to the top so the next page starts unscrolled.
	 */
	public void clearRender() {
		m_renderView.clearRender();
		scrollToTop();		
	}

	/**
	 * Tags the render with this view's page index, which is -1 until setPageIndex is called,
	 * before the RenderView takes it, then updates the spinner as render does.
	 */
	public void addRender(PageRender render) {
		render.setPageViewIndex(m_pageIndex);
		m_renderView.addRender(render);
		if (!dataReady()) {
			m_progressBar.setVisibility(View.VISIBLE);
		}
		else {
			m_progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public List<PageRender> renders() {
		return m_renderView.renders();
	}
	
	public PageRender render(int index) {
		return m_renderView.render(index);
	}
	
	/**
	 * Forces every render to reset fully rather than reuse earlier layout.
	 */
	public void onDataChanged() {
		render(true, false);
	}
	
	public int currentRenderSubTag() {
		return m_currentRenderSubTag;
	}
	
	/**
	 * Only forwards the change to the resize listener, if one is set.
	 */
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
		if(m_resizeListener != null) {
			m_resizeListener.onResize(w, h, oldw, oldh);
		}
	}
	
	/**
	 * Inflates into this frame, then gives the ScrollView to the RenderView so drawing can use the
	 * scroll offset. The spinner is fixed at 60 by 60, centered, and visible until data arrives.
	 * The sub-tag and page index both start at -1.
	 */
	private void init(Context context) {		
		LayoutInflater.from(context).inflate(R.layout.page_view, this, true);
		
		m_scrollView = (ScrollView)findViewById(R.id.scrollview);
		m_renderView = (RenderView)findViewById(R.id.pageRender);
		m_renderView.setScrollView(m_scrollView);
		
		m_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		LayoutParams params = new LayoutParams(60, 60);
		params.gravity = Gravity.CENTER;
		m_progressBar.setLayoutParams(params);
		m_progressBar.setVisibility(View.VISIBLE);		

		m_currentRenderSubTag = -1;
		m_pageIndex = -1;
	}
	
	public PageView(Context context) {		
		super(context);
		init(context);
	}
	
	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public interface PageViewResizeListener {
		public void onResize(int w, int h, int oldw, int oldh);
	}
}
