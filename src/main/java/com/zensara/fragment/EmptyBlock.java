/*
 * Gives a start-page cell with no content: after the base setup, it keeps in mRootView, and
 * returns, the view that initView builds with argument 0.
 */
package com.zensara.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An empty cell of a start page.
 */
public class EmptyBlock extends BlockFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = initView(inflater, container, 0);
		return mRootView;
	}
}
