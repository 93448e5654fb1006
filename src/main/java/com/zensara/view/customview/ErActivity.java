package com.zensara.view.customview;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base activity of the app's screens. It keeps the media-paused flag that ErFragment sets after
 * stopping the player, cleared when the activity comes back, and the main background view.
 */
public class ErActivity extends FragmentActivity
{
	private boolean mMediaPlayerPaused = false;

	private View mMainBgView;

	public void setMediPlayerPaused()
	{
		mMediaPlayerPaused = true;
	}

	public boolean isMediaPlayerPaused()
	{
		return mMediaPlayerPaused;
	}

	public void setMainBgView(View view)
	{
		mMainBgView = view;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mMediaPlayerPaused = false;
	}
}
