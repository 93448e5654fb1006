package com.zensara;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code (robolectric.properties): Robolectric's ShadowTabHost keeps tabs of
 * its own and looks the tab widget up in the activity, where a fragment's tabs are not attached yet.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{
	/**
	 * An empty shadow adds no behaviour, so the tab specs also run their real code, like TabHost.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}
}
