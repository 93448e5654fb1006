package com.zensara.view.customview;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zensara.pref.Pref;

/**
 * Base activity of the app's screens. It keeps the media-paused flag that ErFragment sets after
 * stopping the player, cleared when the activity comes back, and the main background view.
 * A header's Home button stores the home activity's class name under "backToActivity": every
 * other activity then finishes as it comes back, until the home activity clears the key.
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
		// A screen that comes back is no longer paused, whatever paused it earlier.
		mMediaPlayerPaused = false;
		String backTo = Pref.instance().getString("backToActivity", "");
		// Only the named home activity clears the key. Any other finishes at once, so the back
		// stack unwinds to it. An empty key leaves every screen as it is.
		if (backTo.equals(getClass().getName()))
			Pref.instance().setString("backToActivity", "");
		else if (backTo.length() > 0)
			finish();
	}
}
