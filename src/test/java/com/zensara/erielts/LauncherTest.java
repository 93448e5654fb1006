package com.zensara.erielts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void launcherActivityStarts() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Start.launcherActivity()).setup().get();
		assertEquals(EasyroteActivity.class, activity.getClass());
		assertFalse(activity.isFinishing());
		assertEquals(ErApplication.instance(), RuntimeEnvironment.getApplication());
	}
}
