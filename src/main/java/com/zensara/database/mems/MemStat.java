package com.zensara.database.mems;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.database.kbase.Kbase;
import com.zensara.util.device.ErUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Study statistics: the new records, reviews and seconds of study of a user (kbiid 0) and of
 * each of its kbases, per period of a category: 0 = all time, 1 = hour, 2 = day, 3 = week,
 * 4 = month (UTC).
 */
public class MemStat extends DataTable
{
	/**
	 * Categories run from 0 to CATEGORIES - 1, and saveMemstats adds to each of them.
	 */
	public static final int CATEGORIES = 5;

	public MemStat(SQLiteDatabase db)
	{
		super(db, "userDb.memstats");
	}

	/**
	 * The start of the period of a category that holds ts.
	 */
	public static long period(int cat, long ts)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// ts is in seconds, and Calendar takes milliseconds.
		c.setTimeInMillis(ts * 1000);
		switch (cat)
		{
		case 0:
			// All time has the single period 0, so any ts gives the same row.
			return 0;
		case 1:
			// For example, ts 7300 gives 7200, the start of that hour.
			return ts - ts % 3600;
		case 2:
			// For example, ts 90000 gives 86400, the midnight that starts that day.
			return ts - ts % 86400;
		case 3:
			c.setFirstDayOfWeek(Calendar.MONDAY);
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			// Moves the date to this week's Monday with the same time of day, then takes that time
			// off to get the Monday's midnight.
			return c.getTimeInMillis() / 1000 - ts % 86400;
		default:
			c.set(Calendar.DAY_OF_MONTH, 1);
			// Handles cat 4 and any other value: day 1 of the month, at midnight, found the same
			// way as for the week.
			return c.getTimeInMillis() / 1000 - ts % 86400;
		}
	}

	private String where(String uid, int kbiid, int cat, long ts)
	{
		return String.format("uid = %s and kbiid = %d and cat = %d and period = %d",
				DatabaseUtils.sqlEscapeString(uid), kbiid, cat, period(cat, ts));
	}

	/**
	 * Adds one studied record to every period of the user and of its kbase.
	 */
	public void saveMemstats(int userId, MemorizeItem item, Kbase kbase, boolean save)
	{
		if (!save)
			return;
		String uid = id2MongoId(userId, "users");
		// A record whose last level was 0 counts as new, and any other as a review.
		int isNew = item.last_level == 0 ? 1 : 0;
		// Each study counts twice: under the user (kbiid 0) and under the kbase, or under
		// item.kbiid when kbase is null.
		for (int kbiid : new int[] { 0, kbase == null ? item.kbiid : kbase.id })
			for (int cat = 0; cat < CATEGORIES; cat++)
			{
				String where = where(uid, kbiid, cat, item.ts);
				// The row must exist before the update below can add to it.
				if (getIntBySql("select count(*) from userDb.memstats where " + where) == 0)
					insert(uid, kbiid, cat, item.ts);
				// sync = 0 marks the row for dataForSync. A negative elapsed time adds no seconds.
				mDb.execSQL(String.format("update userDb.memstats set new_count = new_count + %d, review_count = review_count + %d, "
						+ "time = time + %d, sync = 0 where %s", isNew, 1 - isNew, Math.max(item.elapsed_time, 0), where));
			}
	}

	private void insert(String uid, int kbiid, int cat, long ts)
	{
		mDb.execSQL("insert into userDb.memstats(id, uid, kbiid, cat, period) values(?, ?, ?, ?, ?)",
				new Object[] { lastId(), uid, kbiid, cat, period(cat, ts) });
	}

	/**
	 * Marks the kbase as studied today.
	 */
	public void learn(int userId, Integer kbiid)
	{
		String uid = id2MongoId(userId, "users");
		long now = ErUtil.adjustedNowUtc();
		// Only the day row is made, and nothing is added to it, which is enough for kbaseIds to
		// list the kbase.
		if (getIntBySql("select count(*) from userDb.memstats where " + where(uid, kbiid, 2, now)) == 0)
			insert(uid, kbiid, 2, now);
	}

	/**
	 * The kbases the user studied today.
	 */
	public List<Integer> kbaseIds(int userId)
	{
		List<Integer> ids = new ArrayList<Integer>();
		// kbiid > 0 leaves out the user's own rows.
		Cursor c = mDb.rawQuery("select distinct kbiid from userDb.memstats where uid = ? and kbiid > 0 and cat = 2 and period = ?",
				new String[] { id2MongoId(userId, "users"), String.valueOf(period(2, ErUtil.adjustedNowUtc())) });
		while (c.moveToNext())
			ids.add(c.getInt(0));
		c.close();
		return ids;
	}

	public MemStatItem periodKbaseStudyAttributes(String userMongoId, int cat, long nowUtc, int kbaseId)
	{
		MemStatItem item = new MemStatItem();
		Cursor c = mDb.rawQuery("select new_count, time from userDb.memstats where " + where(userMongoId, kbaseId, cat, nowUtc), null);
		if (c.moveToFirst())
		{
			item.new_count = c.getInt(0);
			item.time = c.getInt(1);
		}
		c.close();
		return item;
	}

	/**
	 * The seconds the user studied in the period of cat that holds ts.
	 */
	public int userPeriodStudyTime(int userId, int cat, long ts)
	{
		return getIntBySql("select time from userDb.memstats where " + where(id2MongoId(userId, "users"), 0, cat, ts));
	}

	public int totalStudyTime(int userId)
	{
		// Category 0 has the single period 0 whatever ts is.
		return userPeriodStudyTime(userId, 0, 0);
	}

	public int score(int userId)
	{
		return totalStudyTime(userId);
	}

	/**
	 * Fills one value a day for the last days (new records, reviews, and no tests or app use)
	 * and returns the first day's start.
	 */
	public long getStudyInfoByTime(int kbaseId, int days, int cType, List<Double> learn, List<Double> rem,
			List<Double> test, List<Double> app)
	{
		long today = period(2, ErUtil.adjustedNowUtc());
		// For example, days 7 starts six days before today, so today gives the last of seven
		// values.
		long begin = today - (days - 1) * 86400L;
		for (long day = begin; day <= today; day += 86400)
		{
			Cursor c = mDb.rawQuery(String.format("select sum(new_count), sum(review_count) from userDb.memstats "
					+ "where kbiid = %d and cat = 2 and period = %d", kbaseId, day), null);
			// An aggregate query always yields one row, even for a day without rows.
			c.moveToFirst();
			learn.add((double) c.getInt(0));
			rem.add((double) c.getInt(1));
			test.add(0.0);
			app.add(0.0);
			c.close();
		}
		return begin;
	}

	public String dataForSync(int userId, int cat, boolean kbase)
	{
		return dataForSync(String.format("select uid, kbiid, cat, period, new_count, review_count, time from userDb.memstats "
				+ "where uid = %s and cat = %d and kbiid %s 0 and sync != 1",
				DatabaseUtils.sqlEscapeString(id2MongoId(userId, "users")), cat, kbase ? ">" : "="));
	}

	/**
	 * Stores the server's rows of a category (CSV lines under fieldNames) as synced.
	 */
	public void update(int cat, String[] fieldNames, String csvData, boolean kbase)
	{
		List<String> names = java.util.Arrays.asList(fieldNames);
		java.util.Map<String, String> synced = new java.util.HashMap<String, String>();
		synced.put("sync", "1");
		synced.put("cat", String.valueOf(cat));
		// Blank lines are skipped.
		for (String line : csvData.split("\n"))
		{
			if (line.trim().length() == 0)
				continue;
			// The limit of -1 keeps trailing empty fields, so the values stay aligned with
			// fieldNames.
			String[] values = line.split(",", -1);
			String uid = decodeString(values[names.indexOf("uid")]);
			// For the user's own rows kbiid is always 0, whatever the line holds.
			int kbiid = kbase ? Integer.parseInt(values[names.indexOf("kbiid")]) : 0;
			long period = Long.parseLong(values[names.indexOf("period")]);
			// synced gives the row sync 1 and the category, so dataForSync does not pick it up
			// again.
			updateRow(mTableName, fieldNames, values, String.format("uid = %s and kbiid = %d and cat = %d and period = %d",
					DatabaseUtils.sqlEscapeString(uid), kbiid, cat, period), synced);
		}
	}
}
