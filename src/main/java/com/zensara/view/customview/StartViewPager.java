package com.zensara.view.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.erielts.R;

/**
 * The start pager, with a page strip (R.id.strip): one mark a page, the current one set apart.
 */
public class StartViewPager extends ViewPager
{
	private LinearLayout mStrip;

	public StartViewPager(Context context)
	{
		super(context);
	}

	public StartViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Builds the strip's marks, one a page of the adapter; a mark's tap shows its page.
	 */
	public void initPagerStrip(View fragmentRoot)
	{
		// fragmentRoot must hold R.id.strip, and the adapter must be set before this call.
		mStrip = (LinearLayout) fragmentRoot.findViewById(R.id.strip);
		// Old marks are removed first, so a second call doesn't double them.
		mStrip.removeAllViews();
		for (int i = 0; i < getAdapter().getCount(); i++)
		{
			TextView mark = new TextView(getContext());
			mark.setText("\u25CF");
			mark.setGravity(Gravity.CENTER);
			mark.setPadding(12, 4, 12, 4);
			// A final copy of i for the lambda, so each mark opens its own page.
			final int page = i;
			mark.setOnClickListener(v -> setCurrentItem(page, true));
			mStrip.addView(mark);
		}
		updatePagerStrip();
	}

	public void updatePagerStrip()
	{
		// Before initPagerStrip there is no strip to update.
		if (mStrip == null)
			return;
		for (int i = 0; i < mStrip.getChildCount(); i++)
		{
			TextView mark = (TextView) mStrip.getChildAt(i);
			// Mark i stands for page i, so if the adapter's page count changes, initPagerStrip
			// must run again.
			mark.setTextColor(getResources().getColor(i == getCurrentItem() ? R.color.strip_current : R.color.strip_other));
		}
	}

	/**
	 * The strip follows the page, whatever listener the pager's owner sets.
	 */
	@Override
	public void setOnPageChangeListener(final OnPageChangeListener listener)
	{
		// The owner's listener is wrapped, so the strip is updated before the owner hears of the
		// new page. listener must not be null.
		super.setOnPageChangeListener(new OnPageChangeListener()
		{
			public void onPageScrolled(int position, float offset, int offsetPixels)
			{
				listener.onPageScrolled(position, offset, offsetPixels);
			}

			public void onPageSelected(int position)
			{
				updatePagerStrip();
				listener.onPageSelected(position);
			}

			public void onPageScrollStateChanged(int state)
			{
				listener.onPageScrollStateChanged(state);
			}
		});
	}

	@Override
	public void setCurrentItem(int item)
	{
		super.setCurrentItem(item);
		// A page set from code updates the strip here too, not only through onPageSelected.
		updatePagerStrip();
	}
}
