/*
 * Exercises the session controller against the server that StandIn hosts: registration, password
 * login, account actions, visitor mode, and syncs of base and user data. setUp rebuilds the
 * singletons and attaches an observer that appends each SessionNotify id to the shared notices
 * list. It then waits for database initialisation. Most steps call a controller method and then
 * expect the matching notice id. Login needs a registered account, so each test registers first,
 * apart from the visitor test. The sync helper and refreshesTheUsersInfo drive a SyncDialog and
 * block until its listener reports a result other than the sentinel 1.
 */
package com.zensara.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zensara.DataFixture;
import static com.zensara.DataFixture.json;
import com.zensara.StandIn;
import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.database.Database;
import com.zensara.database.mems.MemorizeItem;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PackModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.mems.MemModel;
import com.zensara.util.device.ErUtil;
import com.zensara.view.sync.SyncDialog;

import android.app.Activity;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
	/**
	 * Fetched anew in setUp after the singletons are reset, so no test sees another test's
	 * controller.
	 */
	private SessionController session;
	/**
	 * Notice ids in arrival order, written by the observer and emptied by expect after each match.
	 */
	private final List<Integer> notices = new ArrayList<Integer>();
	/**
	 * Built from a random prefix per test, so the first registration of each test is for an unused
	 * address.
	 */
	private String email;

	@Before
	public void setUp() throws Exception
	{
		// The reset must come before instance(), or the controller from an earlier test would be
		// reused with its observers and state.
		DataFixture.resetSingletons();
		StandIn.use();
		StandIn.hostSyncService();
		session = SessionController.instance();
		session.setContext(RuntimeEnvironment.getApplication());
		// Every notice from the session is cast to SessionNotify; only its m_id is kept.
		session.addObserver((o, data) -> notices.add(((SessionNotify) data).m_id));
		session.checkDb();
		// Nothing in a test runs until the controller reports that the database has been
		// initialised.
		expect(SessionController.NOTIFY_INIT_DATABASE_FINISHED);
		email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
	}

	private void expect(int notice) throws InterruptedException
	{
		// The assertion after the wait reports the ids actually seen if the wait ends without the
		// notice.
		DataFixture.waitFor(() -> notices.contains(notice));
		assertTrue("notice " + notice + " in " + notices, notices.contains(notice));
		// Clearing stops a later expect from matching a stale notice, such as the first of two
		// LOGIN_FAILED notices.
		notices.clear();
	}

	private void register() throws InterruptedException
	{
		session.regUser(email, "ann", "secret1", "", "");
		expect(SessionController.NOTIFY_REG_SUCCEED);
	}

	@Test
	public void registersAndLogsInByPassword() throws Exception
	{
		register();
		// Registering the same address again must fail with the email error, which shows
		// registration checks for duplicates.
		session.regUser(email, "ann", "secret1", "", "");
		expect(SessionController.NOTIFY_REG_FAILED);
		assertEquals(SessionController.ERROR_REG_EMAIL, session.error());

		// A wrong password yields LOGIN_FAILED and ERROR_USER_PASSWORD rather than any network
		// error.
		session.login(email, "wrong-password", "", true);
		expect(SessionController.NOTIFY_LOGIN_FAILED);
		assertEquals(SessionController.ERROR_USER_PASSWORD, session.error());

		session.login(email, "secret1", "", true);
		expect(SessionController.NOTIFY_LOGIN_SUCCEED);
		assertTrue(session.isLoginOnline());
		assertTrue(Database.instance().isOpen());
		assertEquals(email, UserModel.instance().email());
		// The password is stored in Pref under the local user id, not the email.
		assertEquals("secret1", Pref.instance().userPassword(Pref.instance().userId()));
	}

	@Test
	public void accountActionsReachTheServer() throws Exception
	{
		register();
		session.login(email, "secret1", "", true);
		expect(SessionController.NOTIFY_LOGIN_SUCCEED);

		// A wrong old password fails the change. Only the second call, with the current password,
		// succeeds.
		session.changePassWord("not-it", "secret2");
		expect(SessionController.NOTIFY_CHANGEPASSWORD_FAILED);
		session.changePassWord("secret1", "secret2");
		expect(SessionController.NOTIFY_CHANGEPASSWORD_SUCCEED);
		// the next start logs in with it
		assertEquals("secret2", Pref.instance().userPassword(Pref.instance().userId()));

		session.submitCommentsData("A typo in the answer.", "", "5f01000000000000000000b1", "5f0200000000000000000001");
		expect(SessionController.NOTIFY_COMMENTS_SUCCEED);

		// A three-byte file is written under the local user id. The server-side copy checked below
		// is named by the mongo id instead.
		File avatar = new File(Pref.instance().headerIconDir(), Pref.instance().userId() + ".jpg");
		Files.write(avatar.toPath(), new byte[] { 1, 2, 3 });
		session.uploadUserImage(avatar.getPath());
		// No notice signals that the upload finished, so the wait polls for the file to appear.
		DataFixture.waitFor(() -> new File("target/standin/books/user/avatar/" + Pref.instance().userMongoId() + ".jpg").exists());
		assertTrue(new File("target/standin/books/user/avatar/" + Pref.instance().userMongoId() + ".jpg").exists());

		// the account is never activated here
		session.activateUser("123456");
		expect(SessionController.NOTIFY_ACTIVATE_FAILED);

		// The password is now secret2, so logging in again with secret1 after logout fails with
		// the password error.
		session.logout();
		expect(SessionController.NOTIFY_LOGOUT_SUCCEED);
		session.login(email, "secret1", "", true);
		expect(SessionController.NOTIFY_LOGIN_FAILED);
		assertEquals(SessionController.ERROR_USER_PASSWORD, session.error());
	}

	@Test
	public void aVisitorStudiesWithoutAnAccount() throws Exception
	{
		// Visitor mode sends the same LOGIN_SUCCEED notice as a real login, and it opens the
		// database as well.
		session.enterVisitorMode();
		expect(SessionController.NOTIFY_LOGIN_SUCCEED);
		assertTrue(session.isVisitorMode());
		assertTrue(Database.instance().isOpen());
		PackModel.instance().initPackModel();
		// A sync result of 0 means success. The two kbases come from it.
		assertEquals(0, sync(0));
		assertEquals(2, Database.instance().Kbases().allKbases().size());

		// pack 1 comes down without an account, as the book list offers it: the starter book, and
		// the dictionary the dictionary page and the reader look words up in
		PackModel.instance().initPackModel();
		// startDownload(1) returns true at once, but the dictionary arrives later. The test
		// therefore polls until the lookup of "accur" returns the entry whose question is
		// "accurate".
		assertTrue(PackModel.instance().startDownload(1));
		DataFixture.waitFor(() -> Database.instance().EsDicts().getItemContent("accur") != null);
		assertEquals("accurate", Database.instance().EsDicts().getItemContent("accur").question);
		assertEquals("accurate", KrecordModel.instance().getKrecordFromDict(1, "5f03000000000000000000a1").question);
	}

	@Test
	public void refreshesTheUsersInfo() throws Exception
	{
		register();
		session.login(email, "secret1", "", true);
		expect(SessionController.NOTIFY_LOGIN_SUCCEED);
		PackModel.instance().initPackModel();
		// The local user row's username is overwritten with "old", so the later "ann" can only
		// have come from the server.
		Database.instance().Users().update(json("{\"_id\":{\"$id\":\"" + Pref.instance().userMongoId() + "\"},\"username\":\"old\"}"));
		// 1 is the sentinel for "listener not yet called". A result of 0 from the listener means
		// success.
		final int[] result = { 1 };
		SyncDialog dialog = new SyncDialog();
		dialog.addListener(errCode -> result[0] = errCode);
		dialog.setContext(Robolectric.buildActivity(Activity.class).setup().get());
		// The user-data sync is started only once syncController has become non-null after
		// setContext.
		DataFixture.waitFor(() -> DataSyncServiceController.instance().syncController != null);
		dialog.syncUserBaseData();
		DataFixture.waitFor(() -> result[0] != 1);
		assertEquals(0, result[0]);
		assertEquals("ann", Database.instance().Users().nameById(Pref.instance().userId()));
	}

	/**
	 * Runs syncData with the given flag and returns the error code the dialog reports, which is 0
	 * on success.
	 */
	private int sync(int flag) throws InterruptedException
	{
		final int[] result = { 1 };
		SyncDialog dialog = new SyncDialog();
		dialog.addListener(errCode -> result[0] = errCode);
		dialog.setContext(Robolectric.buildActivity(Activity.class).setup().get());
		dialog.syncData(flag);
		DataFixture.waitFor(() -> result[0] != 1);
		return result[0];
	}

	@Test
	public void syncsDownTheBaseDataAndUpAndDownTheUsersData() throws Exception
	{
		register();
		session.login(email, "secret1", "", true);
		expect(SessionController.NOTIFY_LOGIN_SUCCEED);
		PackModel.instance().initPackModel();
		assertEquals(0, sync(0));
		Database db = Database.instance();
		assertEquals(2, db.Kbases().allKbases().size());
		assertEquals("IELTS words", KbaseModel.instance().getKbaseName(1));
		assertEquals("Band 5 words", BookModel.instance().getBook("5f01000000000000000000b1").name);
		PackModel.instance().initPackModel();
		// The pack list is reloaded after the sync, and three packs are then known.
		assertEquals(3, PackModel.instance().packCount());

		// a favourite and a learnt word go up, and come back into a new install
		BookModel.instance().addFavBook("5f01000000000000000000b1");
		// A learnt word at level 4, stamped with the adjusted current time. Saving it and syncing
		// sends it to the server.
		MemorizeItem item = new MemorizeItem();
		item.kbiid = 1;
		item.bkid = "5f01000000000000000000b1";
		item.krid = item.refId = "5f0200000000000000000001";
		item.level = 4;
		item.ts = ErUtil.adjustedNowUtc();
		MemModel.instance().saveMems(new ArrayList<MemorizeItem>(Arrays.asList(item)), true);
		assertEquals(0, sync(0));

		int userId = Pref.instance().userId();
		// Deleting the user's database files and rebuilding the singletons makes the next login
		// behave like a fresh install of the same account.
		db.removeUserDbFiles(userId);
		DataFixture.resetSingletons();
		StandIn.use();
		session = SessionController.instance();
		session.setContext(RuntimeEnvironment.getApplication());
		// The new controller instance has no observers, so the notice listener must be attached
		// again.
		session.addObserver((o, data) -> notices.add(((SessionNotify) data).m_id));
		session.login(email, "secret1", "", true);
		expect(SessionController.NOTIFY_LOGIN_SUCCEED);
		PackModel.instance().initPackModel();
		assertEquals(0, sync(0));
		assertTrue(BookModel.instance().isFavorited("5f01000000000000000000b1"));
		// Level 4 can only be here if the sync brought the mems row back down from the server.
		assertEquals(4, Database.instance().Mems().getIntBySql("select level from userDb.mems where krid = '5f0200000000000000000001'"));
	}
}
