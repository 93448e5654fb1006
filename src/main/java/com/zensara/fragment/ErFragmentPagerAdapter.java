/*
 * Pager adapter whose pages are described by argument Bundles added through addPage. Each page's
 * fragment is created from the Bundle's "class" entry, receives that Bundle as its arguments, and
 * is cached by position. getPosition finds a page by its "pagerKey" entry, and getPageTitle reads
 * the page's "title" entry. Pages must be added before the pager calls getCount.
 */
package com.zensara.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ErFragmentPagerAdapter extends FragmentPagerAdapter
{
	/**
	 * Passed to Fragment.instantiate; stays null when the one-argument constructor is used.
	 */
	private Context mContext;
	private ArrayList<Fragment> mFragments;
	private ArrayList<Bundle> mPages;
	
	public ErFragmentPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}
	
	public ErFragmentPagerAdapter(FragmentManager fm, Context context)
	{
		super(fm);
		mContext = context;
	}
	
	public void addPage(Bundle args)
	{
		if (mPages == null)
			mPages = new ArrayList<Bundle>();
		mPages.add(args);
	}
	
	public Bundle getPage(int pos)
	{
		Bundle page = null;
		if (mPages != null && pos >= 0 && pos < mPages.size())
			page = mPages.get(pos);
		return page;
	}
	
	/**
	 * Find a page position by arg "pagerKey".
	 */
	public int getPosition(String key)
	{
		// Returns -1 for a null key, an empty page list, or no match; when several pages match,
		// the first one wins.
		int pos = -1;
		if (key != null && mPages != null)
		{
			int i = 0;
			for (Bundle bundle: mPages)
			{
				String k = bundle.getString("pagerKey");
				if (k != null && k.equals(key))
				{	
					pos = i;
					break;
				}
				++i;
			}
		}
		return pos;
	}
	
	@Override
	public Fragment getItem(int arg0)
	{
		Bundle args = mPages.get(arg0);
		
		// The cache grows to getCount() on each use, so pages added later get a slot in it.
		if (mFragments == null)
		{
			mFragments = new ArrayList<Fragment>();
		}
		// Pads the cache with nulls so set() below can store a fragment at any valid position.
		while (mFragments.size() < getCount())
			mFragments.add(null);

		Fragment f = null;
		if (arg0 >= 0 && arg0 < getCount())
			f = mFragments.get(arg0);
		if (f == null)
		{
			// The Bundle's "class" entry names the fragment class, and the same Bundle becomes
			// that fragment's arguments.
			f = Fragment.instantiate(mContext, args.getString("class"), args);
			mFragments.set(arg0, f);
		}
		
		return f;
	}

	@Override
	public int getCount()
	{
		return mPages.size();
	}
	
	@Override 
	public int getItemPosition(Object object)
	{
		return super.getItemPosition(object);
	}
	
    @Override
    public CharSequence getPageTitle(int position) 
    {
    	String title = mPages.get(position).getString("title");
    	// A page without a title gets an empty string.
    	if (title == null)
    		title = "";
    	return title;
    }
}
