/*
 * Hosts a minimal fragment that shows one TextView inside ErFragmentActivity, then switches the
 * theme to night mode. The view already on screen takes the new content text colour without being
 * rebuilt.
 */
package com.zensara.theme;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.fragment.ErFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest
{
	/**
	 * Calls the parent's onCreateView and then replaces mRootView with a tagged TextView whose
	 * text comes from the "text" argument.
	 */
	public static class TextFragment extends ErFragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			super.onCreateView(inflater, container, savedInstanceState);
			TextView text = new TextView(getActivity());
			text.setTag("contentText");
			text.setText(getArguments().getString("text"));
			mRootView = text;
			return mRootView;
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// Singletons are reset, so Theme.instance() is new for this test.
		DataFixture.resetSingletons();
	}

	@Test
	public void aThemeSwitchRestylesTheShownFragment()
	{
		Bundle args = new Bundle();
		args.putString("text", "hello");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", TextFragment.class.getName()).putExtra("args", args)
				.putExtra("noTitle", true);
		ErFragmentActivity activity = Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().get();
		// The view has no id, so it is found by its tag from the window's root view.
		TextView text = (TextView) activity.findViewById(android.R.id.content).getRootView().findViewWithTag("contentText");
		assertEquals("hello", text.getText().toString());
		int day = Theme.instance().getData().contentTextColor;
		assertEquals(day, text.getCurrentTextColor());

		// Switching the mode restyles the shown view in place, and the last check makes sure the
		// two colours really differ.
		Theme.instance().setCurThemeMode(Theme.MODE_NIGHT);
		int night = Theme.instance().getData().contentTextColor;
		assertEquals(night, text.getCurrentTextColor());
		assertEquals(false, day == night);
	}
}
