/*
 * An AdapterView that lays every adapter item out in one row and scrolls the row by horizontal
 * drags. A data change on the adapter requests a new layout. onLayout then removes all children,
 * asks the adapter for a fresh view for each item, and places them left to right, shifted by
 * mScrollX. onTouchEvent updates mScrollX as the finger moves and, on a lift without a drag,
 * reports a click on the child under the finger.
 */
package com.zensara.view.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of an adapter's views, left to right, scrolled by dragging; a tap on an item tells the
 * item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	private ListAdapter mAdapter;
	/**
	 * Pixels scrolled from the left; the drag code keeps it at 0 or more.
	 */
	private int mScrollX;
	private float mDownX;
	private boolean mDragged;

	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		requestLayout();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public void setSelection(int position)
	{
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Children are rebuilt on each layout with no view reuse, since getView always gets a null
		// convertView.
		removeAllViewsInLayout();
		if (mAdapter == null)
			return;
		int x = -mScrollX;
		for (int i = 0; i < mAdapter.getCount(); i++)
		{
			View child = mAdapter.getView(i, null, this);
			addViewInLayout(child, -1, generateDefaultLayoutParams(), true);
			child.measure(MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			// Each child starts where the last one ended: with mScrollX 50 and widths 100 and 80,
			// they sit at -50 to 50 and 50 to 130.
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (mDownX - event.getX());
			// Moves of 8 pixels or less are ignored, so a shaky tap still counts as a tap. Past
			// that, dx is applied and mDownX moves to the finger: going from 200 to 180 gives dx
			// 20, which scrolls the row 20 pixels further.
			if (Math.abs(dx) > 8)
			{
				mDragged = true;
				mScrollX = Math.max(0, mScrollX + dx);
				mDownX = event.getX();
				requestLayout();
			}
			return true;
		case MotionEvent.ACTION_UP:
			// A child's index equals its adapter position, since onLayout adds one child per item
			// in order.
			if (!mDragged)
				for (int i = 0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					if (event.getX() >= child.getLeft() && event.getX() < child.getRight())
					{
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
