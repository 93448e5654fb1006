package com.zensara.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;

import com.zensara.DataFixture;
import com.zensara.Singletons;
import com.zensara.StandIn;
import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.database.books.BookBase;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.model.apps.BookappItem;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PackModel;
import com.zensara.model.user.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookListTest
{
	@Before
	public void setUp() throws Exception
	{
		// Singletons are reset first, so no model or controller carries state over from an earlier
		// test.
		DataFixture.resetSingletons();
		StandIn.use();
		StandIn.hostSyncService();
		StandIn.newUser();
		// The first sync must return 0; otherwise the test stops here, before any screen is built.
		assertEquals(0, StandIn.sync());
	}

	/**
	 * Hosts BookListFragment by class name and passes args, which is null in these tests, under
	 * "args". setup() takes the activity through create, start and resume, but the activity is not
	 * made visible.
	 */
	private static FragmentActivity open(Bundle args)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", BookListFragment.class.getName()).putExtra("args", args);
		return Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().get();
	}

	@Test
	public void aChosenBooksPackDownloadsAndItBecomesTheCurrentBook() throws Exception
	{
		FragmentActivity activity = open(null);
		ListView books = (ListView) activity.findViewById(R.id.booklist_books);
		assertEquals(6, books.getAdapter().getCount());
		BookBase band5 = (BookBase) books.getAdapter().getItem(0);
		assertEquals("Band 5 words", band5.name);

		// not here yet: a tap downloads its pack
		books.performItemClick(null, 0, 0);
		DataFixture.waitFor(() -> Database.instance().Packs().isPackExist(11));
		// Checks the pack again, so the test fails here if the wait ended without it.
		assertTrue(Database.instance().Packs().isPackExist(11));
		// the pack holds the dictionary book, whose words now fill the dictionary's index
		DataFixture.waitFor(() -> Database.instance().EsDicts().getItemContent("clim") != null);
		assertEquals("climate", Database.instance().EsDicts().getItemContent("clim").question);
		// The first tap only starts the download, so the screen is still open.
		assertTrue(!activity.isFinishing());

		// The same row tapped again, now that its pack is present, sets the current book, finishes
		// the activity and adds the book id to the data for sync.
		books.performItemClick(null, 0, 0);
		assertEquals(band5.bkid, UserModel.instance().getCurBkid());
		assertEquals("Band 5 words", BookModel.instance().currentBook().name);
		assertTrue(activity.isFinishing());
		assertTrue(UserModel.instance().userCurrentBookDataForSync().contains(band5.bkid));
	}

	@Test
	public void aBookAppOpensItsBooks()
	{
		FragmentActivity activity = open(null);
		GridView apps = (GridView) activity.findViewById(R.id.booklist_apps);
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("Vocabulary", ((BookappItem) apps.getAdapter().getItem(0)).name());
		// Robolectric records the started intent but does not launch it, so the next activity is
		// built from that intent by hand.
		apps.performItemClick(null, 0, 0);
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		FragmentActivity vocabulary = Robolectric.buildActivity(ErFragmentActivity.class, next).setup().get();
		ListView books = (ListView) vocabulary.findViewById(R.id.booklist_books);
		// The Vocabulary app's list has five books, and the last one, at index 4, is Band 8.
		assertEquals(5, books.getAdapter().getCount());
		assertEquals("Band 8 words", ((BookBase) books.getAdapter().getItem(4)).name);
	}

	@Test
	public void aBookWhosePackCanNotComeDownSaysWhy() throws Exception
	{
		// the server gone: the sync service, started again, can't fetch the pack
		StandIn.unreachable();
		// These two singletons are rebuilt so that the sync service and the pack model start again
		// against the unreachable server.
		Singletons.reset(DataSyncServiceController.class, PackModel.class);
		StandIn.hostSyncService();
		DataSyncServiceController.instance().startService(RuntimeEnvironment.getApplication());
		ListView books = (ListView) open(null).findViewById(R.id.booklist_books);
		// The tap comes only once the restarted service has its sync controller.
		DataFixture.waitFor(() -> DataSyncServiceController.instance().syncController != null);
		// the download starts, and its failure is told when it comes
		books.performItemClick(null, 2, 2);
		// No toast appears at the moment of the tap, because the failure is reported only when the
		// download ends.
		assertNull(ShadowToast.getLatestToast());
		DataFixture.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.record_download_failed), ShadowToast.getTextOfLatestToast());

		// a visitor's book whose pack needs a login
		SessionController.instance().enterVisitorMode();
		// Clears earlier toasts, so the latest toast can only come from the visitor's tap.
		ShadowToast.reset();
		books = (ListView) open(null).findViewById(R.id.booklist_books);
		books.performItemClick(null, 2, 2);
		// For a visitor the login message comes at once, with no wait, unlike the download failure
		// above.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.book_needs_login), ShadowToast.getTextOfLatestToast());
	}
}
