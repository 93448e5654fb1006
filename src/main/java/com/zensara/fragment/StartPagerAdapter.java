/*
 * Supplies the start pager's fragments: position 0 is DictFragment, 1 is HomeFragment, and each
 * later position is a StartPageFragment for one BlocksModel page. Fragments are created on first
 * request and cached in mPages. Its size, fixed at construction, is the page count.
 */
package com.zensara.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class StartPagerAdapter extends FragmentPagerAdapter {
	private Context mContext;
	
	private ArrayList<Fragment> mPages;
	private BlocksModel mBlocksModel;
	
	public StartPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
		initData();
	}
	
	private void initData() {
		mBlocksModel = new BlocksModel(mContext);
		mPages = new ArrayList<Fragment>();
		// Adds two extra slots for the dictionary and home pages, so 3 block pages give a count of
		// 5.
		for (int i = 0; i < mBlocksModel.getPageCount() + 2; i++) {
			mPages.add(null);
		}
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Positions outside the list return null rather than throwing.
		if (position >= 0 && position < getCount()) {
		    fragment = mPages.get(position);
		    if (fragment == null) {
		    	Bundle args = null;
		    	if (position == 0) {
		    		// dict fragment.
		    		fragment = Fragment.instantiate(mContext, DictFragment.class.getName(), args);
		    	} else if (position == 1) {
		    		fragment = Fragment.instantiate(mContext, HomeFragment.class.getName(), args);
		    	} else {
		    		args = new Bundle();
		    	    // Position 2 maps to block page 0, so position 4 shows block page 2.
		    	    args.putInt("currentPage", position - 2);
		    	    fragment = Fragment.instantiate(mContext, StartPageFragment.class.getName(), args);
		    	}
		    	mPages.set(position, fragment);
		    }
		}
	    return fragment;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		if (position < 0 || position >= mPages.size())
			position = 0;
		// Titles are just the decimal position, and out-of-range positions are shown as 0.
		return String.format(Locale.US, "%d", position);
	}
}
