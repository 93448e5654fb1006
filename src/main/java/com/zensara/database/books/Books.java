/*
 * Reads book rows from the attached bookDb.books table into Book objects and keeps each one found
 * in a map keyed by its string id until reset() empties it. Most lookups, including the parent and
 * child lists, dictionary checks and random picks, go through bookById, so they share those cached
 * instances. The list queries return only string ids, paged with SQLite's "limit offset, count".
 * getBookFromCache builds a partial Book from krecord_cache, and getBkiid finds a book's local id
 * in an attached pack database.
 */
package com.zensara.database.books;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.base.EasyRoteBaseDef.BookType;
import com.zensara.database.base.EasyRoteBaseDef.DataBaseQuery;
import com.zensara.pref.Pref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The books of bookDb. Lists of ids (parents, children, packs, kbases) are comma separated.
 */
public class Books extends DataTable
{
	/**
	 * The column order must match the positional reads in read(): id is the integer row id and _id
	 * is the string bkid that every lookup uses.
	 */
	private static final String COLUMNS = "id, _id, name, full_name, author, kbiid, kbids, pkid, pkids, type, item_count, count, qtype, parent_ids, child_ids, modified";

	/**
	 * Only books that were found are stored, so an unknown bkid queries the database again on each
	 * call. reset() is the only place entries leave the map.
	 */
	private final Map<String, Book> mCache = new HashMap<String, Book>();

	public Books(SQLiteDatabase db)
	{
		super(db, "bookDb.books");
	}

	public void reset()
	{
		mCache.clear();
	}

	/**
	 * Each item is trimmed and empty ones are dropped, so " a, ,b," gives [a, b]. A null or blank
	 * list gives an empty list, never null.
	 */
	private static List<String> split(String list)
	{
		List<String> items = new ArrayList<String>();
		if (list != null)
			for (String item : list.split(","))
				if (item.trim().length() > 0)
					items.add(item.trim());
		return items;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on any item that is not a plain integer, for
	 * example "3x".
	 */
	private static List<Integer> splitInts(String list)
	{
		List<Integer> items = new ArrayList<Integer>();
		for (String item : split(list))
			items.add(Integer.parseInt(item));
		return items;
	}

	/**
	 * Values are read by position in COLUMNS order, so reordering either COLUMNS or these reads
	 * without the other shifts every field.
	 */
	private Book read(Cursor c)
	{
		Book book = new Book();
		int i = 0;
		book.id = c.getInt(i++);
		book.bkid = c.getString(i++);
		book.name = c.getString(i++);
		book.fullName = c.getString(i++);
		book.author = c.getString(i++);
		book.kbiid = c.getInt(i++);
		book.kbids = splitInts(c.getString(i++));
		book.pkid = c.getInt(i++);
		book.pkids = splitInts(c.getString(i++));
		book.type = c.getInt(i++);
		book.itemCount = c.getInt(i++);
		book.count = c.getInt(i++);
		book.qType = c.getInt(i++);
		book.parentIds = split(c.getString(i++));
		book.childIds = split(c.getString(i++));
		book.modified = c.getString(i++);
		return book;
	}

	/**
	 * Callers all receive the same cached Book instance, so a change made to it through one caller
	 * is seen by the others. The result is null when no row has this _id.
	 */
	public Book bookById(String bkid)
	{
		Book book = mCache.get(bkid);
		if (book == null)
		{
			Cursor c = mDb.rawQuery("select " + COLUMNS + " from bookDb.books where _id = ?", new String[] { bkid });
			if (c.moveToFirst())
			{
				book = read(c);
				mCache.put(bkid, book);
			}
			c.close();
		}
		return book;
	}

	/**
	 * A book that only the downloaded record cache knows, or null.
	 */
	public Book getBookFromCache(String bkid)
	{
		Book book = null;
		// The kbase is taken as the largest kbiid among the book's cached records. For 3 records
		// with kbiid 5, itemCount and count are 3 and kbids is [5]. The result is not put in
		// mCache.
		Cursor c = mDb.rawQuery("select count(*), max(kbiid) from krecord_cache where bkid = ?", new String[] { bkid });
		if (c.moveToFirst() && c.getInt(0) > 0)
		{
			book = new Book();
			book.bkid = bkid;
			book.itemCount = book.count = c.getInt(0);
			book.kbiid = c.getInt(1);
			book.parentIds = new ArrayList<String>();
			book.childIds = new ArrayList<String>();
			book.pkids = new ArrayList<Integer>();
			book.kbids = new ArrayList<Integer>(Arrays.asList(book.kbiid));
		}
		c.close();
		return book;
	}

	public List<String> getParentIds(String childBkid)
	{
		Book book = bookById(childBkid);
		// This returns the cached book's own list, not a copy.
		return book == null ? new ArrayList<String>() : book.parentIds;
	}

	private String column(Book book, String column)
	{
		// The column name goes into the SQL as it is given, and only bkid is escaped. The three
		// callers below pass fixed names. A null result becomes "".
		String value = getStringBySql(String.format("select %s from bookDb.books where _id = %s", column,
				android.database.DatabaseUtils.sqlEscapeString(book.bkid)));
		return value == null ? "" : value;
	}

	public String bookText(Book book)
	{
		return column(book, "text");
	}

	public String bookDirections(Book book)
	{
		return column(book, "directions");
	}

	public String bookIntro(Book book)
	{
		return column(book, "intro");
	}

	public boolean existBook(String bkid)
	{
		return bookById(bkid) != null;
	}

	/**
	 * The book's local id in its pack database, 0 if the pack has no such book.
	 */
	public int getBkiid(SQLiteDatabase packDb, Book book)
	{
		// validPkid chooses the pack, and the query reads that pack's books table, attached as
		// krDb_<pkid> on packDb.
		int pkid = Database.instance().Packs().validPkid(book);
		if (packDb == null || pkid == 0)
			return 0;
		Cursor c = packDb.rawQuery(String.format("select id from krDb_%d.books where _id = ?", pkid), new String[] { book.bkid });
		int bkiid = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return bkiid;
	}

	private ArrayList<String> ids(String sql, String[] args, int offset, int pageSize)
	{
		// A negative pageSize means no limit. Offset 20 with pageSize 10 appends " limit 20, 10",
		// while pageSize 0 appends a limit that returns no rows.
		if (pageSize >= 0)
			sql += String.format(" limit %d, %d", offset, pageSize);
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = mDb.rawQuery(sql, args);
		while (c.moveToNext())
			ids.add(c.getString(0));
		c.close();
		return ids;
	}

	/**
	 * A page of the ids of a kbase's books (kbid <= 0: all kbases) by filter: all top books, the
	 * user's favourites or the books last used. pageSize -1 means all.
	 */
	public ArrayList<String> getBookList(int kbid, int filter, int offset, int pageSize)
	{
		// The stored user id is converted by id2MongoId against userDb.users before it is matched
		// to the uid column of favbooks and usedbooks.
		String uid = id2MongoId(Pref.instance().userId(), "userDb.users");
		String kbase = kbid > 0 ? " and b.kbiid = " + kbid : "";
		// Top books have an empty parent_ids and are neither dictionaries nor notebooks. Only the
		// default branch applies this, so favourite and used books can be child books.
		String top = String.format(" and b.parent_ids = '' and b.type not in (%d, %d)", BookType.DICT, BookType.NOTEBOOK);
		switch (filter)
		{
		case DataBaseQuery.BOOK_FILTER_FAV:
			// Rows marked deleted (del != 0) are skipped, and the most recently added favourite
			// comes first.
			return ids("select b._id from bookDb.books b join userDb.favbooks f on f.bkid = b._id where f.del = 0 and f.uid = ?"
					+ kbase + " order by f.ts desc", new String[] { uid }, offset, pageSize);
		case DataBaseQuery.BOOK_FILTER_USED:
			return ids("select b._id from bookDb.books b join userDb.usedbooks u on u.bkid = b._id where u.uid = ?"
					+ kbase + " order by u.ts desc", new String[] { uid }, offset, pageSize);
		default:
			return ids("select b._id from bookDb.books b where 1 = 1" + kbase + top + " order by b.id", null, offset, pageSize);
		}
	}

	/**
	 * A page of a book's child books, in their order.
	 */
	public ArrayList<String> getBookList(String parentBkid, int offset, int pageSize)
	{
		// When the book exists, the second bookById call is answered from the cache.
		List<String> children = bookById(parentBkid) == null ? new ArrayList<String>() : bookById(parentBkid).childIds;
		// With 5 children, offset 4 and pageSize 3, end is min(7, 5) = 5 and the page is [child
		// 4]. Offset 8 gives subList(5, 5), which is empty. The copy keeps the caller from
		// changing the book's own list.
		int end = pageSize < 0 ? children.size() : Math.min(offset + pageSize, children.size());
		return new ArrayList<String>(children.subList(Math.min(offset, end), end));
	}

	public String getDictBkid()
	{
		String bkid = getStringBySql("select _id from bookDb.books where type = " + BookType.DICT + " limit 1");
		return bkid == null ? "" : bkid;
	}

	/**
	 * The pack the dictionary is read from: the first of its packs that is here.
	 */
	public int getDictPkid()
	{
		return Database.instance().Packs().validPkid(bookById(getDictBkid()));
	}

	public boolean isDict(String bkid)
	{
		Book book = bookById(bkid);
		return book != null && book.type == BookType.DICT;
	}

	/**
	 * A random book of the kbase whose pack is installed, or "".
	 */
	public String randomBookIdByKbase(int kbid, List<Integer> installedPkids)
	{
		List<String> books = new ArrayList<String>();
		// Every id comes from bookDb.books, so bookById finds it. The Integer pkid is compared by
		// value through contains.
		for (String bkid : ids("select _id from bookDb.books where kbiid = " + kbid + " and type = " + BookType.NORMAL, null, 0, -1))
			if (installedPkids.contains(bookById(bkid).pkid))
				books.add(bkid);
		// A new Random is made on each call. An empty match list returns "" rather than null.
		return books.isEmpty() ? "" : books.get(new Random().nextInt(books.size()));
	}
}
