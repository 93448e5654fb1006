/*
 * Robolectric tests that open the start screen in a fragment host activity over fixture data, then
 * page through its pager to check each page. setUp installs the fixture and builds a visible
 * activity before every test, and page moves the pager and drains the main looper so that the
 * chosen page has a view before the test reads it. withText and tile find widgets by the text they
 * show.
 */
package com.zensara.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.database.mems.MemorizeItem;
import com.zensara.model.mems.MemModel;
import com.zensara.model.reminder.ReminderModel;
import com.zensara.model.user.UserModel;
import com.zensara.util.device.ErUtil;
import com.zensara.view.customview.StartViewPager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartPagerTest
{
	private StartViewPager pager;
	private org.robolectric.android.controller.ActivityController<ErFragmentActivity> screen;

	@Before
	public void setUp() throws Exception
	{
		// Runs before the activity is built, so the screen starts from the fixture's data.
		DataFixture.install();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", StartFragment.class.getName()).putExtra("noTitle", true);
		// setup() takes the activity through create, start and resume, so the pager and its
		// adapter exist when findViewById runs.
		screen = Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().visible();
		pager = (StartViewPager) screen.get().findViewById(R.id.pager);
	}

	private Fragment page(int index)
	{
		pager.setCurrentItem(index);
		// Running the posted work lets the pager attach the page at the new index; without it the
		// page's view may not exist yet.
		ShadowLooper.idleMainLooper();
		return ((StartPagerAdapter) pager.getAdapter()).getItem(index);
	}

	/**
	 * The text view that shows the text.
	 */
	static View withText(View view, String text)
	{
		// Searches depth first in child order and returns the first view whose whole text equals
		// the text, or null if none does.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The tile whose title is the text.
	 */
	static View tile(View view, String title)
	{
		// Expects the title label to sit directly inside the tile, and throws NullPointerException
		// if no view shows the title.
		return (View) withText(view, title).getParent();
	}

	@Test
	public void showsHomeFirstAndPagesToTheDictionaryAndTheTiles()
	{
		assertEquals(StartFragment.HOME_PAGE_INDEX, pager.getCurrentItem());
		assertTrue(page(1) instanceof HomeFragment);
		// Index 0, the page before home, holds the dictionary.
		Fragment dict = page(0);
		assertTrue(dict instanceof DictFragment);
		assertNotNull(dict.getView().findViewById(R.id.dict_search));

		Fragment tiles = page(2);
		assertTrue(tiles instanceof StartPageFragment);
		ImageView evolution = (ImageView) tiles.getView().findViewById(R.id.front_view_icon);
		// a new learner: the first rank, minor 0
		assertEquals(0, evolution.getDrawable().getLevel());
	}

	@Test
	public void homeShowsTheCurrentBookAndTodaysCounts() throws Exception
	{
		UserModel.instance().setCurBkid(DataFixture.BOOK);
		MemorizeItem apple = new MemorizeItem();
		apple.kbiid = DataFixture.KBIID;
		apple.bkid = DataFixture.BOOK;
		apple.krid = apple.refId = DataFixture.krid(0);
		apple.level = 3;
		apple.ts = ErUtil.adjustedNowUtc();
		// Saves one memorize item for the current book, stamped with the adjusted current time.
		MemModel.instance().saveMems(new ArrayList<MemorizeItem>(Arrays.asList(apple)), true);
		HomeFragment home = (HomeFragment) page(1);
		home.onResume();
		TextView today = (TextView) home.getView().findViewById(R.id.home_today);
		// The counts fill in after onResume, so the test waits for them before it asserts.
		DataFixture.waitFor(() -> today.getText().toString().startsWith("Today: 2"));
		assertEquals("Current book: Fruit words", ((TextView) home.getView().findViewById(R.id.home_book)).getText().toString());
		assertEquals("Today: 2 new words to learn, 0 to review", today.getText().toString());

		// the screen made again, as when the device turns: only the new home page hears of the counts
		screen.recreate();
		// Reads the private listener list, since only it shows whether the destroyed home page's
		// listener was removed when the screen was made again.
		java.lang.reflect.Field listeners = ReminderModel.class.getDeclaredField("mListeners");
		listeners.setAccessible(true);
		assertEquals(1, ((java.util.List<?>) listeners.get(ReminderModel.instance())).size());
	}

	@Test
	public void theShareTileOffersTheDaysSummary()
	{
		tile(page(2).getView(), "Share").performClick();
		// The latest dialog is the one the tile's click opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}
}
