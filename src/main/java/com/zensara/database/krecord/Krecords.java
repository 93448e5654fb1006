/*
 * Reads knowledge records from a book's downloaded pack (krDb_<pkid>.krecords) or from
 * krecord_cache, joined with the user's memory rows. Source picks the table for each book.
 * bookRecords, bookIds and bookCount then add a where fragment that starts with " AND ", an order
 * clause and an optional LIMIT. Study lists are built in two steps. First an id list
 * (BookKrecords, or KbaseKrecords from userDb.mems) is fetched, then getKrecordsByIds turns a page
 * of it into records in the list's order. The class also stores records that are downloaded one by
 * one into the cache, and it looks up voice segments in a kbase's voice database.
 */
package com.zensara.database.krecord;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.mems.MemItem;
import com.zensara.util.device.ErUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The knowledge records: those of a downloaded pack (krDb_<pkid>.krecords, a book's records under
 * its local id bkiid) and those downloaded one by one into krecord_cache. Each is joined with the
 * user's memory of it (userDb.mems AS Mem, on Mem.krid = Krecord.ref_id).
 */
public class Krecords extends DataTable
{
	/**
	 * There are thirteen record columns followed by five Mem columns. read() takes the Mem values
	 * at positions 13 to 17, so both lists must change together.
	 */
	private static final String COLUMNS = "Krecord.id, Krecord._id, Krecord.ref_id, Krecord.link_id, Krecord.link_bkid, "
			+ "Krecord.qtype, Krecord.ord, Krecord.question, Krecord.answer, Krecord.notes, Krecord.notes1, Krecord.decoration, "
			+ "Krecord.kbiid, Mem.id, Mem.krid, Mem.level, Mem.df, Mem.ts";
	/**
	 * Because this is a LEFT JOIN, records with no memory row are still returned, with NULL Mem
	 * columns, which is what levelConditions(0) tests. The join is on ref_id, so records that
	 * share a ref id share one memory row.
	 */
	private static final String MEM_JOIN = " LEFT JOIN userDb.mems AS Mem ON (Mem.krid = Krecord.ref_id)";
	private static final String CACHE_FIELDS = "_id,bkid,ref_id,link_id,link_bkid,kbiid,qtype,ord,question,answer,notes,notes1,decoration";

	public Krecords(SQLiteDatabase db)
	{
		super(db, "krecords");
	}

	/**
	 * A condition on Mem: 0 = not learned yet, 1 = learned and due for review.
	 */
	public static String levelConditions(int which)
	{
		// Any value other than 0, not only 1, gives the due condition: a level from 1 to 15 and a
		// next review time (nrt) at or before the adjusted current UTC time.
		if (which == 0)
			return "Mem.level IS NULL";
		return String.format("Mem.level >= 1 AND Mem.level <= 15 AND Mem.nrt <= %d", ErUtil.adjustedNowUtc());
	}

	/**
	 * The ORDER BY clause of a review list: 4 = hardest first, 5 = lowest level first, 6 = latest
	 * due first, otherwise the earliest due first.
	 */
	public static String getStudySqlOrderOfReview(int order)
	{
		switch (order)
		{
		case 4:
			return " ORDER BY Mem.df DESC, Mem.nrt ASC";
		case 5:
			return " ORDER BY Mem.level ASC, Mem.nrt ASC";
		case 6:
			return " ORDER BY Mem.nrt DESC";
		default:
			return " ORDER BY Mem.nrt ASC";
		}
	}

	/**
	 * Where a book's records are: its pack, else the cache.
	 */
	private class Source
	{
		/**
		 * In the cache case pkid is 0. The from string already ends in a WHERE clause, so every
		 * condition appended to it must start with " AND ".
		 */
		int pkid;
		String from;
		int location;

		Source(Book book)
		{
			pkid = Database.instance().Packs().validPkid(book);
			// The pack is used only when validPkid gives a positive id and that pack's database is
			// open. Otherwise the records are read from the cache, and pkid is reset to 0 even if
			// it was positive.
			if (pkid > 0 && Database.instance().krecordsDb(pkid) != null)
			{
				// A book that is missing from the pack's books table gets a bkiid of 0 from
				// getBkiid.
				from = String.format("krDb_%d.krecords AS Krecord%s WHERE Krecord.bkiid = %d", pkid, MEM_JOIN,
						Database.instance().Books().getBkiid(mDb, book));
				location = Krecord.KR_LOC_NORMAL;
			}
			else
			{
				pkid = 0;
				from = String.format("krecord_cache AS Krecord%s WHERE Krecord.bkid = %s", MEM_JOIN,
						DatabaseUtils.sqlEscapeString(book.bkid));
				location = Krecord.KR_LOC_CACHE;
			}
		}
	}

	private static String limit(int offset, int limit)
	{
		// A limit of 0 or less adds no LIMIT and ignores the offset, so (0, 0) means all rows,
		// while (10, 5) gives " LIMIT 10, 5".
		return limit > 0 ? String.format(" LIMIT %d, %d", offset, limit) : "";
	}

	private static String noDecoration(boolean noDecoration)
	{
		// A NULL decoration counts as not decorative.
		return noDecoration ? " AND ifnull(Krecord.decoration, 0) = 0" : "";
	}

	private Krecord read(Cursor c, String bkid, int kbiid, int location, boolean withMems)
	{
		Krecord kr = new Krecord();
		int i = 0;
		kr.id = c.getInt(i++);
		kr.krid = c.getString(i++);
		kr.refid = c.getString(i++);
		// An empty ref_id falls back to the record's own _id, so memory lookups and the ignore
		// sets always have a key.
		if (kr.refid == null || kr.refid.length() == 0)
			kr.refid = kr.krid;
		kr.linkid = c.getString(i++);
		kr.linkBkid = c.getString(i++);
		kr.qtype = c.getInt(i++);
		kr.ord = c.getInt(i++);
		kr.question = c.getString(i++);
		kr.answer = c.getString(i++);
		kr.notes = c.getString(i++);
		kr.notes1 = c.getString(i++);
		kr.decoration = c.getInt(i++) > 0;
		// The kbiid column is read a second time, at i - 1. If a row's kbiid is 0 and the given
		// kbiid is 7, the result is 7.
		kr.kbiid = c.getInt(i++) > 0 ? c.getInt(i - 1) : kbiid;
		kr.bkid = bkid;
		kr.location = location;
		// Mem.krid at position i + 1 is the NULL test for a missing join row. In that case kr.mem
		// keeps whatever the new Krecord was given.
		if (withMems && !c.isNull(i + 1))
		{
			kr.mem.id = c.getInt(i);
			kr.mem.krid = c.getString(i + 1);
			kr.mem.level = c.getInt(i + 2);
			kr.mem.difficulty = c.getInt(i + 3);
			kr.mem.ts = c.getLong(i + 4);
		}
		return kr;
	}

	private List<Krecord> query(String sql, String bkid, int kbiid, int location, boolean withMems)
	{
		List<Krecord> krecords = new ArrayList<Krecord>();
		// No bind arguments are passed, because every value is already formatted or escaped into
		// the SQL string.
		Cursor c = mDb.rawQuery(sql, null);
		while (c.moveToNext())
			krecords.add(read(c, bkid, kbiid, location, withMems));
		c.close();
		return krecords;
	}

	private List<Krecord> bookRecords(Book book, String where, String order, int offset, int limit, boolean withMems)
	{
		// A null book gives an empty list. bookIds and bookCount do not check for null.
		if (book == null)
			return new ArrayList<Krecord>();
		Source source = new Source(book);
		return query("SELECT " + COLUMNS + " FROM " + source.from + where + order + limit(offset, limit),
				book.bkid, book.kbiid, source.location, withMems);
	}

	/**
	 * Only local ids are collected, together with the pkid and bkid that
	 * getKrecordsByIds(BookKrecords, ...) later needs to read the records. studyOrder is just
	 * stored.
	 */
	private BookKrecords bookIds(Book book, String where, String order, int offset, int limit, int studyOrder)
	{
		Source source = new Source(book);
		BookKrecords ids = new BookKrecords();
		ids.pkid = source.pkid;
		ids.bkid = book.bkid;
		ids.order = studyOrder;
		Cursor c = mDb.rawQuery("SELECT Krecord.id FROM " + source.from + where + order + limit(offset, limit), null);
		while (c.moveToNext())
			ids.ids.add(c.getInt(0));
		c.close();
		return ids;
	}

	private int bookCount(Book book, String where)
	{
		return getIntBySql("SELECT count(*) FROM " + new Source(book).from + where);
	}

	private static String and(String cond)
	{
		// The parentheses keep an OR inside the condition under the AND: "a OR b" becomes " AND (a
		// OR b)". A null or empty condition adds nothing.
		return cond == null || cond.length() == 0 ? "" : " AND (" + cond + ")";
	}

	private static final String BY_ORD = " ORDER BY Krecord.ord, Krecord.id";

	// One record

	private Krecord one(String sql, String bkid, int location)
	{
		// A kbiid of 0 is passed, so the record keeps its own kbiid column. Memory is always
		// joined, and only the first row is used.
		List<Krecord> krecords = query(sql, bkid, 0, location, true);
		return krecords.isEmpty() ? null : krecords.get(0);
	}

	/**
	 * The record of a pack, or an empty one (id 0, krid null).
	 */
	public Krecord getKrecord(int pkid, String bkid, String krid)
	{
		// If the pack is not open, an empty Krecord is returned instead of null.
		// getKrecordFromCache below returns null when nothing is found.
		Krecord kr = Database.instance().krecordsDb(pkid) == null ? null : one(String.format(
				"SELECT %s FROM krDb_%d.krecords AS Krecord%s WHERE Krecord._id = %s", COLUMNS, pkid, MEM_JOIN,
				DatabaseUtils.sqlEscapeString(krid)), bkid, Krecord.KR_LOC_NORMAL);
		return kr == null ? new Krecord() : kr;
	}

	public Krecord getKrecordById(int pkid, String bkid, int localId)
	{
		Krecord kr = Database.instance().krecordsDb(pkid) == null ? null : one(String.format(
				"SELECT %s FROM krDb_%d.krecords AS Krecord%s WHERE Krecord.id = %d", COLUMNS, pkid, MEM_JOIN, localId),
				bkid, Krecord.KR_LOC_NORMAL);
		return kr == null ? new Krecord() : kr;
	}

	public Krecord krecordByCacheId(String bkid, int id)
	{
		Krecord kr = one(String.format("SELECT %s FROM krecord_cache AS Krecord%s WHERE Krecord.id = %d", COLUMNS, MEM_JOIN, id),
				bkid, Krecord.KR_LOC_CACHE);
		return kr == null ? new Krecord() : kr;
	}

	public Krecord getKrecordFromCache(String bkid, String krid)
	{
		return one(String.format("SELECT %s FROM krecord_cache AS Krecord%s WHERE Krecord._id = %s", COLUMNS, MEM_JOIN,
				DatabaseUtils.sqlEscapeString(krid)), bkid, Krecord.KR_LOC_CACHE);
	}

	/**
	 * The record with the user's memory of it.
	 */
	public Krecord memsByKrecord(Krecord krecord)
	{
		// The input record is left unchanged. The clone gets a new MemItem, so if no memory row
		// matches its refid it carries that MemItem's defaults.
		Krecord kr = krecord.clone();
		kr.mem = new MemItem();
		Cursor c = mDb.rawQuery("SELECT id, krid, level, df, ts FROM userDb.mems WHERE krid = ?", new String[] { kr.refid });
		if (c.moveToFirst())
		{
			kr.mem.id = c.getInt(0);
			kr.mem.krid = c.getString(1);
			kr.mem.level = c.getInt(2);
			kr.mem.difficulty = c.getInt(3);
			kr.mem.ts = c.getLong(4);
		}
		c.close();
		return kr;
	}

	// The cache of records downloaded one by one

	public Set<String> krecordExistInCache(List<String> krids)
	{
		Set<String> found = new HashSet<String>();
		// One count query is run per id, and the set holds only the ids that are present.
		for (String krid : krids)
			if (getIntBySql("SELECT count(*) FROM krecord_cache WHERE _id = " + DatabaseUtils.sqlEscapeString(krid)) > 0)
				found.add(krid);
		return found;
	}

	/**
	 * Stores the records of a linkData reply: a header line of field names, then one line per
	 * record with URL-encoded fields. The stored ids go to outKrids; returns their count.
	 */
	public int updateCache(String replyBody, List<String> outKrids)
	{
		// For the reply "_id,q\nk1,a\nk2,b" the names are [_id, q] and two rows are stored. With
		// fewer than two lines it returns 0, and without an _id column it returns -1.
		String[] lines = replyBody.trim().split("\n");
		if (lines.length < 2)
			return 0;
		String[] names = lines[0].trim().split(",");
		int idIndex = java.util.Arrays.asList(names).indexOf("_id");
		if (idIndex < 0)
			return -1;
		mDb.beginTransaction();
		try
		{
			for (int i = 1; i < lines.length; i++)
			{
				// The limit of -1 keeps trailing empty fields, so values stay aligned with names.
				String[] values = lines[i].split(",", -1);
				String krid = decodeString(values[idIndex]);
				// Only the key is decoded here, for the WHERE clause. The raw values are passed to
				// updateRow, and a negative result leaves that row out of outKrids.
				if (updateRow("krecord_cache", names, values, "_id = " + DatabaseUtils.sqlEscapeString(krid), null) >= 0)
					outKrids.add(krid);
			}
			// All rows commit together. An exception skips this call, so endTransaction rolls the
			// whole batch back.
			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
		// The returned size also counts any entries outKrids held before the call.
		return outKrids.size();
	}

	/**
	 * Whether the dictionary has a record of this ref id.
	 */
	public boolean inDict(String refid)
	{
		int pkid = Database.instance().Books().getDictPkid();
		// A dictionary record matches on either its ref_id or its own _id.
		return Database.instance().krecordsDb(pkid) != null && getIntBySql(String.format(
				"SELECT count(*) FROM krDb_%d.krecords WHERE ref_id = %s OR _id = %s", pkid,
				DatabaseUtils.sqlEscapeString(refid), DatabaseUtils.sqlEscapeString(refid))) > 0;
	}

	public boolean hasDecorationField(int pkid)
	{
		Cursor c = mDb.rawQuery(String.format("pragma krDb_%d.table_info(krecords)", pkid), null);
		boolean has = false;
		while (c.moveToNext())
			has |= "decoration".equals(c.getString(1));
		c.close();
		return has;
	}

	// A book's records

	public List<Krecord> getKrecords(Book book, int offset, int limit)
	{
		return bookRecords(book, "", BY_ORD, offset, limit, false);
	}

	public List<String> getWordList(Book book, int offset, int limit, boolean lowerCase)
	{
		List<String> words = new ArrayList<String>();
		for (Krecord kr : getKrecords(book, offset, limit))
			words.add(lowerCase ? kr.question.toLowerCase() : kr.question);
		return words;
	}

	public Set<String> getQuestions(Book book, int offset, int limit)
	{
		// Questions are lowercased first, so entries that differ only in case collapse into one.
		return new HashSet<String>(getWordList(book, offset, limit, true));
	}

	public BookKrecords getBookKrecords(Book book, int offset, int limit, int studyOrder, boolean noDecoration)
	{
		return bookIds(book, noDecoration(noDecoration), BY_ORD, offset, limit, studyOrder);
	}

	public BookKrecords getBookKrecordFromCache(String bkid, int offset, int limit, int studyOrder, boolean noDecoration)
	{
		// The Book carries only the bkid, and Source builds the query from it. Its other fields
		// keep their defaults.
		Book book = new Book();
		book.bkid = bkid;
		return bookIds(book, noDecoration(noDecoration), BY_ORD, offset, limit, studyOrder);
	}

	public BookKrecords getReviewBookKrecords(Book book, int offset, int limit, String cond, int studyOrder, boolean noDecoration)
	{
		// The due filter always applies, and the caller's condition can only narrow it further.
		return bookIds(book, " AND " + levelConditions(1) + and(cond) + noDecoration(noDecoration),
				getStudySqlOrderOfReview(studyOrder), offset, limit, studyOrder);
	}

	public int getReviewBookKrecordsCount(Book book, String cond, boolean noDecoration)
	{
		return bookCount(book, " AND " + levelConditions(1) + and(cond) + noDecoration(noDecoration));
	}

	public BookKrecords getUnLearnedBookKrecords(Book book, int studyOrder, boolean noDecoration)
	{
		return getUnLearnedBookKrecords(book, studyOrder, "", noDecoration);
	}

	/**
	 * A non-empty condition takes the place of the not-learned filter.
	 */
	public BookKrecords getUnLearnedBookKrecords(Book book, int studyOrder, String cond, boolean noDecoration)
	{
		// For example, cond "Mem.level > 3" gives " AND (Mem.level > 3)" in place of "Mem.level IS
		// NULL". Offset 0 and limit 0 return every match.
		String where = cond != null && cond.length() > 0 ? and(cond) : " AND " + levelConditions(0);
		return bookIds(book, where + noDecoration(noDecoration), BY_ORD, 0, 0, studyOrder);
	}

	public BookKrecords getKrecordIdsByLevelKbase(Book book, Kbase kbase, Kbase.RANK_SCOPE scope)
	{
		Pair<Integer, Integer> range = Database.instance().Kbases().levelRange(kbase, scope);
		// Both bounds are inclusive. Records with no memory row drop out because their NULL level
		// fails both comparisons.
		return bookIds(book, String.format(" AND Mem.level >= %d AND Mem.level <= %d", range.first, range.second),
				BY_ORD, 0, 0, 0);
	}

	public BookKrecords getKrecordIdsOfReviewFromBook(Book book, boolean noDecoration)
	{
		return bookIds(book, " AND " + levelConditions(1) + noDecoration(noDecoration), getStudySqlOrderOfReview(0), 0, 0, 0);
	}

	public int krecordsCountOfReview(Book book)
	{
		return bookCount(book, " AND " + levelConditions(1));
	}

	public int krecordsCountOfUnLearned(Book book)
	{
		return bookCount(book, " AND " + levelConditions(0));
	}

	public List<Krecord> getKrecordsOfUnLearned(Book book, int offset, int limit, int order, boolean noDecoration)
	{
		return bookRecords(book, " AND " + levelConditions(0) + noDecoration(noDecoration), BY_ORD, offset, limit, true);
	}

	public List<Krecord> getKrecordsOfReviewFromBook(Book book, int offset, int limit, int order)
	{
		return getKrecordsOfReview(book, offset, limit, order, "");
	}

	public List<Krecord> getKrecordsOfReview(Book book, int offset, int limit, int order, String cond)
	{
		return bookRecords(book, " AND " + levelConditions(1) + and(cond), getStudySqlOrderOfReview(order), offset, limit, true);
	}

	public List<Krecord> getKrecordsForLearn(Book book, int offset, int limit, int order)
	{
		return bookRecords(book, "", BY_ORD, offset, limit, true);
	}

	/**
	 * Up to count records next to the one with local id whichId, in the book's order.
	 */
	public List<Krecord> getKrecordsOfSiblings(Book book, String bkid, int count, int whichId, boolean forward, boolean noDecoration)
	{
		if (book == null)
			return new ArrayList<Krecord>();
		Source source = new Source(book);
		// Siblings are taken relative to the ord of the record whichId, with ties on ord broken by
		// id, the same as BY_ORD.
		int ord = getIntBySql(String.format("SELECT ord FROM %s AND Krecord.id = %d", source.from, whichId));
		String where = String.format(forward ? " AND (Krecord.ord > %d OR (Krecord.ord = %d AND Krecord.id > %d))"
				: " AND (Krecord.ord < %d OR (Krecord.ord = %d AND Krecord.id < %d))", ord, ord, whichId);
		List<Krecord> krecords = bookRecords(book, where + noDecoration(noDecoration),
				forward ? BY_ORD : " ORDER BY Krecord.ord DESC, Krecord.id DESC", 0, count, true);
		if (!forward)
			java.util.Collections.reverse(krecords);
		return krecords;
	}

	public List<Krecord> getKrecordsOfRandedOrder(Book book, int count, boolean noDecoration)
	{
		// A count of 0 or less returns every matching record in random order.
		return bookRecords(book, noDecoration(noDecoration), " ORDER BY RANDOM()", 0, count, true);
	}

	/**
	 * Records by the local ids of a list, in the list's order.
	 */
	public List<Krecord> getKrecordsByIds(BookKrecords info, int offset, int limit, boolean withMems, int studyOrder)
	{
		List<Krecord> result = new ArrayList<Krecord>();
		// With ids [7, 3, 9, 4], offset 1 and limit 2, end is 3, the query is IN (3,9) and the
		// result is [3, 9]. Ids that no row matches are left out.
		int end = limit > 0 ? Math.min(offset + limit, info.ids.size()) : info.ids.size();
		if (offset >= end)
			return result;
		StringBuilder in = new StringBuilder();
		for (int id : info.ids.subList(offset, end))
			in.append(in.length() > 0 ? "," : "").append(id);
		// The pack table is used only when the pack's database is open, otherwise the cache table.
		String from = info.pkid > 0 && Database.instance().krecordsDb(info.pkid) != null
				? String.format("krDb_%d.krecords", info.pkid) : "krecord_cache";
		Book book = Database.instance().Books().bookById(info.bkid);
		Map<Integer, Krecord> byId = new HashMap<Integer, Krecord>();
		for (Krecord kr : query(String.format("SELECT %s FROM %s AS Krecord%s WHERE Krecord.id IN (%s)", COLUMNS, from, MEM_JOIN, in),
				info.bkid, book == null ? 0 : book.kbiid, info.pkid > 0 ? Krecord.KR_LOC_NORMAL : Krecord.KR_LOC_CACHE, withMems))
			byId.put(kr.id, kr);
		for (int id : info.ids.subList(offset, end))
			if (byId.containsKey(id))
				result.add(byId.get(id));
		return result;
	}

	/**
	 * The record of a list entry from its pack, the cache or the dictionary; an entry that is not
	 * here gives a placeholder (id 0) with the entry's location and ids.
	 */
	private Krecord byInfo(String bkid, String krid, String refid, int location, boolean withMems)
	{
		Krecord kr = null;
		// USEREF entries are read from the pack just like NORMAL entries. The book's kbiid
		// replaces the record's kbiid only when the book is known.
		if (location == Krecord.KR_LOC_NORMAL || location == Krecord.KR_LOC_USEREF)
		{
			Book book = Database.instance().Books().bookById(bkid);
			int pkid = Database.instance().Packs().validPkid(book);
			kr = getKrecord(pkid, bkid, krid);
			if (book != null)
				kr.kbiid = book.kbiid;
		}
		else if (location == Krecord.KR_LOC_CACHE)
			kr = getKrecordFromCache(bkid, krid);
		// Both checks are needed, because getKrecord returns an empty record while
		// getKrecordFromCache returns null. A NORMAL entry that is not found is marked
		// NEED_DOWNLOAD, and any other location is kept.
		if (kr == null || kr.id == 0)
		{
			kr = new Krecord();
			kr.bkid = bkid;
			kr.krid = krid;
			kr.refid = refid;
			kr.location = location == Krecord.KR_LOC_NORMAL ? Krecord.KR_LOC_NEED_DOWNLOAD : location;
		}
		else
			kr.location = location;
		// Without memories, the MemItem is replaced with a new one, which drops the memory data
		// the join filled in.
		if (!withMems)
			kr.mem = new MemItem();
		return kr;
	}

	public List<Krecord> getKrecordsByIds(KbaseKrecords info, int offset, int limit, boolean withMems)
	{
		List<Krecord> result = new ArrayList<Krecord>();
		int end = limit > 0 ? Math.min(offset + limit, info.ids.size()) : info.ids.size();
		// Each entry costs its own lookup. An offset at or past the end gives an empty list.
		for (int i = offset; i < end; i++)
		{
			KbaseKrecords.Info item = info.ids.get(i);
			result.add(byInfo(item.bkid, item.krid, item.refid, item.location, withMems));
		}
		return result;
	}

	public List<Krecord> getKrecordsByIds(NotebookKrecords info, int offset, int limit, boolean withMems)
	{
		List<Krecord> result = new ArrayList<Krecord>();
		int end = limit > 0 ? Math.min(offset + limit, info.ids.size()) : info.ids.size();
		for (int i = offset; i < end; i++)
		{
			NotebookKrecords.Info item = info.ids.get(i);
			Krecord kr = byInfo(item.bkid, item.krid, item.refid, item.location, withMems);
			// The notebook flag and the time the entry was added are copied onto the record,
			// whether it was found or is a placeholder.
			kr.isNotebook = true;
			kr.addNotebookTs = item.addtime;
			result.add(kr);
		}
		return result;
	}

	public List<Pair<Integer, String>> getQuestionByIds(BookKrecords info, int kbiid)
	{
		List<Pair<Integer, String>> questions = new ArrayList<Pair<Integer, String>>();
		// A limit of 0 fetches every id in the list, without memories.
		for (Krecord kr : getKrecordsByIds(info, 0, 0, false, info.order))
			questions.add(Pair.create(kr.id, kr.question));
		return questions;
	}

	// The records of kbases, through the user's memory of them

	private static String kbaseIn(List<Integer> kbiids)
	{
		// For [3, 5] this gives "Mem.kbiid IN (3,5)".
		StringBuilder in = new StringBuilder();
		for (int kbiid : kbiids)
			in.append(in.length() > 0 ? "," : "").append(kbiid);
		return "Mem.kbiid IN (" + in + ")";
	}

	/**
	 * The location of a record the user has studied: its pack, the cache, or to download.
	 */
	private int location(String bkid, String krid)
	{
		Book book = Database.instance().Books().bookById(bkid);
		// A record whose book's pack exists counts as in the pack. Otherwise the krid is looked
		// for in the cache, and failing that the record must be downloaded.
		if (book != null && Database.instance().Packs().isPackExist(Database.instance().Packs().validPkid(book)))
			return Krecord.KR_LOC_NORMAL;
		if (getIntBySql("SELECT count(*) FROM krecord_cache WHERE _id = " + DatabaseUtils.sqlEscapeString(krid)) > 0)
			return Krecord.KR_LOC_CACHE;
		return Krecord.KR_LOC_NEED_DOWNLOAD;
	}

	private KbaseKrecords kbaseIds(String where, String order, int offset, int limit, boolean reqCloud)
	{
		KbaseKrecords ids = new KbaseKrecords();
		Cursor c = mDb.rawQuery("SELECT Mem.bkid1, Mem.krid1, Mem.krid FROM userDb.mems AS Mem WHERE " + where + order
				+ limit(offset, limit), null);
		while (c.moveToNext())
		{
			String bkid = c.getString(0);
			// krid1 is used when it is non-empty, otherwise Mem.krid. Mem.krid is always the ref
			// id.
			String krid = c.getString(1) == null || c.getString(1).length() == 0 ? c.getString(2) : c.getString(1);
			int location = location(bkid, krid);
			// Entries that need downloading are dropped after LIMIT has been applied, so a page
			// can hold fewer rows than the limit when reqCloud is false. With reqCloud true they
			// are kept and counted.
			if (location == Krecord.KR_LOC_NEED_DOWNLOAD)
			{
				if (!reqCloud)
					continue;
				ids.needDownloadNum++;
			}
			ids.add(bkid, krid, c.getString(2), location);
		}
		c.close();
		return ids;
	}

	public KbaseKrecords getReviewKbaseKrecords(ArrayList<Integer> kbiids, boolean reqCloud, String cond, int studyOrder)
	{
		// No offset or limit is applied here. The whole list is built, and getKrecordsByIds pages
		// it later.
		return kbaseIds(kbaseIn(kbiids) + " AND " + levelConditions(1) + and(cond), getStudySqlOrderOfReview(studyOrder), 0, 0, reqCloud);
	}

	public int getKbaseKrecordsCount(int kbiid, String cond)
	{
		return getKbaseKrecordsCount(singleton(kbiid), cond);
	}

	public int getKbaseKrecordsCount(ArrayList<Integer> kbiids, String cond)
	{
		// This counts memory rows whatever their location, so it can exceed the size of a list
		// fetched with reqCloud false.
		return getIntBySql("SELECT count(*) FROM userDb.mems AS Mem WHERE " + kbaseIn(kbiids) + and(cond));
	}

	public KbaseKrecords getKbaseKrecords(int kbiid, int offset, int limit, String cond, boolean reqCloud, Boolean orderByTs)
	{
		return getKbaseKrecords(singleton(kbiid), offset, limit, cond, reqCloud, orderByTs);
	}

	public KbaseKrecords getKbaseKrecords(ArrayList<Integer> kbiids, int offset, int limit, String cond, boolean reqCloud, Boolean orderByTs)
	{
		// With orderByTs the newest memory comes first, otherwise rows follow memory row id order.
		return kbaseIds(kbaseIn(kbiids) + and(cond), orderByTs ? " ORDER BY Mem.ts DESC" : " ORDER BY Mem.id", offset, limit, reqCloud);
	}

	private static ArrayList<Integer> singleton(int kbiid)
	{
		ArrayList<Integer> kbiids = new ArrayList<Integer>();
		kbiids.add(kbiid);
		return kbiids;
	}

	public List<Krecord> getKrecordsOfReview(int kbiid, int offset, int limit, int order, boolean reqCloud, String cond)
	{
		return getKrecordsOfReview(singleton(kbiid), offset, limit, order, reqCloud, cond);
	}

	public List<Krecord> getKrecordsOfReview(ArrayList<Integer> kbiids, int offset, int limit, int order, boolean reqCloud, String cond)
	{
		return getKrecordsByIds(getReviewKbaseKrecords(kbiids, reqCloud, cond, order), offset, limit, true);
	}

	/**
	 * A random record the user has learned in the kbase; with none, an empty one (offline).
	 */
	public Krecord getRandomLearnedKrecord(int kbiid, String dictBkid)
	{
		// Any level above 0 counts, whether or not the record is due. reqCloud is true, so a
		// record that must be downloaded can be picked.
		KbaseKrecords ids = kbaseIds(kbaseIn(singleton(kbiid)) + " AND Mem.level > 0", " ORDER BY RANDOM()", 0, 1, true);
		Krecord kr = new Krecord();
		kr.location = Krecord.KR_LOC_OFFLINE;
		if (ids.ids.size() > 0)
		{
			KbaseKrecords.Info info = ids.ids.get(0);
			// A memory row with an empty bkid1 is treated as belonging to the dictionary book.
			kr.bkid = info.bkid == null || info.bkid.length() == 0 ? dictBkid : info.bkid;
			kr.krid = info.krid;
			kr.refid = info.refid;
			kr.location = info.location;
		}
		return kr;
	}

	/**
	 * The books of a kbase's vocabulary evaluation, in order of difficulty (its estvocabbooks
	 * row's comma-separated bkids).
	 */
	public Vector<String> getEstvocabBkidsByKBiid(int kbiid)
	{
		Vector<String> bkids = new Vector<String>();
		String list = getStringBySql("SELECT bkids FROM estvocabbooks WHERE kbiid = " + kbiid);
		// A missing row gives an empty vector.
		for (String bkid : (list == null ? "" : list).split(","))
			if (bkid.trim().length() > 0)
				bkids.add(bkid.trim());
		return bkids;
	}

	/**
	 * Up to count random records to offer as wrong choices: from the book, then the dictionary,
	 * leaving out the ref ids given.
	 */
	public List<Krecord> prepareChoiceItems(String bkid, int kbiid, String dictBkid, List<String> ignoreRefIds, int count)
	{
		List<Krecord> items = new ArrayList<Krecord>();
		// Copying into a set leaves the caller's list unchanged. Each add both records a record's
		// ref id and rejects ref ids already ignored or chosen.
		Set<String> ignore = new HashSet<String>(ignoreRefIds);
		for (String source : new String[] { bkid, dictBkid })
		{
			Book book = Database.instance().Books().bookById(source);
			if (book == null || items.size() >= count)
				continue;
			// Each source offers up to twice count random records that have an answer. For count
			// 3, if the book supplies 2 distinct ones, the dictionary fills the last place.
			for (Krecord kr : bookRecords(book, " AND ifnull(Krecord.answer, '') != ''", " ORDER BY RANDOM()", 0, count * 2, false))
				if (items.size() < count && ignore.add(kr.refid))
					items.add(kr);
		}
		return items;
	}

	// Voices: the segments of a kbase's voice blob, in its voice database's table voices

	public boolean hasAudioInfo(String key, int voiceKbiid)
	{
		// A throwaway AudioFileInfo is used, and the key is looked up as a single entry.
		return getAudioInfo(key, voiceKbiid, false, new AudioFileInfo());
	}

	/**
	 * Adds the (position, length) segments of key to out: one for a word, or, for a multi-sound
	 * record, one per word of key. False if a segment is missing.
	 */
	public boolean getAudioInfo(String key, int voiceKbiid, boolean multi, AudioFileInfo out)
	{
		SQLiteDatabase db = Database.instance().kbaseVoiceDb(voiceKbiid);
		if (db == null)
			return false;
		// In multi mode the key is split on runs of characters other than letters, digits and
		// apostrophes, so "don't stop!" gives ["don't", "stop"].
		String[] keys = multi ? key.trim().split("[^\\p{L}\\p{N}']+") : new String[] { key };
		// found starts true only when there is at least one word, so an empty word list returns
		// false.
		boolean found = keys.length > 0;
		for (String word : keys)
		{
			// The match ignores case, and only the first matching row is used.
			Cursor c = db.rawQuery("SELECT pos, len FROM voices WHERE key = ? COLLATE NOCASE", new String[] { word });
			if (c.moveToFirst())
			{
				out.positions.add(c.getInt(0));
				out.lens.add(c.getInt(1));
			}
			else
				found = false;
			c.close();
		}
		return found;
	}
}
