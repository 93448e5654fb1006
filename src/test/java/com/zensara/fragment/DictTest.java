/*
 * Runs the dictionary screen on the fixture's words and drives it through its search box. Typing
 * alone fills the list with prefix matches. A search action shows the word's entry and records it
 * in the history, which the list shows again once the box is empty. Tapping a list row looks that
 * word up again, and the entry's Mark button leads to the notebook.
 */
package com.zensara.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zensara.DataFixture;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.model.krecord.NoteKrecordModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DictTest
{
	/**
	 * These views are looked up once in setUp and are shared by the helpers and the tests.
	 */
	private View root;
	private EditText search;
	private ListView list;

	@Before
	public void setUp() throws Exception
	{
		DataFixture.install();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", DictFragment.class.getName()).putExtra("noTitle", true);
		// The "noTitle" extra is passed along with the fragment's class name, and the views are
		// looked up under the content frame.
		root = Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().visible().get().findViewById(android.R.id.content);
		search = (EditText) root.findViewById(R.id.dict_search);
		list = (ListView) root.findViewById(R.id.dict_list);
	}

	/**
	 * Runs a search the way the keyboard's search key would. It then empties the box, so the list
	 * goes back to showing the history, and idles the main looper so that posted work has
	 * finished.
	 */
	private void lookUp(String word)
	{
		search.setText(word);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		search.setText("");
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the list's adapter items as strings, in the order shown.
	 */
	private List<String> listed()
	{
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			words.add((String) list.getAdapter().getItem(i));
		return words;
	}

	@Test
	public void aWordThatIsThereShowsItsEntryAndGoesFirstInTheHistoryOnce()
	{
		lookUp("Banana");
		assertNotNull(StartPagerTest.withText(root.findViewById(R.id.dict_entry), "dictionary entry of banana"));
		lookUp("apple");
		lookUp("banana");
		// "Banana" was stored as "banana", and looking it up a second time moved it to the front
		// without adding a second copy.
		assertEquals(Arrays.asList("banana", "apple"), listed());

		// a history entry looks its word up again
		list.performItemClick(null, 1, 0);
		assertNotNull(StartPagerTest.withText(root.findViewById(R.id.dict_entry), "dictionary entry of apple"));
		assertEquals(Arrays.asList("apple", "banana"), listed());

		// the entry's Mark opens the mark menu, which adds the word to the notebook
		root.findViewById(R.id.markButton).performClick();
		PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		StartPagerTest.withText(menu.getContentView(), "Add to the notebook").performClick();
		// Adding to the notebook marks the word's record as noted and closes the menu.
		assertTrue(NoteKrecordModel.instance().isNoted(DataFixture.krid(10)));
		assertFalse(menu.isShowing());
	}

	@Test
	public void aPrefixListsItsMatchesAndAWordThatIsNotThereShowsNone()
	{
		search.setText("ch");
		// Typing without searching lists the words that start with "ch", and here that is only
		// "cherry".
		assertEquals(Arrays.asList("cherry"), listed());
		list.performItemClick(null, 0, 0);
		assertNotNull(StartPagerTest.withText(root.findViewById(R.id.dict_entry), "dictionary entry of cherry"));

		search.setText("zebra");
		// A word with no match leaves the list empty while it is typed.
		assertEquals(Arrays.asList(), listed());
		lookUp("zebra");
		assertEquals(View.GONE, root.findViewById(R.id.dict_entry).getVisibility());
		// Looking up a missing word hides the entry and adds nothing to the history. Only
		// "cherry", added by the earlier row tap, remains.
		assertEquals(Arrays.asList("cherry"), listed());
	}
}
