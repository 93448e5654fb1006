/*
 * Stores and queries one row per memorized record in the mems table of the attached userDb schema,
 * keyed by krid, with a kbase id, level, difficulty (df), timestamp and next review time (nrt),
 * plus a sync flag. Local study results enter through save, which decides whether a result
 * replaces the stored row, derives df and nrt, and raises the level of related sub-records. Server
 * data enters through update, which merges rows by _id, and importData, which replaces the table.
 * Book-level counts join mems with the pack tables attached as krDb_<pkid>, and reminderTask
 * combines due reviews with schedule goals.
 */
package com.zensara.database.mems;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;
import com.zensara.database.books.Book;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.kbase.Kbases;
import com.zensara.database.schedule.Schedule;
import com.zensara.database.schedule.Schedules;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Cache;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

@SuppressLint("UseSparseArrays")
public class Mems extends DataTable implements UpdateTable {
	static int ACHIEVED_LEVEL = 10;	// level 10 achieved.

	/**
	 * The table name carries its userDb schema prefix, and every query that formats mTableName
	 * uses it.
	 */
	public Mems(SQLiteDatabase db) {
		super(db, "userDb.mems");
	}
	
	/**
	 * Clears mems and three related userDb tables (book count cache, krecord count cache, exams),
	 * then stamps the modification time so readers of getLastModifiedTime see the change.
	 */
	public void removeAllForTest() {
		String sqlStr = String.format("delete from %s", mTableName);
		mDb.execSQL(sqlStr);
		sqlStr = String.format("delete from userDb.user_book_count_caches");
		mDb.execSQL(sqlStr);
		sqlStr = String.format("delete from userDb.user_krecord_count_caches");
		mDb.execSQL(sqlStr);
		sqlStr = String.format("delete from userDb.exams");
		mDb.execSQL(sqlStr);
		setLastModifiedTime();
	}
	
	/**
	 * Returns 0 until a write has stored the cached stamp.
	 */
	public long getLastModifiedTime() {
		return Cache.instance().getLong("mem_last_modified_ts", 0);
	}
	
	private void setLastModifiedTime() {
		Cache.instance().putLong("mem_last_modified_ts", ErUtil.adjustedNowUtc());
	}

	/**
	 * Newest ts among the user's rows, narrowed to one kbase only when kbid is positive; returns 0
	 * when there is no row, and query errors are logged rather than thrown.
	 */
	public long lastModifiedTimeByUserId(int userId, int kbid, int asd) {
		String user_mongoId = id2MongoId(userId, "users");
		long lastModified = 0;
		String sqlStr;
		if (kbid > 0) {
			sqlStr = String.format("select ts from %s where uid = '%s' and kbiid = %d order by ts DESC limit 1", mTableName, user_mongoId, kbid);
		} else {
			sqlStr = String.format("select ts from %s where uid = '%s' order by ts DESC limit 1", mTableName, user_mongoId);
		}
		try {
			Cursor sqlResult = mDb.rawQuery(sqlStr, null);
			if (sqlResult.moveToFirst()) {
				lastModified = sqlResult.getLong(0);
			}
			sqlResult.close();
		} catch(Exception e) {
			Log.e("db", e.getMessage());
		}
		return lastModified;
	}
	
	/**
	 * Counts rows per non-zero level for the records of one book by joining on Krecord.ref_id =
	 * Mem.krid; with no book index (bkiid <= 0) it joins every record in the pack, and with no
	 * pack database it returns an empty map.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Integer> bookLevelCount(int userId, Book book) {
		Map<Integer, Integer> results = new HashMap<Integer, Integer>();
		int pkid = Database.instance().Packs().validPkid(book);
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if (db != null) {
			int bkiid = Database.instance().Books().getBkiid(db, book);
			String sqlStr= String.format("SELECT `Mem`.`level`, count(`Mem`.`level`) as count FROM %s AS `Mem`", mTableName);
			if (bkiid > 0) {
				sqlStr = sqlStr + String.format(" JOIN (select ref_id from krDb_%d.krecords where krecords.bkiid= %d) AS `Krecord` ON (`Krecord`.`ref_id` = `Mem`.`krid`)", pkid, bkiid);
			} else {
				sqlStr = sqlStr + String.format(" JOIN krDb_%d.krecords AS `Krecord` ON (`Krecord`.`ref_id` = `Mem`.`krid`)", pkid, bkiid);
			}
			// Level 0 is left out, so a missing key means zero rows at that level.
			sqlStr = sqlStr + " WHERE `Mem`.`level` != 0 GROUP BY `Mem`.`level` ORDER BY `Mem`.`level` DESC";
			Cursor sqlResult = db.rawQuery(sqlStr, null);
			if (sqlResult.moveToFirst()) {
				do {
					int level = sqlResult.getInt(0);
					int count = sqlResult.getInt(1);
					results.put(level, count);
				} while(sqlResult.moveToNext());
			}
			sqlResult.close();
		}
		return results;
	}
	
	/**
	 * Same level-to-count map keyed on the kbase column instead of a book join, excluding level 0;
	 * map order is not the query order.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Integer> kbaseLevelCount(int userId, int kbiid) {
		Map<Integer, Integer> results = new HashMap<Integer, Integer>();
		String sqlStr = String.format("SELECT `Mem`.`level`, count(`Mem`.`level`) as count FROM %s AS `Mem` WHERE `Mem`.`kbiid` = %d AND `Mem`.`level` != 0 GROUP BY `Mem`.`level`", mTableName, kbiid);
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			do {
				int level = sqlResult.getInt(0);
				int count = sqlResult.getInt(1);
				results.put(level, count);
			} while(sqlResult.moveToNext());
		}
		sqlResult.close();
		return results;
	}
	
	/**
	 * Counts rows with level above 0 (levels 0 and -1 excluded), across all kbases unless kbaseId
	 * is positive.
	 */
	public int studyCountByKbase(int userId, int kbaseId) {
		String sqlStr = String.format("select count(*) from %s where level > 0", mTableName);
		if (kbaseId > 0) {
			sqlStr = String.format("select count(*) from %s where level > 0 and kbiid=%d", mTableName, kbaseId);
		}
		int count = 0;
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			count = sqlResult.getInt(0);
		}
		sqlResult.close();
		return count;
	}
	
	/**
	 * A positive manualNrt wins outright. Otherwise a clean result (no failures) starts from
	 * item.ts: level 0 is due at ts, levels 1 to 14 add the kbase review interval, and any other
	 * level is pushed to 0x7fffffff with no jitter. A failed result starts from now and adds 2
	 * minutes when failed_schedule is -1, 2 hours below level 7, else 1 day, or nothing at level
	 * 0.
	 */
	public static long nextReviewTime(MemorizeItem item) {
		long ts;
		if (item.manualNrt > 0) {
			ts = item.manualNrt;
		} else {
			ts = item.ts;
			long ntr = 0;
			if (item.failed_count == 0) {
				if (item.level >= 0 && item.level < 15) {
					if (item.level == 0) {
						ntr = 0;
					} else {
						ntr = KbaseModel.instance().reviewScheme(item.kbiid, item.level);
					}
				} else {
					ts = 0x7fffffff;
				}
			} else {
				ts = ErUtil.adjustedNowUtc();
				if (item.level != 0) {
					if (item.failed_schedule == -1) {
						ntr = 2 * 60;
					} else if(item.level < 7) {
						ntr = 2*60*60;
					} else {
						ntr = 24*60*60;
					}
				} else {
					ntr = 0;
				}
			}
			// Jitter of up to a fifth of the interval is added on an even offset and subtracted on
			// an odd one: for ntr 7200, offset is 0 to 1439, so offset 100 gives base+7300 and
			// offset 101 gives base+7099. Random.nextInt rejects a zero bound, so this step needs
			// ntr of at least 5.
			ts += ntr;
			if (ntr > 0) {
				Random random = new Random();
				int offset = random.nextInt((int) (ntr/5));
				if (offset % 2 == 0) {
					ts += offset;
				} else {
					ts -= offset;
				}
			}
		}
		return ts;
	}
	
	/**
	 * Looks up the row for ltInfo.refId; when one exists it is updated in place or the call
	 * returns -1 without writing, otherwise a new row is inserted. After a write, the level is
	 * copied to sub-records when kbase is given and the modification time is stamped.
	 * updatedKbaseIds is an in-out list that gains each kbase id that received a new row.
	 */
	public int save(int user_id, MemorizeItem ltInfo, List<String> subKrecordIds, Kbase kbase, List<Integer> updatedKbaseIds) {
		int result = 0;
		String user_mongoId = id2MongoId(user_id, "users");
		String sqlStr = String.format("select id, df, ts, nrt, bkid1,level from %s where krid = '%s'", mTableName, ltInfo.refId);
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		long ts = ltInfo.ts;
		// The insert path stores this caller-supplied nrt unchanged; only the update path
		// recomputes it.
		long nrt = ltInfo.nrt;
		int id = 0, level = ltInfo.level;
		int df;
		boolean saved = true;
		
		boolean hasErrorMem = false;
		if (sqlResult.moveToFirst()) {
			int index = 0;
			id = sqlResult.getInt(index++);
			// When the caller's mem_id differs from the row found, the update targets the caller's
			// id instead, and the early-review rule below is switched off.
			if (ltInfo.mem_id > 0 && ltInfo.mem_id != id) {
				Log.e("test", "duplicate mem id");
				id = ltInfo.mem_id;
				hasErrorMem = true;
			}
			int oldDf = sqlResult.getInt(index++), oldTs = sqlResult.getInt(index++), oldNrt = sqlResult.getInt(index++);
			String oldBkid = sqlResult.getString(index++);
			int oldlevel = sqlResult.getInt(index++);
			// Hands the stored level back to the caller through last_level.
			if (ltInfo.last_level != oldlevel) {
				ltInfo.last_level = oldlevel;
			}
			//忘记的，一定要记录。
			boolean ignoreCondition = !hasErrorMem
					&&ltInfo.failed_count == 0 
					&& ltInfo.next_time != -1
					&& oldNrt > ts 
					&& oldlevel > 0;
			// A result older than the stored ts is always dropped. An early review (no failures,
			// stored nrt still after ts, stored level positive) is kept only when the stored df
			// exceeds the threshold. Example: oldTs 1000, oldNrt 5000, ts 2000, oldlevel 4: with
			// oldDf 2 the call returns -1; with oldDf 5 it saves, keeping level 4 and nrt 5000,
			// and df becomes adjustDf(5, 0) = 3.
			saved = ts >= oldTs && (!ignoreCondition || oldDf > DIFFICULTY_THRESHOLD_VALUE);
			if (!saved) {	// nothing newer to record, skip this.
				sqlResult.close();
				return -1;
			}
			if (ignoreCondition) { // still in review schedule since oldNrt > ts, dont change level 
				level = oldlevel;
				ltInfo.level = oldlevel;
			}
			
			// next_time -1 keeps the stored difficulty; any other value adjusts it by this
			// result's failures.
			df = ltInfo.next_time == -1 ? oldDf : adjustDf(oldDf, ltInfo.failed_count);
			nrt = ignoreCondition ? oldNrt : nextReviewTime(ltInfo);
			// sync=0 marks the row as a local change, so dataForSync (sync != 1) will pick it up.
			sqlStr = String.format("ts =%d, level= %d, df = %d, nrt = %d, sync=0",
									ts, level, df, nrt);
			// krid1 and bkid1 are rewritten unless the book is a dictionary and the stored bkid1
			// is already 24 characters long, in which case that link is kept.
			if (!Database.instance().Books().isDict(ltInfo.bkid) || oldBkid.length()!=24) {
				sqlStr += String.format(",krid1 = '%s', bkid1 = '%s'", ltInfo.krid, ltInfo.bkid);
			}
			if (ltInfo.failed_count > 0) {
				// Failure counters accumulate in SQL rather than being overwritten.
				sqlStr += String.format(", failed=failed+%d, offset_failed=offset_failed+%d", ltInfo.failed_count, ltInfo.failed_count);
			}
			sqlStr = String.format("update %s set %s where id = %d", mTableName, sqlStr, id);
		} else {
			id = lastId(mTableName);
			// New rows start from difficulty 0, kept at 0 for level -1; for example, 4 failures
			// give 0 + (4/3 + 1) = 2.
			df = ltInfo.level == -1 ? 0 : adjustDf(0, ltInfo.failed_count);
			String columnStr = "id, _id, ts, uid, krid, kbiid, level, bkid, df, memo, krid1, bkid1, nrt, failed, offset_failed, sync";
			String selectStr = String.format("%d, '%s', '%s', '%s', '%s', %d, %d, '%s',  %d, '', '%s', '%s', %d, %d, %d, 0",
											id, newMongoId(), ts, user_mongoId, 
											ltInfo.refId, ltInfo.kbiid, ltInfo.level, ltInfo.bkid, df,
											ltInfo.krid, ltInfo.bkid, nrt, ltInfo.failed_count, ltInfo.failed_count);
			sqlStr = String.format("insert into %s (%s) values(%s)", mTableName, columnStr, selectStr);
			// Only the insert path reports a kbase as updated; updating an existing row never adds
			// to the list.
			if (!updatedKbaseIds.contains(ltInfo.kbiid)) {
				updatedKbaseIds.add(ltInfo.kbiid);
			}
		}
		sqlResult.close();
		if (sqlStr.length() > 0) {
			mDb.execSQL(sqlStr);
			if (kbase != null) {
				// Sub-records get the level actually written, which is the stored level again
				// after an early review.
				updateMemOfSubKrecord(subKrecordIds, kbase, level, ltInfo.ts, updatedKbaseIds);
			}
		}
		
		setLastModifiedTime();
		
		// A successful write always returns 0.
		return result;
	}
	
	/**
	 * Plain interval from the kbase review scheme, with no jitter and no failure handling, unlike
	 * nextReviewTime.
	 */
	private long subKrecordNextReviewTime(int kbaseId, int level, long ts) {
		return ts + KbaseModel.instance().reviewScheme(kbaseId, level);
	}
	
	/**
	 * Skipped for level -1 or an empty list. An existing sub-record row is only ever raised: at
	 * level 5, a row at 3 becomes 5 with nrt ts plus the level-5 interval, while a row at 6 or at
	 * -1 is left alone. Missing rows are inserted with df 0, the kbase dictBkid as bkid and bkid1,
	 * and the kbase id added to updatedKbaseIds. The uid comes from the Pref user, not from the
	 * user passed to save.
	 */
	private void updateMemOfSubKrecord(List<String> subKrecordIds, Kbase kbase, int level, long ts, List<Integer> updatedKbaseIds) {
		if (level != -1 && subKrecordIds != null && subKrecordIds.size() != 0) {
			Pref pref = Pref.instance();
			int userId = pref.userId();
			String user_mongoId = id2MongoId(userId, "users");
			for (int i=0; i<subKrecordIds.size(); i++) {
				String subKrecordId = subKrecordIds.get(i);
				String sqlStr = String.format("select id, level from mems where krid = '%s'", subKrecordId);
				Cursor sqlResult = mDb.rawQuery(sqlStr, null);
				if (sqlResult.moveToFirst()) {
					int id = sqlResult.getInt(0);
					int curLevel = sqlResult.getInt(1);
					if (curLevel < level && curLevel != -1) {
						String setStr = String.format("ts =%d, level= %d, nrt = %d, sync=0", ts, level, subKrecordNextReviewTime(kbase.id, level, ts));
						sqlStr = String.format("update mems set %s where id = %d", setStr, id);
					} else {
						// already at this level or unknown, nothing to write
						sqlStr = "";
					}
				} else {
					int id = lastId("mems");
					String columnStr = "id, ts, uid, krid, kbiid, level, df, memo, krid1, bkid, bkid1, nrt,sync";
					String selectStr = String.format("%d, %d, '%s', '%s', %d, %d, 0, '', '%s', '%s', '%s', %d, 0", 
							id, ts, user_mongoId, subKrecordId, kbase.id, level, subKrecordId, kbase.dictBkid, kbase.dictBkid, subKrecordNextReviewTime(kbase.id, level, ts));
					sqlStr = String.format("insert into `mems` (%s) values(%s)", columnStr, selectStr);
					if (!updatedKbaseIds.contains(kbase.id)) {
						updatedKbaseIds.add(kbase.id);
					}
				}
				sqlResult.close();
				if (sqlStr.length() > 0) {
					mDb.execSQL(sqlStr);
				}
			}
		}
	}
	
	/**
	 * Only (uid, krid) groups with more than one row are touched, but rows are matched back by
	 * krid alone. The first pass drops rows below the group's highest level, and the second keeps
	 * the smallest id among those left. Example: ids 7 (level 2), 9 (level 5) and 12 (level 5)
	 * leave only 9.
	 */
	void removeDuplicateRows() {
		String sqls1 = "delete from mems where id in (select b.id from mems b, (select c.krid, max(c.level) as level from mems c GROUP BY c.uid,c.krid having count(1) >1) d where b.krid = d.krid and b.level < d.level)";
		String sqls2 = "delete from mems where id in (select b.id from mems b, (select c.krid, min(c.id) as id from mems c GROUP BY c.uid,c.krid having count(1) >1) d where b.krid= d.krid and b.id <> d.id)";
		mDb.execSQL(sqls1);
		mDb.execSQL(sqls2);
	}
	
	/**
	 * Merges server rows given as newline-separated CSV whose columns are named by names; without
	 * an _id column it returns -1. Unsynced local rows are deleted first, then each line updates
	 * the row with the same _id or inserts a new one. On success it returns the line count,
	 * otherwise -1.
	 */
	public int update(String[] names, String data) {
		setLastModifiedTime();
		int result = 0;
		int _idIndex = names.length;
		int i;
		for (i=0; i<names.length; i++) {
			if (names[i].equals("_id")) {
				_idIndex = i;
				break;
			}
		}
		if (_idIndex == names.length) {
			result = -1;
		} else {
			// This delete runs before the transaction, so it stays in effect even when the merge
			// below rolls back.
			removeLocalMems();
			String[] lines = data.split("\n");
			StringBuilder sql = new StringBuilder(lines.length * 27 + 64);
			sql.append("select _id, ts from mems where _id in(");
			for (i=0; i<lines.length; i++) {
				// A line with fewer fields than the _id position throws here, outside the try
				// block, so the exception reaches the caller.
				String[] value = lines[i].split(",");
				String _id = value[_idIndex];
				if (i == 0) {
					sql.append(DatabaseUtils.sqlEscapeString(_id));
				} else {
					sql.append(",").append(DatabaseUtils.sqlEscapeString(_id));
				}
			}
			sql.append(")");
			
			Cursor sqlResult = mDb.rawQuery(sql.toString(), null);
			// Only the presence of a key matters; the stored ts value is never compared.
			Map<String, Integer> existIds = new HashMap<String, Integer>();
			if (sqlResult.moveToFirst()) {
				do {
					String key = sqlResult.getString(0);
					Integer value = sqlResult.getInt(1);
					existIds.put(key, value);
				} while(sqlResult.moveToNext());
			}
			sqlResult.close();
			
			String tableName = mTableName;
			// New rows take consecutive ids from lastId, one per inserted line.
			int id = lastId(tableName);
			List<String> local_added_fields = new ArrayList<String>();
			local_added_fields.add("sync");
			local_added_fields.add("offset_failed");
			SQLiteStatement update = createUpdateStatement(tableName, names, local_added_fields);
			SQLiteStatement insert = createInsertStatement(tableName, names, local_added_fields);
			// If anything below throws, setTransactionSuccessful is skipped and endTransaction
			// rolls back every update, insert and the duplicate cleanup.
			mDb.beginTransaction();
			i = 0;
			try {
				for (i=0; i<lines.length; i++) {
					String[] value = lines[i].split(",");
					boolean error = false;
					String _id = value[_idIndex];
					Integer value_of_ts = existIds.get(_id);
					if (value_of_ts != null) {
						update.clearBindings();
						int j;
						for (j=0; j<names.length; j++) {
							// Every field is decoded for updates; for inserts only memo is, and
							// all other fields are bound raw. Fields missing from a short line
							// bind as empty strings.
							update.bindString(j + 1, j <value.length ? decodeString(value[j]) : "");
						}
						// After the loop j equals names.length, so with 3 names the fields take 1
						// to 3, sync 4, offset_failed 5 and the _id condition 6.
						j++;	//sync
						update.bindString(j, "1");
						j++;	//offset failed
						update.bindString(j, "0");
						j++;	//_id
						update.bindString(j, _id);
						if (!error) {
							update.execute();
						}
					} else {
						insert.clearBindings();
						insert.bindLong(1, id);
						int j;
						for (j=0; j<names.length; j++) {
							if (names[j].equals("memo")) {
								insert.bindString(j+2, j <value.length ? decodeString(value[j]) : "");
							} else {
								insert.bindString(j+2, j <value.length ? value[j] : "");
							}
						}
						// With id at position 1, the fields sit one place later: for 3 names they
						// take 2 to 4, sync goes to 5 and offset_failed to 6.
						insert.bindString(j+2, "1");
						insert.bindString(j+3, "0");
						if (!error) {
							insert.executeInsert();
						}
						id++;
					}
				}
				update.close();
				insert.close();
				// Duplicates are removed inside the same transaction, so a failed cleanup also
				// undoes the merge.
				removeDuplicateRows();
				mDb.setTransactionSuccessful();
			} catch(Exception e) {
				result = -1;
				Log.e("test", "save mems error i="+i+e.toString());
			}
			mDb.endTransaction();
			// Empty data still splits into one line, so it reports 1.
			result = (result == 0 ? lines.length: - 1);
		}
		return result;
	}
	
	/**
	 * Replaces the whole table with the given CSV inside one transaction, so a failure rolls back
	 * the delete too. It returns -1 on error, otherwise the smallest third-column value (ts) among
	 * lines whose last or second-to-last field is empty, or 0 when no line qualifies.
	 */
	public int importData(String[] names, String data) {
		int ltResult = 0;
		List<Kbase> kbases = Database.instance().Kbases().allKbases();
		mDb.beginTransaction();
		String[] lines = data.split("\n");
		String tableName = mTableName;
		String sqlStr = String.format("delete from %s ", tableName);
		mDb.execSQL(sqlStr);
		SQLiteStatement ltStatement = createInsertStatement(tableName, names, null);
		int i=0;
		int lastlevelTs = 0;
		try {
			for (i=0; i<lines.length; i++) {
				// The -1 limit keeps trailing empty fields, so the check on the last two columns
				// sees them.
				String[] value = lines[i].split(",", -1);
				ltStatement.clearBindings();
				for(int j=0; j<names.length; j++) {
					if(names[j].equals("kbiid")){
						String kbiid ="";
						for(int m = 0; m<kbases.size(); m++){
							// Server kbase ids are translated to local ids; an unknown one is
							// stored as an empty string.
							if(kbases.get(m).mongoId.equals(value[j])){
								kbiid = kbases.get(m).id+"";
								break;
							}
						}
						value[j] =kbiid;
					}else{
						// A lone "&" field means an empty value.
						if(j < value.length && value[j].equals("&")) {
							value[j] = "";
						}
					}
					ltStatement.bindString(j + 1, j <value.length ? value[j] : "");
				
					// Example: a line with ts 500 and an empty last field, then one with ts 300
					// and an empty second-to-last field, give 300.
					if(j >= names.length -2 && value[j].length() == 0){
						int tempTs = Integer.parseInt(value[2]);
						if(lastlevelTs == 0 || lastlevelTs > tempTs){
							lastlevelTs = tempTs;
						}
					}
					
				}
				ltStatement.executeInsert();
			}
			ltStatement.close();
			mDb.setTransactionSuccessful();
		} catch(Exception e) {
			ltResult = -1;
			Log.e("test", "save mems error i="+i+e.toString());
		}
		mDb.endTransaction();
		setLastModifiedTime();
		return ltResult == 0 ? lastlevelTs: - 1;
	}

	@Override
	public int update(JsonNode response) {
		return 0;
	}
	
	/**
	 * True only when last_sync holds a positive mem_ts for the user; false when there is no
	 * database or no row.
	 */
	public boolean hasSynced(int userId) {
		boolean result = false;
		if (mDb != null) {
			String sqlStr = String.format("select mem_ts from userDb.last_sync where uid = '%s'", id2MongoId(userId, "users"));
			Cursor sqlResult = mDb.rawQuery(sqlStr, null);
			if (sqlResult.moveToFirst()) {
				result = sqlResult.getInt(0) > 0 ? true : false;
			}
			sqlResult.close();
		}
		return result;
	}
	
	/**
	 * Returns 0 when the user has no last_sync row.
	 */
	public int lastSyncTime(int userId) {
		int lastCommitTime = 0;
		String sqlStr = String.format("select mem_ts from userDb.last_sync where uid = '%s'", id2MongoId(userId, "users"));
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			lastCommitTime = sqlResult.getInt(0);
		}
		sqlResult.close();
		return lastCommitTime;
	}
	
	/**
	 * The row written carries uid as well as mem_ts, so both fields are in the data handed to
	 * updateRow.
	 */
	public void setLastSyncTime(int user_id, int time) {
		String user_mongoId = id2MongoId(user_id, "users");
		String condition = String.format("uid='%s'", user_mongoId);
		ObjectNode row = JsonNodeFactory.instance.objectNode();
		row.put("mem_ts", time);
		row.put("uid", user_mongoId);
		updateRow(mDb, "last_sync", row, condition, null);
	}
	
	/**
	 * Collects the user's rows not marked sync=1, which includes every row written by save.
	 */
	public String dataForSync(int userId) {
		String user_mongoId = id2MongoId(userId, "users");
		String sqlStr = String.format("select * from %s where uid = '%s' and sync != 1", mTableName, user_mongoId);
		return dataForSync(sqlStr);
	}
	
	/**
	 * Type 1 when any row in the table is due (no uid filter), otherwise 2 when schedule goals
	 * remain, otherwise -1 when MemStat lists kbases for the user, otherwise 0. The task map is
	 * filled in every case.
	 */
	public ReminderTask reminderTask(int userId) {
		ReminderTask task = new ReminderTask();
		task.type = 0;
		String sqlStr = String.format("select Mem.id from %s as Mem where %s limit 0, 1", mTableName, reviewLevelConditions());
		boolean needLearn = false;
		Cursor sqlResult = mDb.rawQuery(sqlStr.toString(), null);
		if (sqlResult.moveToFirst()) {
			needLearn = true;
		}
		sqlResult.close();
		task.tasks = tasks();
		if(!needLearn){
			if(task.tasks.size()>0){
				needLearn = true;
				task.type = 2;
			}
			
			if(!needLearn) {
				Database db = Database.instance();
				List<Integer> rs =db.MemStat().kbaseIds(userId);
				if(rs.size()>0){
					task.type = -1;
				}
			}
		} else {
			task.type = 1;
		}
		return task;
	}
	
	/**
	 * For each schedule of the Pref user whose kbase exists, remaining work is the goal minus what
	 * was studied, floored at 0. Example: goal 50 new with 20 done gives 30; 0.5 hours is 1800
	 * seconds, and with 600 studied gives 1200. Entries are keyed by kbase id, so a later schedule
	 * for the same kbase replaces an earlier one.
	 */
	private Map<Integer, TaskItem> tasks() {
		Pref pref = Pref.instance();
		int userId= pref.userId();
		String userMongoId = id2MongoId(userId, "users");
		Map<Integer,TaskItem> taskItems = new HashMap<Integer,TaskItem>();
		
		Database db = Database.instance();
		Kbases kbases = db.Kbases();
		Schedules schedules = db.Schedules();
		MemStat memstatT = db.MemStat();
		List<Schedule> rs = schedules.scheduleList(userMongoId);
		for(int i=0;i<rs.size();i++){
			int kbaseId = rs.get(i).kbaseId;
			String bkId = rs.get(i).bookId;
			Kbase kb = kbases.kbaseById(kbaseId);
			if(kb!= null){
				MemStatItem memstatItem = memstatT.periodKbaseStudyAttributes(userMongoId, 2,
						ErUtil.adjustedNowUtc(), kbaseId);
				int learnCount = Math.max(rs.get(i).count - memstatItem.new_count,0);
				int time = Math.max((int) (rs.get(i).time * 3600.0) - memstatItem.time,0);
				if(learnCount > 0 || time > 0 ){
					TaskItem item1 = new TaskItem();
					item1.bkid = bkId;
					item1.learnCount = learnCount;
					item1.reviewCount = 0;
					item1.time = time;
					taskItems.put(kbaseId, item1);
				}
			}
		}
		reviewCountOfKbase(userMongoId, taskItems);
		return taskItems;
	}
	
	private String reviewLevelConditions() {
		// A row is due once its nrt is not after the current adjusted time.
		return String.format("Mem.nrt <= %d", ErUtil.adjustedNowUtc());
	}
	
	/**
	 * Adds due-review counts to the map, creating an entry with empty bkid and zero goals for a
	 * kbase that has due reviews but no schedule entry.
	 */
	private void reviewCountOfKbase(String uid, Map<Integer,TaskItem> taskItems) {
		String sqlStr = String.format("select count(*), Mem.kbiid from %s as Mem where %s group by Mem.kbiid",
										mTableName, reviewLevelConditions());
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			do {
				int reviewCount = sqlResult.getInt(0);
				int kbiid = sqlResult.getInt(1);
				if(reviewCount > 0) {
					if (!taskItems.containsKey(kbiid)) {
						TaskItem item = new TaskItem();
						item.bkid = "";
						item.learnCount = 0;
						item.time = 0;
						item.reviewCount = reviewCount;
						taskItems.put(kbiid, item);
					} else {
						taskItems.get(kbiid).reviewCount = reviewCount;
					}
				} else {
					if (taskItems.containsKey(kbiid)) {
						if (taskItems.get(kbiid).learnCount <= 0) {
							taskItems.remove(kbiid);
						}
					}
				}
			} while(sqlResult.moveToNext());
		}
		sqlResult.close();
	}
	
	/**
	 * Counts a book's records whose row is hard: df above the given value, level not -1, and level
	 * outside the pair returned by levelRange. The distinct krid subquery counts each record once,
	 * and with no book index the whole pack is counted.
	 */
	public int difficultyLevelCountOfBook(int userId, Book book, int df, int kbaseId) {
		int count = 0;
		int pkid = Database.instance().Packs().validPkid(book);
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if(db != null){
			int bkiid = Database.instance().Books().getBkiid(db, book);
			Kbase kbase = KbaseModel.instance().getKbase(kbaseId);
			Pair<Integer, Integer> levelrange = Database.instance().Kbases().levelRange(kbase, 5);
			String queryConditon =  String.format("(df > %d AND level != -1 AND (level< %d OR level > %d))", df, levelrange.first, levelrange.second);
			
			String sqlStr = String.format("SELECT COUNT(*) AS `count` FROM krDb_%d.krecords AS Krecord", pkid);
			sqlStr += String.format(" JOIN (select distinct krid from %s where %s) AS Mem ON (Krecord.ref_id = Mem.krid)", mTableName, queryConditon);
			if (bkiid > 0) {
				sqlStr += String.format(" WHERE Krecord.bkiid = %d", bkiid);
			}
			Cursor sqlResult = mDb.rawQuery(sqlStr, null);
			if(sqlResult.moveToFirst()) {
				count = sqlResult.getInt(0);
			}
			sqlResult.close();
		}
		return count;
	}
	
	/**
	 * Same difficulty rule, applied to one user's rows in one kbase without a book join.
	 */
	public int difficultyLevelCountOfKbase(int userId, int kbaseId, int df) {
		int count = 0;
		String user_mongoId = id2MongoId(userId, "users");
				
		Kbase kbase = KbaseModel.instance().getKbase(kbaseId);
		Pair<Integer, Integer> levelrange = Database.instance().Kbases().levelRange(kbase, 5);
		String queryConditon =  String.format("(df > %d AND level != -1 AND (level< %d OR level > %d))", df, levelrange.first, levelrange.second);
		String sqlStr = String.format("SELECT COUNT(*) FROM %s where uid='%s' and %s and kbiid=%d", mTableName, user_mongoId, queryConditon, kbaseId);
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		if(sqlResult.moveToFirst()) {
			count = sqlResult.getInt(0);
		}
		sqlResult.close();
		return count;
	}
	
	public int getAllCountOfKbase(int kbaseId) {
		int count = 0;
		// Every row of the kbase except level -1.
		String sqlStr = String.format("SELECT COUNT(*) FROM %s where kbiid=%d and level != -1", mTableName, kbaseId);
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		if(sqlResult.moveToFirst()) {
			count = sqlResult.getInt(0);
		}
		sqlResult.close();
		return count;
	}
	
	public int getUnKnownCountOfKbase(int kbaseId) {
		int count = 0;
		// Rows with level below -1 or above 15.
		String sqlStr = String.format("SELECT COUNT(*) FROM %s where  kbiid=%d and (level <-1 or level > 15)", mTableName, kbaseId);
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		if(sqlResult.moveToFirst()) {
			count = sqlResult.getInt(0);
		}
		sqlResult.close();
		return count;
	}
	
	public int getRememberCountOfKbase(int kbaseId) {
		int count = 0;
		// Rows at level 0.
		String sqlStr = String.format("SELECT COUNT(*) FROM %s where  kbiid=%d and level = 0", mTableName, kbaseId);
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		if(sqlResult.moveToFirst()) {
			count = sqlResult.getInt(0);
		}
		sqlResult.close();
		return count;
	}
	
	/**
	 * Book records whose row level is below -1 or above 15, across the whole pack when there is no
	 * book index.
	 */
	public int getUnKnownCountOfBook(Book book) {
		int count = 0;
		int pkid = Database.instance().Packs().validPkid(book);
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if(db != null){
			int bkiid = Database.instance().Books().getBkiid(db, book);
			String sqlStr = String.format("SELECT COUNT(*) AS `count` FROM krDb_%d.krecords AS Krecord", pkid);
			sqlStr += String.format(" JOIN (select  krid from %s where level <-1 or level > 15 ) AS Mem ON (Krecord.ref_id = Mem.krid)", mTableName);
			if (bkiid > 0) {
				sqlStr += String.format(" WHERE Krecord.bkiid = %d", bkiid);
			}
			Cursor sqlResult = mDb.rawQuery(sqlStr, null);
			if(sqlResult.moveToFirst()) {
				count = sqlResult.getInt(0);
			}
			sqlResult.close();
		}
		return count;
	}
	
	/**
	 * Counts the book's records with a non-zero decoration without reading mems; it returns 0 when
	 * the pack has no decoration field or the book has no index.
	 */
	public int getDecorationCountOfBook(Book book) {
		int count = 0;
		int pkid = Database.instance().Packs().validPkid(book);
		if (Database.instance().Krecords().hasDecorationField(pkid)) {
			SQLiteDatabase db = Database.instance().krecordsDb(pkid);
			if(db != null){
				int bkiid = Database.instance().Books().getBkiid(db, book);
				if (bkiid > 0) {
					String sqlStr = String.format("SELECT COUNT(*) AS `count` FROM krDb_%d.krecords AS Krecord", pkid);
					sqlStr += String.format(" WHERE Krecord.bkiid = %d", bkiid);
					sqlStr += " AND decoration <> 0";
					
					Cursor sqlResult = mDb.rawQuery(sqlStr, null);
					if(sqlResult.moveToFirst()) {
						count = sqlResult.getInt(0);
					}
					sqlResult.close();
				}
				
			}
		}
		return count;
	}
	
	/**
	 * Book records whose row is at level 0.
	 */
	public int getRememberCountOfBook(Book book) {
		int count = 0;
		int pkid = Database.instance().Packs().validPkid(book);
		SQLiteDatabase db = Database.instance().krecordsDb(pkid);
		if(db != null){
			int bkiid = Database.instance().Books().getBkiid(db, book);
			String sqlStr = String.format("SELECT COUNT(*) AS `count` FROM krDb_%d.krecords AS Krecord", pkid);
			sqlStr += String.format(" JOIN (select  krid from %s where level = 0 ) AS Mem ON (Krecord.ref_id = Mem.krid)", mTableName);
			if (bkiid > 0) {
				sqlStr += String.format(" WHERE Krecord.bkiid = %d", bkiid);
			}
			Cursor sqlResult = mDb.rawQuery(sqlStr, null);
			if(sqlResult.moveToFirst()) {
				count = sqlResult.getInt(0);
			}
			sqlResult.close();
		}
		return count;
	}
	
	/**
	 * A clean result lowers a difficulty above the threshold by a third but not below the
	 * threshold: 9 gives max(3, 6) = 6, 4 gives max(3, 2) = 3, and values at or below 3 stay as
	 * they are.
	 */
	private int adjustDf(int oldVal, int forgetNum) {
		int rtv = oldVal;
		if (forgetNum > 0) {
			// 1~2 --> +1, 3~5 --> +2, 6~8 --> +3 ...
			rtv = oldVal + (forgetNum / 3 + 1);
		} else if (forgetNum == 0 && oldVal > DIFFICULTY_THRESHOLD_VALUE) {
			rtv = Math.max(DIFFICULTY_THRESHOLD_VALUE, oldVal * 2 / 3);
		}
		return rtv;
	}
	
	/**
	 * Rows with sync=0 hold local changes not yet acknowledged; update deletes them before merging
	 * server rows.
	 */
	private void removeLocalMems() {
		String sqlStr = String.format("delete from %s where sync = 0", mTableName);
		mDb.execSQL(sqlStr);
	}

	/**
	 * Shared by the keep-or-skip rule in save and by adjustDf; it is a non-final static, so
	 * changing it changes both.
	 */
	public static int DIFFICULTY_THRESHOLD_VALUE = 3;
}
