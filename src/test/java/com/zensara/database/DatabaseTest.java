/*
 * Tests the database layer and the models over the DataFixture.install data. It covers opening and
 * removing user files, reading book records and their neighbours, and saving study results with
 * next review times. It also covers the reminder counts, importing server rows as already synced,
 * notebook entries, exam history, and the kbase level schemes. Several tests tell local changes
 * apart from imported rows by what the dataForSync methods return: local edits appear there, and
 * rows written through update do not.
 */
package com.zensara.database;

import static com.zensara.DataFixture.BOOK;
import static com.zensara.DataFixture.KBIID;
import static com.zensara.DataFixture.USER_ID;
import static com.zensara.DataFixture.USER_MONGO_ID;
import static com.zensara.DataFixture.json;
import static com.zensara.DataFixture.krid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zensara.DataFixture;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.mems.MemorizeItem;
import com.zensara.database.mems.RankCountInfo;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.reminder.ReminderModel;
import com.zensara.model.exam.ExamModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest
{
	@Before
	public void setUp() throws Exception
	{
		DataFixture.install();
	}

	@Test
	public void installsOpensAndRemovesAUsersDatabases() throws Exception
	{
		Database db = Database.instance();
		assertTrue(db.isOpen());
		// Each user's database file is user_<id>.rdb in Pref's database directory.
		File userDb = new File(Pref.instance().databaseDir(), "user_" + USER_ID + ".rdb");
		assertTrue(userDb.exists());
		assertEquals("ann", UserModel.instance().userName());

		// open succeeds for user 9, whom the fixture never installed. removeUserDbFiles then
		// leaves no user_9.rdb behind.
		assertTrue(db.open(9));
		assertTrue(db.removeUserDbFiles(9));
		assertFalse(new File(Pref.instance().databaseDir(), "user_9.rdb").exists());

		// not installed: no open
		new File(Pref.instance().databaseDir(), "base.rdb").delete();
		assertFalse(db.open(USER_ID));
		assertFalse(db.isOpen());
	}

	@Test
	public void readsTheRecordsOfABookAndItsNeighbours()
	{
		// The arguments are an offset and a count. Asking for ten returns only the book's five
		// words, in book order.
		List<Krecord> records = KrecordModel.instance().getKrecords(BOOK, 0, 10);
		assertEquals(5, records.size());
		assertEquals("apple", records.get(0).question);
		assertEquals("meaning of elder", records.get(4).answer);
		assertEquals(Krecord.KR_LOC_NORMAL, records.get(0).location);
		assertEquals(KBIID, records.get(0).kbiid);

		// Both directions return the neighbours in book order. Two after banana gives cherry and
		// date; two before cherry gives apple and banana.
		List<Krecord> next = KrecordModel.instance().getKrecordsOfSiblings(BOOK, 2, records.get(1).id, true, false);
		assertEquals(Arrays.asList("cherry", "date"), Arrays.asList(next.get(0).question, next.get(1).question));
		List<Krecord> before = KrecordModel.instance().getKrecordsOfSiblings(BOOK, 2, records.get(2).id, false, false);
		assertEquals(Arrays.asList("apple", "banana"), Arrays.asList(before.get(0).question, before.get(1).question));

		assertEquals("Fruit", BookModel.instance().getBook(BOOK).name);
		assertEquals("dictionary entry of date", KrecordModel.instance().getKrecordFromDict(KBIID, krid(13)).answer);
	}

	/**
	 * Each item carries 30 s of study time, so two saved items give the 60 s checked later.
	 */
	private static MemorizeItem learnt(int word, int level, long ts)
	{
		MemorizeItem item = new MemorizeItem();
		item.kbiid = KBIID;
		item.bkid = BOOK;
		item.krid = krid(word);
		item.refId = krid(word);
		item.level = level;
		item.ts = ts;
		item.elapsed_time = 30;
		return item;
	}

	@Test
	public void savesStudyResultsWithTheirNextReviewTimes()
	{
		long now = ErUtil.adjustedNowUtc();
		// Apple is saved at level 3 now, and banana at level 1 two hours ago.
		MemModel.instance().saveMems(new ArrayList<MemorizeItem>(Arrays.asList(learnt(0, 3, now), learnt(1, 1, now - 7200))), true);

		Krecord apple = Database.instance().Krecords().memsByKrecord(KrecordModel.instance().getKrecords(BOOK, 0, 1).get(0));
		assertEquals(3, apple.mem.level);
		long nrt = Database.instance().Mems().getIntBySql("select nrt from userDb.mems where krid = '" + krid(0) + "'");
		// level 3: 86400 s, give or take a fifth
		assertTrue(nrt >= now + 86400 - 17280 && nrt <= now + 86400 + 17280);

		// banana is due (600 s after two hours ago), apple is not; cherry.. are new
		assertEquals(1, MemModel.instance().krecordsCountOfReview(BOOK));
		assertEquals(3, MemModel.instance().krecordsCountOfUnLearned(BOOK));
		Map<Integer, RankCountInfo> ranks = MemModel.instance().bookRankCount(BOOK, KBIID, false);
		// Both learnt words fall into rank 1, out of ten ranks in all.
		assertEquals(2, ranks.get(1).count);
		assertEquals(10, ranks.size());
		assertEquals(60, MemModel.instance().todayStudyTime());

		// Locally saved mems are pending, so both krids are in the upload text.
		String upload = Database.instance().Mems().dataForSync(USER_ID);
		assertTrue(upload.contains(krid(0)) && upload.contains(krid(1)));
	}

	@Test
	public void remindsOfWhatIsLeftForToday() throws Exception
	{
		long now = ErUtil.adjustedNowUtc();
		MemModel.instance().saveMems(new ArrayList<MemorizeItem>(Arrays.asList(learnt(0, 3, now), learnt(1, 1, now - 7200))), true);
		final ReminderModel reminder = ReminderModel.instance();
		final boolean[] loaded = { false };
		reminder.addListener(new ReminderModel.OnLoadListener()
		{
			public void onLoadFinished(int result)
			{
				loaded[0] = true;
			}

			public void onDataChanged()
			{
			}
		});
		reminder.load();
		DataFixture.waitFor(() -> loaded[0]);
		// the schedule asks for 3 new words a day: 2 learnt today leave 1; banana is due
		assertEquals(1, reminder.totalStudyCount());
		assertEquals(1, reminder.totalReviewCount());
	}

	@Test
	public void importsServerRowsAsSyncedAndUploadsOnlyLocalChanges() throws Exception
	{
		Database db = Database.instance();
		// Columns are named first, then one comma-separated row whose values are URL-decoded.
		// "a%2Cb" is stored as "a,b", so a value can hold a comma.
		db.Mems().update(new String[] { "_id", "uid", "krid", "kbiid", "level", "bkid", "nrt", "memo" },
				"5f00000000000000000000f1," + USER_MONGO_ID + "," + krid(2) + "," + KBIID + ",5," + BOOK + ",0,a%2Cb");
		assertEquals("a,b", db.Mems().getStringBySql("select memo from userDb.mems where krid = '" + krid(2) + "'"));
		// A row imported from the server is not uploaded again, so nothing is pending.
		assertEquals("", db.Mems().dataForSync(USER_ID));

		db.Hardranks().update(json("[{\"_id\":\"h1\",\"id\":1,\"major\":1,\"hours\":2,\"modified\":300},"
				+ "{\"_id\":\"h2\",\"id\":2,\"major\":2,\"hours\":4,\"modified\":400}]"));
		// rankHours lists the hours in id order. lastModified is the larger modified value,
		// returned as a string.
		assertEquals(Arrays.asList(2, 4), db.Hardranks().rankHours());
		assertEquals("400", db.Hardranks().lastModified());
		assertEquals("100", db.Kbases().lastModified());

		List<String> krids = new ArrayList<String>();
		// The first line is the column header. The call returns the number of rows cached, and the
		// answer is URL-decoded like the mems row above.
		assertEquals(1, db.Krecords().updateCache("_id,bkid,ref_id,question,answer\n5f00000000000000000020a1,"
				+ "5f00000000000000000000c1,5f00000000000000000020a1,kiwi,a%20green%20fruit", krids));
		Krecord kiwi = KrecordModel.instance().getKrecord("5f00000000000000000000c1", "5f00000000000000000020a1", Krecord.KR_LOC_CACHE);
		assertEquals("a green fruit", kiwi.answer);

		assertTrue(BookModel.instance().isFavorited(BOOK) == false);
		BookModel.instance().addFavBook(BOOK);
		assertTrue(BookModel.instance().isFavorited(BOOK));
		assertTrue(UserModel.instance().userFavBookDataForSync().contains(BOOK));
		// The server row for the same book (del 0) marks the local favourite as synced, so nothing
		// remains to upload.
		db.FavBooks().update(json("[{\"uid\":\"" + USER_MONGO_ID + "\",\"bkid\":\"" + BOOK + "\",\"kbiid\":1,\"del\":0}]"));
		assertEquals("", UserModel.instance().userFavBookDataForSync());
	}

	@Test
	public void addsAndRemovesNotebookEntries()
	{
		NoteKrecordModel notes = NoteKrecordModel.instance();
		Krecord banana = KrecordModel.instance().getKrecords(BOOK, 1, 1).get(0);
		// addNote returns 0 on success, and the word is then reported as noted.
		assertEquals(0, notes.addNote(banana));
		assertTrue(notes.isNoted(banana.krid));
		// The ids object from getKrecordIds feeds getKrecordsByIds with the same offset, count and
		// flag.
		List<Krecord> listed = notes.getKrecordsByIds(notes.getKrecordIds(0, 10, true), 0, 10, true);
		assertEquals("banana", listed.get(0).question);
		assertTrue(Database.instance().NoteKrecords().dataForSync().contains(banana.krid));

		assertTrue(notes.removeNote(banana.krid));
		assertFalse(notes.isNoted(banana.krid));
		// After removal the id list is empty.
		assertEquals(0, notes.getKrecordIds(0, 10, true).ids.size());
	}

	@Test
	public void keepsExamHistoryForTheNextSync()
	{
		ExamModel exam = new ExamModel(5, 0, 0, BOOK);
		exam.saveHistory(ErUtil.adjustedNowUtc(), 95);
		String upload = UserModel.instance().userExamDataForSync();
		// The elapsed value 95 goes into the upload as a quoted string.
		assertTrue(upload.contains(BOOK) && upload.contains("\"elapsed\":\"95\""));
	}

	@Test
	public void levelsFollowTheKbaseSchemes()
	{
		KbaseModel kbases = KbaseModel.instance();
		// The checks below show the scheme values. Level 3 upgrades to 1 and level 8 to 2, and
		// level 9 downgrades to 3. Level 3 reviews after 86400 s, the value the save test above
		// expects. Levels 7, 8 and 15 map to ranks 1, 3 and 5, and level 0 maps to -200. Rank 4
		// maps back to level 10. Exam choice holds at level 3 but not at 2.
		assertEquals(1, kbases.upgradeScheme(KBIID, 3));
		assertEquals(2, kbases.upgradeScheme(KBIID, 8));
		assertEquals(3, kbases.downgradeScheme(KBIID, 9));
		assertEquals(86400, kbases.reviewScheme(KBIID, 3));
		assertEquals(1, kbases.getKrankFromLevel(KBIID, 7));
		assertEquals(3, kbases.getKrankFromLevel(KBIID, 8));
		assertEquals(5, kbases.getKrankFromLevel(KBIID, 15));
		assertEquals(-200, kbases.getKrankFromLevel(KBIID, 0));
		assertEquals(10, kbases.getLevelFromKrank(KBIID, 4));
		assertTrue(kbases.isExamChoice(KBIID, 3, false));
		assertFalse(kbases.isExamChoice(KBIID, 2, false));
		assertNotNull(kbases.getKbase(KBIID).ranks);
	}
}
