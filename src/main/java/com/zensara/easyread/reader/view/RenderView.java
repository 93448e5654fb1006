/*
 * Custom view that draws a list of PageRender objects onto one canvas inside a ScrollView, passing
 * the scroll offset to each. Its height follows the tallest render: after a reset, a word mark or
 * a draw, a mismatch with the view height triggers requestLayout, and onMeasure then uses that
 * height, while shorter renders are stretched up to it. Taps go to the renders in order until one
 * accepts, and that render's selected text is kept. As each render's listener, the view re-renders
 * when that render reports a data change.
 */
package com.zensara.easyread.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.zensara.easyread.core.frame.SelectedTextInfo;
import com.zensara.easyread.reader.controller.PageRender;

import java.util.ArrayList;
import java.util.List;

public class RenderView extends View implements PageRender.PageRenderListener {
	private List<PageRender> m_renders;
	private SelectedTextInfo m_curTextInfo;
	private ScrollView  m_scrollView;
	/**
	 * Set on the first size change; together with m_requestLayout it lets onMeasure replace the
	 * measured height.
	 */
	private boolean m_sizeChanged;
	/**
	 * Set when a layout was requested because the height did not match, so onDraw does not request
	 * again on every frame; cleared on size change and on clearRender.
	 */
	private boolean m_requestLayout;
	
	public RenderView(Context context) {		
		super(context);
		init(context);
	}
	
	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RenderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setScrollView(ScrollView scrollView) {
		m_scrollView = scrollView;
	}
	
	/**
	 * Returns -2 when no render accepts the tap, otherwise the sub-tag of the first render, in
	 * list order, that accepts it. The previous selection is dropped either way, so
	 * selectedTextInfo is null after a miss.
	 */
	public int onSingleTap(int x, int y, int scrollY) {
		int renderSubTag = -2;
		m_curTextInfo = null;
		for(int i = 0; i < m_renders.size(); i ++) {
			PageRender render = m_renders.get(i);
			if(render.onSingleTap(x, y, scrollY)) {
				m_curTextInfo = render.selectedTextInfo();
				renderSubTag = render.pageSubTag();
				break;
			}
		}
		
		return renderSubTag;
	}
	
	public SelectedTextInfo selectedTextInfo() {
		return m_curTextInfo;
	}
	
	/**
	 * Every render gets a chance to mark, not just the first. If any succeeds, a change in the
	 * tallest render height forces a relayout; otherwise a redraw is enough.
	 */
	public void onMarkSelectedWord(String explanation) {
		boolean reDraw = false;
		for(int i = 0; i < m_renders.size(); i ++) {
			PageRender render = m_renders.get(i);
			if(render.onMarkSelectedWord(explanation)) {
				reDraw = true;
			}
		}
		
		if(reDraw) {			
		    int renderHeight = renderHeight();
		    if(renderHeight != this.getHeight()) {
		    	m_requestLayout = true;
				requestLayout();
			}
			else {
				invalidate();
			}
		}
	}
	
	/**
	 * Asks only the first render whose sub-tag matches; returns false when none matches, for
	 * example tag -1 after a missed tap.
	 */
	public boolean cancelSelectText(int pageRenderSubTag) {
		boolean result = false;
		for(int i = 0; i < m_renders.size(); i ++) {
			PageRender render = m_renders.get(i);
			if(render.pageSubTag() == pageRenderSubTag) {
				result = render.clearSelectedText();				
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Skipped while the view height is still 0, before the first layout.
	 */
	public void reRender(boolean forceRender) {
		if (getHeight() != 0) {
			resetRenders(forceRender);
			
		    int renderHeight = renderHeight();
		    // A height change needs both a redraw and a new measure so onMeasure can pick up the
		    // new render height.
		    if(renderHeight != this.getHeight()) {
		    	m_requestLayout = true;
				invalidate();
				requestLayout();
			}
			else {
				invalidate();
			}
		}
	}
	
	private void resetRenders(boolean forceRender) {
		if(m_renders.size() > 0) {
			for(int i = 0; i < m_renders.size(); i ++) {
				m_renders.get(i).reset(forceRender);
			}
		}
	}
	
	/**
	 * Returns 0 for no renders. Side effect: with two or more renders, each one shorter than the
	 * tallest has its view height raised to match. For example, heights 900 and 1200 return 1200,
	 * and the first render is set to 1200.
	 */
	private int renderHeight() {
		int maxHeight = 0;
		if(m_renders.size() > 0) {
			for(int i = 0; i < m_renders.size(); i ++) {
				if(m_renders.get(i).renderHeight() > maxHeight) {
					maxHeight = m_renders.get(i).renderHeight();
				}
			}
			
			if(m_renders.size() > 1) {
				for(int i = 0; i < m_renders.size(); i ++) {
					if(m_renders.get(i).renderHeight() < maxHeight) {
						m_renders.get(i).setViewHeight(maxHeight);
					}
				}				
			}
		}				
			
		return maxHeight;
	}
	
	/**
	 * Tag of the first render only, or -1 when the list is empty or that render's pageViewIndex is
	 * negative.
	 */
	public int pageTag() {
		int pageTag = -1;
		if(m_renders.size() > 0 ) {
			PageRender firstRender = m_renders.get(0);
			if(firstRender.pageViewIndex() >= 0) {
				pageTag = m_renders.get(0).pageTag();
			}
		}
		
		return pageTag;
	}
	
	/**
	 * False when there are no renders; true only when every render holds a non-null page.
	 */
	public boolean dataReady() {
		boolean  dataReady = false;
		if(m_renders.size() > 0) {
			dataReady = true;
			for(int i = 0; i < m_renders.size(); i ++) {
				if(m_renders.get(i).page() == null) {
					dataReady = false;
					break;
				}
			}
		}
		
		return dataReady;
	}
	
	/**
	 * Detaches this view as listener before dropping the renders, so removed renders no longer
	 * call back into it.
	 */
	public void clearRender() {		
		m_requestLayout = false;
		for(int i = 0; i < m_renders.size(); i ++) {
			m_renders.get(i).setListener(null);
		}
		
		m_renders.clear();
	}

	/**
	 * Registers this view as the render's listener so the render's data changes lead to reRender.
	 */
	public void addRender(PageRender render) {
		render.setListener(this);
		m_renders.add(render);
	}
	
	public List<PageRender> renders() {
		return m_renders;
	}
	
	public PageRender render(int index) {
		return m_renders.get(index);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
	
	/**
	 * After the default measure, replaces the height with the tallest render height, keeping the
	 * current width, once the view has been sized or a relayout was pending. For example, a
	 * measured 1000 with renders needing 1800 becomes 1800, which gives the ScrollView content to
	 * scroll.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if((m_sizeChanged || m_requestLayout) &&  renderHeight() > 0 && getWidth() > 0 ) {			
			if(renderHeight() != getMeasuredHeight()) {
				setMeasuredDimension(getWidth(), renderHeight());
			}
		}
	}
	
	/**
	 * Clears m_requestLayout so a later height mismatch may request layout again.
	 */
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
		m_sizeChanged = true;
		m_requestLayout = false;
	}
	
	/**
	 * Draws every render at the current scroll offset, then requests layout once if the render
	 * height no longer matches the view. The m_requestLayout guard stops a new request on every
	 * frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(m_renders.size() > 0) {
			for(int i=0; i<m_renders.size(); i++) {
				PageRender render = m_renders.get(i);
				render.doRender(canvas, m_scrollView.getScrollY());
			}
			
			if(!m_requestLayout && renderHeight() != this.getHeight()) {
				m_requestLayout = true;
				requestLayout();
			}
		}			
	}
	
	private void init(Context context) {
		m_renders = new ArrayList<PageRender>();
		m_sizeChanged = false;
		m_requestLayout = false;
	}

	/**
	 * PageRender callback: resets the renders without forcing and redraws.
	 */
	@Override
	public void onDataChanged() {
		reRender(false);
	}
}
