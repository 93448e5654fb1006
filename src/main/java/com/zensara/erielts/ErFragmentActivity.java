package com.zensara.erielts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.zensara.view.customview.ErActivity;

/**
 * Hosts one support fragment: the class named by the extra "className", with the Bundle "args"
 * as its arguments. "noTitle" hides the window title (the fragments draw their own header);
 * "title" is the activity's title.
 */
public class ErFragmentActivity extends ErActivity
{
	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		if (intent.getBooleanExtra("noTitle", false))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		String title = intent.getStringExtra("title");
		if (title != null)
			setTitle(title);

		mFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (mFragment == null)
		{
			mFragment = Fragment.instantiate(this, intent.getStringExtra("className"),
					intent.getBundleExtra("args"));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
		}
	}

	/**
	 * Results of requests that the activity itself started go to its fragment; those that a
	 * fragment started are routed by FragmentActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ((requestCode >> 16) == 0 && mFragment != null)
			mFragment.onActivityResult(requestCode, resultCode, data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
