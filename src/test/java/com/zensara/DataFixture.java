/*
 * Builds a known user's data for tests. install resets the singletons, installs and opens the
 * databases for USER_ID, imports the user, kbase and easyrote rows as JSON, then installs a books
 * database and one pack database, each made with SQLite in the temp dir and zipped. The constants
 * tie these rows together: the user's schedule, the books table, and the pack's books and krecords
 * all refer to BOOK, DICT, KBIID and PKID. waitFor drives Robolectric's main looper for work that
 * ends asynchronously.
 */
package com.zensara;

import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.Database;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PackModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A user's databases made through Database.install/open and filled through the import calls: a
 * vocabulary kbase, a book with five words in pack 7, and the dictionary book.
 */
public class DataFixture
{
	public static final int USER_ID = 5;
	/**
	 * Written both as the user row's _id and as Pref's user Mongo id, so the two agree.
	 */
	public static final String USER_MONGO_ID = "5f0000000000000000000005";
	public static final int KBIID = 1;
	public static final int PKID = 7;
	public static final String BOOK = "5f00000000000000000000b1";
	public static final String DICT = "5f00000000000000000000d1";
	/**
	 * Each word gives two krecords in the pack: one in the book and one in the dictionary book.
	 */
	public static final String[] WORDS = { "apple", "banana", "cherry", "date", "elder" };
	/**
	 * Kept as a string, so install serialises it again to place it as a JSON string value in the
	 * kbase row.
	 */
	public static final String SETTINGS = "{\"review_schemes\":[[0,600,3600,86400,172800,345600,604800,"
			+ "1209600,1814400,2592000,3888000,5184000,7776000,10368000,15552000]],"
			+ "\"upgrade_schemes\":[[1,1,1,1,1,1,1,2,2,2,2,2,2,2,1]],\"downgrade_schemes\":[[0,0,1,1,1,2,2,2,3,3,3,4,4,4,5]],"
			+ "\"target_view_schemes\":{\"3\":{\"answer\":1,\"choice_question\":true,\"notes\":0,\"notes1\":0,\"question\":0}}}";

	public static String krid(int i)
	{
		// The index is padded to two digits: krid(3) ends in "1003" and krid(13) in "1013"; the
		// dictionary records use krid(i + 10), so for the five words the ids never clash.
		return String.format("5f00000000000000000010%02d", i);
	}

	public static JsonNode json(String text) throws Exception
	{
		return new ObjectMapper().readTree(text);
	}

	public static void resetSingletons() throws Exception
	{
		Singletons.resetAll();
	}

	/**
	 * Installs, opens and fills the databases of USER_ID.
	 */
	public static void install() throws Exception
	{
		// Reset comes first so the Database, Pref and model instances below are new ones for this
		// test's application.
		resetSingletons();
		Database db = Database.instance();
		db.install(false);
		// Opened before the update calls, which write into this user's databases.
		db.open(USER_ID);
		db.Users().update(json("{\"_id\":{\"$id\":\"" + USER_MONGO_ID + "\"},\"id\":" + USER_ID
				+ ",\"email\":\"ann@example.org\",\"username\":\"ann\",\"grpid\":3,\"prefs\":{\"review_pattern\":0},"
				+ "\"schedules\":[{\"kbiid\":" + KBIID + ",\"bkid\":\"" + BOOK + "\",\"count\":3,\"time\":0}]}"));
		Pref.instance().setUserMongoId(USER_MONGO_ID);
		Pref.instance().setUserId(USER_ID);
		db.Kbases().update(json("[{\"_id\":\"5f00000000000000000000a1\",\"id\":1,\"iid\":" + KBIID
				+ ",\"name\":\"Words\",\"type\":1,\"pronounced\":1,\"dict_bkid\":\"" + DICT + "\",\"lang_code\":\"en\","
				+ "\"settings\":" + new ObjectMapper().writeValueAsString(SETTINGS) + ",\"modified\":100}]"));
		// er_id comes from Pref's clientId so the easyrote row names this client.
		db.easyrote().update(json("{\"_id\":\"5f00000000000000000000e1\",\"id\":1,\"er_id\":" + Pref.instance().clientId()
				+ ",\"kbiid\":" + KBIID + ",\"kbiids\":\"" + KBIID + "\",\"bkid\":\"" + BOOK + "\"}"));
		// The books database is installed and reopened before the pack file, whose books it lists,
		// is unzipped.
		db.installBookDbFile(bookDbZip());
		db.reopenBookDb();
		db.unzipPackFile(packZip());
		// The models load last, once every row and file they read is in place.
		UserModel.instance().load();
		PackModel.instance().initPackModel();
	}

	/**
	 * Runs the main looper until the condition holds (background tasks post their results there),
	 * for 15 seconds at most.
	 */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		waitFor(condition, 15000);
	}

	public static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException
	{
		// The condition is checked before each sleep, so a true one returns at once; on timeout
		// the method just returns, leaving the caller to assert.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
			// Runs the tasks posted to the main looper, so results that background work delivers
			// there arrive while waiting.
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}

	private static String bookDbZip() throws Exception
	{
		String dir = Pref.instance().tempDir();
		File file = new File(dir, "books.rdb");
		// Deleting any earlier file makes openOrCreateDatabase start empty, so the create table
		// statements do not meet existing tables.
		file.delete();
		SQLiteDatabase books = SQLiteDatabase.openOrCreateDatabase(file, null);
		books.execSQL("create table books(id integer, _id text, name text, full_name text, author text, kbiid integer, kbids text, "
				+ "pkid integer, pkids text, type integer, item_count integer, count integer, qtype integer, parent_ids text, "
				+ "child_ids text, text text, directions text, intro text, on_server integer, modified integer)");
		books.execSQL("create table packs(iid integer, has_voice_pack integer, dep_voice_pkiid integer, name text, desc text, "
				+ "books text, books0_count integer, books_count integer, size integer, dbsize integer, voicesize integer)");
		books.execSQL("create table bookapps(id integer, _id text, name text, type integer, session_items text, shortcut integer, "
				+ "children text, books text)");
		// Values follow the column order of books; kbids and pkids get the ids as strings, and
		// item_count and count are 5, one per word.
		books.execSQL("insert into books values(1, ?, 'Fruit', 'Fruit words', 'ann', ?, ?, ?, ?, 0, 5, 5, 0, '', '', 'text', '', 'intro', 1, 100)",
				new Object[] { BOOK, KBIID, "" + KBIID, PKID, "" + PKID });
		books.execSQL("insert into books values(2, ?, 'Dictionary', '', '', ?, ?, ?, ?, 4, 5, 5, 0, '', '', '', '', '', 1, 100)",
				new Object[] { DICT, KBIID, "" + KBIID, PKID, "" + PKID });
		books.execSQL("insert into packs values(?, 0, 0, 'Fruit pack', 'Five fruit', '[{\"name\":\"Fruit\"}]', 1, 2, 1000, 2000, 0)",
				new Object[] { PKID });
		books.close();
		return zip(file, "books.rdb");
	}

	private static String packZip() throws Exception
	{
		File file = new File(Pref.instance().tempDir(), "pack_" + PKID + ".rdb");
		file.delete();
		SQLiteDatabase pack = SQLiteDatabase.openOrCreateDatabase(file, null);
		pack.execSQL("create table books(id integer, _id text)");
		pack.execSQL("insert into books values(1, ?)", new Object[] { BOOK });
		pack.execSQL("insert into books values(2, ?)", new Object[] { DICT });
		pack.execSQL("create table krecords(id integer, _id text, ref_id text, link_id text, link_bkid text, bkiid integer, "
				+ "kbiid integer, qtype integer, ord integer, question text, answer text, notes text, notes1 text, decoration integer)");
		// For i = 0 ("apple"): record 1 with krid(0) in book row 1, and record 11 with krid(10) in
		// book row 2, whose ref_id krid(0) points back at the word; both have ord 1.
		for (int i = 0; i < WORDS.length; i++)
		{
			pack.execSQL("insert into krecords values(?, ?, ?, '', '', 1, ?, 0, ?, ?, ?, '', '', 0)",
					new Object[] { i + 1, krid(i), krid(i), KBIID, i + 1, WORDS[i], "meaning of " + WORDS[i] });
			pack.execSQL("insert into krecords values(?, ?, ?, '', '', 2, ?, 0, ?, ?, ?, '', '', 0)",
					new Object[] { i + 11, krid(i + 10), krid(i), KBIID, i + 1, WORDS[i], "dictionary entry of " + WORDS[i] });
		}
		pack.close();
		return zip(file, file.getName());
	}

	private static String zip(File file, String name) throws Exception
	{
		// The zip sits beside the source file with ".zip" appended; the source is deleted only
		// after both streams close.
		File zip = new File(file.getPath() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
				FileInputStream in = new FileInputStream(file))
		{
			out.putNextEntry(new ZipEntry(name));
			// Copies the whole database file into the single entry.
			in.transferTo(out);
		}
		file.delete();
		return zip.getPath();
	}
}
