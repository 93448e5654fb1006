/*
 * Opens and sets up the app's SQLite files as one connection: the base file gets the book, user,
 * notebook and pack files attached under schema names, so a single query can join across them.
 * install builds the shared schema with its own short-lived connections and closes them, so open
 * must be called afterwards. open holds the connection in mDb, and each table object is made from
 * mDb on first use and cached. close drops all of this, so table objects made before a reopen are
 * not reused. Pack and book files arrive as zips: they are unzipped, then detached and attached
 * again so the connection sees the new file.
 */
package com.zensara.database;

import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.bookapps.Bookapps;
import com.zensara.database.books.Books;
import com.zensara.database.books.FavBooks;
import com.zensara.database.books.Packs;
import com.zensara.database.books.UsedBooks;
import com.zensara.database.cache.UserBookCountCache;
import com.zensara.database.cache.UserKbaseCountCache;
import com.zensara.database.dict.EsDicts;
import com.zensara.database.easyrote.Easyrote;
import com.zensara.database.evaluate.EstvocabBooks;
import com.zensara.database.evaluate.Estvocabs;
import com.zensara.database.exam.Exams;
import com.zensara.database.kbase.Kbases;
import com.zensara.database.krecord.Krecords;
import com.zensara.database.krecord.NoteKrecords;
import com.zensara.database.mems.Hardranks;
import com.zensara.database.mems.MemStat;
import com.zensara.database.mems.Mems;
import com.zensara.database.schedule.Schedules;
import com.zensara.database.user.ExtPrefs;
import com.zensara.database.user.UserCurrentBook;
import com.zensara.database.user.UserEntryBook;
import com.zensara.database.user.UserPrefs;
import com.zensara.database.user.Userinfos;
import com.zensara.database.user.Users;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's databases, on one SQLite connection: the base database (kbases, easyrote, ...) with
 * bookDb (books, packs, book apps), the user's userDb and notebookDb, and each downloaded pack as
 * krDb_<pkid>. install creates the schema; the content comes from the server.
 */
public class Database
{
	/**
	 * Run without a schema prefix, so these tables go into base.rdb itself.
	 */
	private static final String[] BASE_SCHEMA = {
		"create table if not exists kbases(id integer, iid integer, _id text, name text, type integer default 0, has_guide integer default 0, pronounced integer default 0, read_aided integer default 0, dict_bkid text, lang_code text, voice_pkiid integer default 0, rel_kbiid integer default 0, settings text default '', modified integer default 0)",
		"create table if not exists easyrote(id integer, er_id integer, _id text, app_key text, name text, kbiid integer, bkid text, bookapp_id text, version text, kbiids text default '', modified integer default 0)",
		"create table if not exists estvocabbooks(id integer, _id text, kbiid integer, bkids text default '', modified integer default 0)",
		"create table if not exists hardranks(id integer, _id text, major integer, hours integer, modified integer default 0)",
		"create table if not exists groups(id integer, name text)",
		"create table if not exists vip_indexes(grade integer, name text)",
		"create table if not exists krecord_cache(id integer primary key, _id text, bkid text, ref_id text, link_id text, link_bkid text, kbiid integer default 0, qtype integer default 0, ord integer default 0, question text, answer text, notes text, notes1 text, decoration integer default 0)",
	};

	/**
	 * Prefixed with bookDb, so they only work once books.rdb is attached under that name, as
	 * install does before running them.
	 */
	private static final String[] BOOK_SCHEMA = {
		"create table if not exists bookDb.books(id integer, _id text, name text, full_name text, author text, kbiid integer default 0, kbids text default '', pkid integer default 0, pkids text default '', type integer default 0, item_count integer default 0, count integer default 0, qtype integer default 0, parent_ids text default '', child_ids text default '', text text default '', directions text default '', intro text default '', on_server integer default 1, modified integer default 0)",
		"create table if not exists bookDb.packs(iid integer, has_voice_pack integer default 0, dep_voice_pkiid integer default 0, name text, desc text, books text, books0_count integer default 0, books_count integer default 0, size integer default 0, dbsize integer default 0, voicesize integer default 0)",
		"create table if not exists bookDb.bookapps(id integer, _id text, name text, type integer default 0, session_items text, shortcut integer default 0, children text default '', books text default '')",
		"create table if not exists bookDb.authors(id integer, _id text, name text)",
		"create table if not exists bookDb.books_collections(id integer, _id text, name text)",
	};

	/**
	 * Prefixed with userDb and notebookDb and run by open on every open. Because of "if not
	 * exists", a new user's files get their tables and an existing user's tables are kept.
	 */
	private static final String[] USER_SCHEMA = {
		"create table if not exists userDb.users(id integer, _id text, email text, username text, grpid integer default 0, notebkid text, vip integer default 0, role text default '')",
		"create table if not exists userDb.userprefs(id integer, uid text, skin_id integer default 0, review_order integer default 0, review_pattern integer default 0, easyread integer default 0, show_new_answer integer default 0, pause_yes integer default 0, pause_no integer default 0, ts integer default 0, sync integer default 0)",
		"create table if not exists userDb.userexts(id integer, uid text, reward_points integer default 0, contribution integer default 0, market_code text)",
		"create table if not exists userDb.userinfos(id integer, uid text, isintegrity integer default 0, gender integer default 0, avatar text)",
		"create table if not exists userDb.schedules(id integer, uid text, kbiid integer, bkid text, count integer default 0, time real default 0)",
		"create table if not exists userDb.favbooks(id integer, uid text, bkid text, kbiid integer, ts integer default 0, sync integer default 0, del integer default 0)",
		"create table if not exists userDb.usedbooks(id integer, uid text, bkid text, kbiid integer, ts integer default 0, reading integer default 0, sync integer default 0, del integer default 0)",
		"create table if not exists userDb.current_books(id integer, uid text, erid text, bkid text, ts integer default 0, sync integer default 0)",
		"create table if not exists userDb.entry_books(id integer, uid text, key text, bkid text, sync integer default 0, ts integer default 0)",
		"create table if not exists userDb.exams(id integer, uid text, kbiid integer, bkid text, count integer, score integer, elapsed integer, ts integer, sync integer default 0)",
		"create table if not exists userDb.estvocabs(id integer, uid text, kbiid integer, finish integer, quantity integer, elapsed integer, sync integer default 0, ts integer, created integer)",
		"create table if not exists userDb.mems(id integer, _id text, ts integer, uid text, krid text, kbiid integer, level integer default 0, bkid text, df integer default 0, memo text default '', krid1 text, bkid1 text default '', nrt integer default 0, failed integer default 0, offset_failed integer default 0, sync integer default 0)",
		"create table if not exists userDb.memstats(id integer, uid text, kbiid integer default 0, cat integer, period integer, new_count integer default 0, review_count integer default 0, time integer default 0, sync integer default 0)",
		"create table if not exists userDb.last_sync(id integer, uid text, mem_ts integer default 0, ext_info_ts integer default 0)",
		"create table if not exists userDb.user_book_count_caches(id integer, uid text, bkid text, rank integer, count integer, created integer)",
		"create table if not exists userDb.user_krecord_count_caches(id integer, uid text, kbiid integer, rank integer, count integer, created integer)",
		"create table if not exists notebookDb.krecords(id integer, _id text, ref_id text, link_id text, link_bkid text, kbiid integer default 0, ts integer default 0, del integer default 0, sync integer default 0)",
	};

	/**
	 * Made lazily by instance(); instance() is synchronized so two threads never create two of
	 * these.
	 */
	private static Database g_instance;

	/**
	 * The connection for base.rdb, with the other files attached; null when closed.
	 */
	private SQLiteDatabase mDb;
	/**
	 * The user whose files are attached; removeUserDbFiles uses it to close the connection before
	 * deleting that user's files.
	 */
	private int mUserId;
	/**
	 * Voice packs are separate read-only connections, not attached schemas, keyed by kbiid and
	 * kept until close.
	 */
	private final Map<Integer, SQLiteDatabase> mVoiceDbs = new HashMap<Integer, SQLiteDatabase>();
	/**
	 * Table objects keyed by their class, each bound to the mDb that was current when it was made.
	 */
	private final Map<Class<?>, Object> mTables = new HashMap<Class<?>, Object>();

	public static synchronized Database instance()
	{
		if (g_instance == null)
			g_instance = new Database();
		return g_instance;
	}

	private String path(String name)
	{
		return Pref.instance().databaseDir() + "/" + name;
	}

	private String userDbPath(int userId)
	{
		return path("user_" + userId + ".rdb");
	}

	private String notebookDbPath(int userId)
	{
		return path("notebook_" + userId + ".rdb");
	}

	/**
	 * Packs live in their own folder, not in databaseDir; for example pkid 12 gives
	 * ".../pack_12.rdb".
	 */
	private String packPath(int pkid)
	{
		return Pref.instance().krecordsDatabaseDir() + "/pack_" + pkid + ".rdb";
	}

	/**
	 * Creates the shared databases: anew for a full install, only where missing for the easy one.
	 * The user databases are made when a user's are opened.
	 */
	public boolean install(boolean installEasyDbOnly)
	{
		try
		{
			// Closes first because a full install deletes files the open connection may hold.
			close();
			if (!installEasyDbOnly)
			{
				// Deleting the files makes the schema below start from empty tables; the easy
				// install skips this, keeps the existing data and only adds missing tables.
				new File(path("base.rdb")).delete();
				new File(path("books.rdb")).delete();
			}
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path("base.rdb"), null);
			for (String sql : BASE_SCHEMA)
				db.execSQL(sql);
			db.execSQL("attach database ? as bookDb", new Object[] { path("books.rdb") });
			for (String sql : BOOK_SCHEMA)
				db.execSQL(sql);
			db.close();
			// Makes one index table per letter, dict_a to dict_z, which fillDictIndex fills.
			SQLiteDatabase dict = SQLiteDatabase.openOrCreateDatabase(path("dict.rdb"), null);
			for (char c = 'a'; c <= 'z'; c++)
				dict.execSQL("create table if not exists dict_" + c + "(id integer, question text)");
			dict.close();
			return true;
		}
		catch (Exception e)
		{
			Log.e("db", "install failed: " + e);
			return false;
		}
	}

	/**
	 * Opens the installed databases with the user's (made on the first open); false if the
	 * databases are not installed.
	 */
	public boolean open(int userId)
	{
		// Reopening always starts from a closed state, so attachments from an earlier user are
		// dropped.
		close();
		// Only base.rdb is checked; the files attached below are created by SQLite if they are
		// missing.
		if (!new File(path("base.rdb")).exists())
			return false;
		try
		{
			mDb = SQLiteDatabase.openOrCreateDatabase(path("base.rdb"), null);
			mDb.execSQL("attach database ? as bookDb", new Object[] { path("books.rdb") });
			mDb.execSQL("attach database ? as userDb", new Object[] { userDbPath(userId) });
			mDb.execSQL("attach database ? as notebookDb", new Object[] { notebookDbPath(userId) });
			for (String sql : USER_SCHEMA)
				mDb.execSQL(sql);
			// Set before the packs are attached, because existPackIds uses the Packs table object,
			// which is made here from the now open mDb.
			mUserId = userId;
			// Attaches each pack listed in bookDb; a listed pack whose file is gone gets an empty
			// file created at its path.
			for (int pkid : Packs().existPackIds())
				attachPack(pkid);
			return true;
		}
		catch (Exception e)
		{
			Log.e("db", "open failed: " + e);
			// Closing undoes any attach that succeeded, so isOpen stays false after a failed open.
			close();
			return false;
		}
	}

	public boolean isOpen()
	{
		return mDb != null && mDb.isOpen();
	}

	public void close()
	{
		// Reads the map directly rather than calling EsDicts(), which would create the table
		// object just to close it.
		if (mTables.get(EsDicts.class) != null)
			EsDicts().close();
		mTables.clear();
		for (SQLiteDatabase db : mVoiceDbs.values())
			db.close();
		mVoiceDbs.clear();
		if (mDb != null)
			mDb.close();
		mDb = null;
	}

	public boolean removeUserDbFiles(int userId)
	{
		if (isOpen() && userId == mUserId)
			close();
		// Deletes the user file first, then the notebook file; true only if both were deleted.
		boolean user = new File(userDbPath(userId)).delete();
		return new File(notebookDbPath(userId)).delete() && user;
	}

	/**
	 * Replaces bookDb with the database in a downloaded zip.
	 */
	public boolean installBookDbFile(String zipPath)
	{
		String temp = path("books.rdb.new");
		// Unzips to a temporary name first, so a bad zip leaves the current books.rdb in place.
		if (!unzipFirst(zipPath, temp))
			return false;
		// Detaches so the connection does not keep using the old file; attaching again below opens
		// the renamed one.
		if (isOpen())
			mDb.execSQL("detach database bookDb");
		boolean ok = new File(temp).renameTo(new File(path("books.rdb")));
		// Reattaches whether or not the rename worked; if it failed, the old books.rdb is attached
		// again and the method returns false.
		if (isOpen())
			mDb.execSQL("attach database ? as bookDb", new Object[] { path("books.rdb") });
		return ok;
	}

	/**
	 * Detaches and attaches books.rdb again so the connection picks up a file changed on disk;
	 * false when nothing is open.
	 */
	public boolean reopenBookDb()
	{
		if (!isOpen())
			return false;
		mDb.execSQL("detach database bookDb");
		mDb.execSQL("attach database ? as bookDb", new Object[] { path("books.rdb") });
		return true;
	}

	/**
	 * Unzips a downloaded pack (pack_<pkid>.rdb) into the pack folder and attaches it.
	 */
	public boolean unzipPackFile(String zipPath)
	{
		try (ZipFile zip = new ZipFile(zipPath))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// Folder names inside the zip are dropped; only entries named like "pack_12.rdb"
				// are taken, and all other entries are skipped.
				String name = new File(entry.getName()).getName();
				if (entry.isDirectory() || !name.matches("pack_\\d+\\.rdb"))
					continue;
				// Cuts off the 5-character "pack_" and the 4-character ".rdb"; for "pack_12.rdb"
				// (11 characters) this gives substring(5, 7), which is "12".
				int pkid = Integer.parseInt(name.substring(5, name.length() - 4));
				// A pack already attached is detached before its file is overwritten, and attached
				// again below.
				if (isOpen() && isAttached(pkid))
					mDb.execSQL("detach database krDb_" + pkid);
				copy(zip.getInputStream(entry), packPath(pkid));
				// When nothing is open, the file is only copied; open attaches it later, as long
				// as the pack is listed in bookDb.
				if (isOpen())
				{
					if (!Packs().isPackExist(pkid))
						Packs().addExitPackIds(pkid);
					attachPack(pkid);
					// Rebuilding the letter index only when the pack holds the dictionary book
					// keeps it in step with that book's records.
					if (pkid == Books().getDictPkid())
						fillDictIndex(pkid);
				}
			}
			return true;
		}
		catch (Exception e)
		{
			// On an error, packs copied from earlier entries stay in place, but the caller only
			// gets false.
			return false;
		}
	}

	/**
	 * Copies only the first entry that is not a folder to target; false if there is none, or on
	 * any error.
	 */
	private boolean unzipFirst(String zipPath, String target)
	{
		try (ZipFile zip = new ZipFile(zipPath))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory())
				{
					copy(zip.getInputStream(entry), target);
					return true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	private static void copy(InputStream in, String target) throws java.io.IOException
	{
		// Both streams are closed when the copy ends or fails, including the stream taken from the
		// zip.
		try (InputStream input = in; OutputStream out = new FileOutputStream(target))
		{
			byte[] buffer = new byte[65536];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = input.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}

	/**
	 * Fills dict.rdb's index (dict_a..dict_z: the record's id in the pack and its word) from the
	 * dictionary book's records in its pack.
	 */
	private void fillDictIndex(int pkid)
	{
		// The dictionary book's bkiid selects its records inside the pack, which may also hold
		// other books.
		int bkiid = Books().getBkiid(mDb, Books().bookById(Books().getDictBkid()));
		SQLiteDatabase dict = SQLiteDatabase.openOrCreateDatabase(path("dict.rdb"), null);
		android.database.Cursor c = mDb.rawQuery("select id, question from krDb_" + pkid + ".krecords where bkiid = ?",
				new String[] { String.valueOf(bkiid) });
		// Clearing all 26 tables and adding the new rows happen in one transaction, committed at
		// setTransactionSuccessful.
		dict.beginTransaction();
		for (char letter = 'a'; letter <= 'z'; letter++)
			dict.delete("dict_" + letter, null, null);
		while (c.moveToNext())
		{
			// Uses the lower-cased first character of the word: "Apple" goes into dict_a. Empty
			// words, digits and letters outside a to z are not indexed.
			char letter = c.getString(1).isEmpty() ? ' ' : Character.toLowerCase(c.getString(1).charAt(0));
			if (letter >= 'a' && letter <= 'z')
				dict.execSQL("insert into dict_" + letter + " values(?, ?)", new Object[] { c.getInt(0), c.getString(1) });
		}
		dict.setTransactionSuccessful();
		dict.endTransaction();
		dict.close();
		c.close();
	}

	private boolean isAttached(int pkid)
	{
		android.database.Cursor cursor = mDb.rawQuery("pragma database_list", null);
		boolean attached = false;
		while (cursor.moveToNext())
			attached |= ("krDb_" + pkid).equals(cursor.getString(1));
		cursor.close();
		return attached;
	}

	private void attachPack(int pkid)
	{
		// Checks first because SQLite refuses to attach a second database under a name that is
		// already in use.
		if (!isAttached(pkid))
			mDb.execSQL("attach database ? as krDb_" + pkid, new Object[] { packPath(pkid) });
	}

	/**
	 * The connection with the pack attached as krDb_<pkid>, or null if the pack is not here.
	 */
	public SQLiteDatabase krecordsDb(int pkid)
	{
		// Gives no new connection: it returns the shared mDb with the pack attached, so queries
		// must use the krDb_<pkid> prefix.
		if (!isOpen() || !new File(packPath(pkid)).exists())
			return null;
		attachPack(pkid);
		return mDb;
	}

	/**
	 * The voice database of a kbase's voice pack, or null if it is not installed.
	 */
	public SQLiteDatabase kbaseVoiceDb(int kbiid)
	{
		SQLiteDatabase db = mVoiceDbs.get(kbiid);
		// A missing file is not cached, so the file is checked again on each call until it
		// appears.
		if (db == null)
		{
			String path = Pref.instance().getCommonStaticCachePath(
					String.format("books/voices/pack_kbase_%d_voices.rdb", kbiid));
			if (!new File(path).exists())
				return null;
			// Opened read-only and kept in mVoiceDbs until close closes it.
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			mVoiceDbs.put(kbiid, db);
		}
		return db;
	}

	public SQLiteDatabase baseDb()
	{
		// Null when nothing is open.
		return mDb;
	}

	/**
	 * One object per table, made on first use.
	 */
	@SuppressWarnings("unchecked")
	private <T> T table(Class<T> clss)
	{
		Object table = mTables.get(clss);
		if (table == null)
		{
			try
			{
				// Each table class needs a public constructor that takes a SQLiteDatabase; if
				// there is none, or it throws, the error is raised as IllegalStateException.
				table = clss.getConstructor(SQLiteDatabase.class).newInstance(mDb);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			// Cached until close clears the map, so repeated calls return the same object.
			mTables.put(clss, table);
		}
		return (T) table;
	}

	/**
	 * Each accessor returns the table object cached in mTables, so these are only usable after a
	 * successful open.
	 */
	public Books Books() { return table(Books.class); }
	public EsDicts EsDicts() { return table(EsDicts.class); }
	public EstvocabBooks EstvocabBooks() { return table(EstvocabBooks.class); }
	public Estvocabs Estvocabs() { return table(Estvocabs.class); }
	public Exams Exams() { return table(Exams.class); }
	public ExtPrefs ExtPrefs() { return table(ExtPrefs.class); }
	public FavBooks FavBooks() { return table(FavBooks.class); }
	public Hardranks Hardranks() { return table(Hardranks.class); }
	public Kbases Kbases() { return table(Kbases.class); }
	public Krecords Krecords() { return table(Krecords.class); }
	public MemStat MemStat() { return table(MemStat.class); }
	public Mems Mems() { return table(Mems.class); }
	public NoteKrecords NoteKrecords() { return table(NoteKrecords.class); }
	public Packs Packs() { return table(Packs.class); }
	public Schedules Schedules() { return table(Schedules.class); }
	public UsedBooks UsedBooks() { return table(UsedBooks.class); }
	public UserBookCountCache UserBookCountCache() { return table(UserBookCountCache.class); }
	public UserKbaseCountCache UserKbaseCountCache() { return table(UserKbaseCountCache.class); }
	public UserPrefs UserPrefs() { return table(UserPrefs.class); }
	public Userinfos Userinfos() { return table(Userinfos.class); }
	public Users Users() { return table(Users.class); }
	public Easyrote easyrote() { return table(Easyrote.class); }
	public Bookapps getBookapps() { return table(Bookapps.class); }
	public UserCurrentBook userCurrentBook() { return table(UserCurrentBook.class); }
	public UserEntryBook userEntryBook() { return table(UserEntryBook.class); }
}
