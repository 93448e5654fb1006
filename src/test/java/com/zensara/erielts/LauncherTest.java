/*
 * Runs the app from its launcher activity and drives user flows through its views: registering
 * from the login form, and logging in to a home page whose current book was chosen on another
 * device. It also covers a visitor syncing and picking the starter book from the book list, and
 * the messages shown when the server cannot be reached. setUp rebuilds the singletons before
 * StandIn and its sync service are set up. Each flow waits for SessionController to report the
 * database installed before typing into the form. Most steps poll with DataFixture.waitFor because
 * syncs and downloads finish later.
 */
package com.zensara.erielts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.StandIn;
import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.database.books.BookBase;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.user.UserDataChangedNotify;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Before
	public void setUp() throws Exception
	{
		DataFixture.resetSingletons();
		StandIn.use();
		StandIn.hostSyncService();
	}

	@Test
	public void launcherActivityStarts() throws Exception
	{
		// The launcher resolves to EasyroteActivity, which shows the login form on a first start.
		Activity activity = Robolectric.buildActivity(Start.launcherActivity()).setup().get();
		assertEquals(EasyroteActivity.class, activity.getClass());
		assertFalse(activity.isFinishing());
		assertEquals(ErApplication.instance(), RuntimeEnvironment.getApplication());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
	}

	/**
	 * Whether the synced kbases and books are in the database (asked while the sync swaps it).
	 */
	static boolean synced()
	{
		// A RuntimeException from the database while a sync is swapping it counts as "not yet".
		// waitFor then polls again instead of the test failing.
		try
		{
			return Database.instance().isOpen() && Database.instance().Kbases().allKbases().size() == 2
					&& Database.instance().Books().bookById("5f01000000000000000000b1") != null;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	@Test
	public void aNewUserRegistersLogsInAndSyncs() throws Exception
	{
		Activity activity = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		DataFixture.waitFor(() -> SessionController.instance().dbInstalled());
		String email = "n" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
		((TextView) activity.findViewById(R.id.login_email)).setText(email);
		((TextView) activity.findViewById(R.id.login_password)).setText("secret1");
		// Only email and password are filled in. Clicking register leads on to a login and a sync,
		// which is what the wait below checks.
		activity.findViewById(R.id.register_button).performClick();
		DataFixture.waitFor(LauncherTest::synced);
		assertTrue(SessionController.instance().isLoginOnline());
		assertEquals(View.GONE, activity.findViewById(R.id.login_form).getVisibility());
		assertEquals("IELTS words", KbaseModel.instance().getKbaseName(1));
	}

	@Test
	public void theHomePageShowsTheCurrentBookThatTheLoginsSyncBrings() throws Exception
	{
		// chosen on another device
		String email = StandIn.newUser();
		UserModel.instance().setCurBkid("5f01000000000000000000b1");
		assertEquals(0, StandIn.sync());
		int userId = Pref.instance().userId();
		// The database is closed and the user's files removed, and the user id is set to 0, so the
		// activity starts as on a fresh device.
		Database.instance().close();
		Database.instance().removeUserDbFiles(userId);
		Pref.instance().setUserId(0);
		DataFixture.resetSingletons();

		// visible() attaches the views so that clicks and later dialogs work.
		Activity activity = Robolectric.buildActivity(EasyroteActivity.class).setup().visible().get();
		DataFixture.waitFor(() -> SessionController.instance().dbInstalled());
		((TextView) activity.findViewById(R.id.login_email)).setText(email);
		((TextView) activity.findViewById(R.id.login_password)).setText("secret1");
		activity.findViewById(R.id.login_button).performClick();
		// The home page fills in the book after the login's sync, so the test waits for the
		// "Current book" text.
		DataFixture.waitFor(() -> activity.findViewById(R.id.home_book) != null
				&& ((TextView) activity.findViewById(R.id.home_book)).getText().toString().startsWith("Current book"));
		assertEquals("Current book: IELTS Band 5 words", ((TextView) activity.findViewById(R.id.home_book)).getText().toString());

		// a Sync cancelled on its progress dialog leaves the next one showing what it brings
		TextView book = (TextView) activity.findViewById(R.id.home_book);
		activity.findViewById(R.id.home_sync).performClick();
		DataFixture.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().cancel();
		// Idling the main looper processes the cancel before the second Sync is pressed.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The text is blanked so the wait below only passes once the second sync has written it
		// again.
		book.setText("");
		activity.findViewById(R.id.home_sync).performClick();
		DataFixture.waitFor(() -> book.getText().length() > 0);
		assertEquals("Current book: IELTS Band 5 words", book.getText().toString());
	}

	@Test
	public void aVisitorsSyncsWorkAndItsStarterBookBecomesCurrent() throws Exception
	{
		Activity activity = Robolectric.buildActivity(EasyroteActivity.class).setup().visible().get();
		DataFixture.waitFor(() -> SessionController.instance().dbInstalled());
		activity.findViewById(R.id.visitor_button).performClick();
		// the results of the visitor's start sync and of the home page's
		List<Integer> results = new ArrayList<Integer>();
		// The observer counts USER_SYNC_FINISHED results. The first comes from the visitor's start
		// sync and the second from the home page's Sync.
		UserModel.instance().addObserver((o, data) -> {
			if (((UserDataChangedNotify) data).mType == UserDataChangedNotify.USER_SYNC_FINISHED)
				results.add(((UserDataChangedNotify) data).mArgs.getInt("result"));
		});
		DataFixture.waitFor(() -> results.size() == 1);
		activity.findViewById(R.id.home_sync).performClick();
		DataFixture.waitFor(() -> results.size() == 2);
		assertEquals(Arrays.asList(0, 0), results);
		// Neither sync showed a toast.
		assertEquals(null, ShadowToast.getLatestToast());

		// the visitor's pack (Starter words) comes down from the book list and becomes the current book
		activity.findViewById(R.id.home_books).performClick();
		// The book list is the activity the home page started. Its intent is used to build it
		// here.
		Activity list = Robolectric.buildActivity(ErFragmentActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView books = (ListView) list.findViewById(R.id.booklist_books);
		int starter = 0;
		// Finds the adapter position of the book named "Starter words".
		while (!"Starter words".equals(((BookBase) books.getAdapter().getItem(starter)).name))
			starter++;
		final int position = starter;
		// The first click starts pack 1's download. The second, once the pack exists, makes it the
		// current book and closes the list.
		books.performItemClick(null, position, position);
		DataFixture.waitFor(() -> Database.instance().Packs().isPackExist(1));
		books.performItemClick(null, position, position);
		assertTrue(list.isFinishing());
		assertEquals("IELTS Starter words", BookModel.instance().currentBook().getFullName());
	}

	@Test
	public void withTheServerUnreachableTheLoginAndTheSyncSayWhy() throws Exception
	{
		// The returned address is reused below as the server domain for the offline start.
		String unreachable = StandIn.unreachable();
		String reason = RuntimeEnvironment.getApplication().getString(R.string.server_unreachable);
		Activity form = Robolectric.buildActivity(EasyroteActivity.class).setup().get();
		DataFixture.waitFor(() -> SessionController.instance().dbInstalled());
		((TextView) form.findViewById(R.id.login_email)).setText("nobody@example.org");
		((TextView) form.findViewById(R.id.login_password)).setText("secret1");
		TextView status = (TextView) form.findViewById(R.id.login_status);
		form.findViewById(R.id.login_button).performClick();
		DataFixture.waitFor(() -> status.getText().length() > 0);
		// The failure message is formatted with the network error code and the unreachable-server
		// reason.
		assertEquals(form.getString(R.string.login_failed, SessionController.ERROR_NETWORK, reason), status.getText().toString());
		form.findViewById(R.id.register_button).performClick();
		// The status is waited on until it changes to the registration message, since it still
		// holds the login message.
		DataFixture.waitFor(() -> status.getText().toString().startsWith("Registration"));
		assertEquals(form.getString(R.string.register_failed, SessionController.ERROR_NETWORK, reason), status.getText().toString());

		// a user who logged in before starts offline; the home page's Sync says that it failed
		DataFixture.resetSingletons();
		StandIn.use();
		StandIn.hostSyncService();
		// A user is created against the reachable server first. Only then is the domain in Pref
		// pointed at the unreachable one.
		StandIn.newUser();
		Pref.instance().setString("server_domain", unreachable);
		// Resetting again makes the activity start with fresh singletons after the domain change.
		DataFixture.resetSingletons();
		StandIn.hostSyncService();
		Activity activity = Robolectric.buildActivity(EasyroteActivity.class).setup().visible().get();
		DataFixture.waitFor(() -> activity.findViewById(R.id.home_sync) != null);
		// The condition never holds, so this only waits, bounded by 1000, before Sync is pressed.
		DataFixture.waitFor(() -> false, 1000);
		activity.findViewById(R.id.home_sync).performClick();
		DataFixture.waitFor(() -> ShadowToast.getLatestToast() != null);
		// The failed Sync is reported by a toast with the sync_failed text.
		assertEquals(activity.getString(R.string.sync_failed), ShadowToast.getTextOfLatestToast());
	}
}
