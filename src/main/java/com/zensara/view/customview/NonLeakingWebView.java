package com.zensara.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A WebView that can be taken down with its page when its screen goes.
 */
public class NonLeakingWebView extends WebView
{
	public NonLeakingWebView(Context context)
	{
		super(context);
	}

	public NonLeakingWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void destroyMe()
	{
		// The view is detached before destroy(), which should only run on a WebView taken out of
		// the view tree. It must not be used afterwards.
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
		destroy();
	}
}
