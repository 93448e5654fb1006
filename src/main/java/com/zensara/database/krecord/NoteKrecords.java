/*
 * Keeps note rows in the notebookDb.krecords table, where each row links a record (link_id,
 * ref_id, link_bkid) and carries soft-delete, sync and timestamp columns. Writes mark rows with
 * del and sync flags rather than removing them, and dataForSync hands the unsynced rows back for
 * upload. Most queries LEFT JOIN userDb.mems on ref_id, so callers can filter or count by memory
 * level and difficulty. Every listing query funnels through getNoteKrecordIdsBySql, which decides
 * where each row's content can be found.
 */
package com.zensara.database.krecord;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.kbase.Kbase;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 保存笔记记录
 */

public class NoteKrecords extends DataTable {

	/**
	 * A null database is only logged; construction still completes.
	 */
	public NoteKrecords(SQLiteDatabase db) {
		super(db, "notebookDb.krecords");
		if (db==null){
			Log.v("test","error");
		}
	}

	/**
	 * A krid counts as noted if any live row (del = 0) holds it as link_id or as ref_id; the first
	 * matching row is enough.
	 */
	public boolean isNoted(String krid) {
		String sqlStr = String
				.format("select id from %s where (link_id = ?  or ref_id = ?) and del = 0",
						mTableName);
		Cursor cursor = mDb.rawQuery(sqlStr.toString(), new String[] {
				String.valueOf(krid), String.valueOf(krid) });
		boolean result = false;
		if (cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Both branches first soft-delete any live row for krid, then insert a fresh live row with
	 * sync = 0. With noCount set, the insert happens only if deleteNoUsed purged one soft-deleted
	 * row, so the table does not grow; with no such row the method returns false and writes
	 * nothing. An SQLException also yields false, but removeNote may already have run.
	 */
	public boolean addNote(Krecord krecord, int kbiid, boolean noCount) {
		boolean result = false;
		try {
			if (noCount) {
				if (deleteNoUsed()) {
					removeNote(krecord.krid);
					int id = lastId();
					// id, kbiid and the timestamp are formatted in; the four placeholders take
					// krid, refid, krid, bkid for _id, ref_id, link_id and link_bkid in that
					// order.
					String sqlStr = String
							.format("insert into %s(id, _id, ref_id, link_id, kbiid, ts, del, sync, link_bkid) values(%d,?, ?,?, %d, %d, 0, 0, ?)",
									mTableName, id, kbiid,
									ErUtil.adjustedNowUtc());
					mDb.execSQL(sqlStr, new Object[] {
							String.valueOf(krecord.krid),
							String.valueOf(krecord.refid),
							String.valueOf(krecord.krid),
							String.valueOf(krecord.bkid) });
					result = true;
				}
			} else {
				removeNote(krecord.krid);
				int id = lastId();
				String sqlStr = String
						.format("insert into %s(id, _id, ref_id, link_id, kbiid, ts, del, sync, link_bkid) values(%d,?, ?,?, %d, %d, 0, 0, ?)",
								mTableName, id, kbiid, ErUtil.adjustedNowUtc());
				mDb.execSQL(sqlStr, new Object[] {
						String.valueOf(krecord.krid),
						String.valueOf(krecord.refid),
						String.valueOf(krecord.krid),
						String.valueOf(krecord.bkid) });
				result = true;
			}

		} catch (SQLException e) {

		}
		return result;
	}

	/**
	 * Soft delete: del = 1 hides the row from every del = 0 query, and sync = 0 puts it back into
	 * dataForSync so the deletion is uploaded. Rows already deleted are not touched, and the
	 * result is always true.
	 */
	public boolean removeNote(String krid) {
		String sqlStr = String
				.format("update %s set del = 1, sync = 0, ts = %d where (link_id = ?  or ref_id = ?) and del = 0",
						mTableName, ErUtil.adjustedNowUtc());
		mDb.execSQL(sqlStr, new Object[] { String.valueOf(krid),
				String.valueOf(krid) });
		return true;
	}

	/**
	 * containDel false counts live rows only; true counts every row, soft-deleted ones included.
	 */
	public int total(boolean containDel) {
		String sqlStr = null;
		if (!containDel)
			sqlStr = String.format("select count(*) from %s where del = 0",
					mTableName);
		else
			sqlStr = String.format("select count(*) from %s", mTableName);
		Cursor cursor = mDb.rawQuery(sqlStr.toString(), null);
		int result = 0;
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	public int totalOfDel() {
		String sqlStr = String.format(
				"select count(*) from %s where del = 1", mTableName);
		Cursor cursor = mDb.rawQuery(sqlStr.toString(), null);
		int result = 0;
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * heards names the comma-separated columns of each line in data. The loop finds the _id and
	 * kbiid columns, and either stays 0 when its name is absent. Example: {"id","_id","kbiid"}
	 * gives _id_index 1 and kbid_index 2.
	 */
	public int update(String[] heards, String data, List<Integer> cache_kbiids, String bkid) {
		int result = 0;
		int _id_index = 0;
		int kbid_index = 0;
		for (int i = 0; i < heards.length; i++) {
			if (heards[i].equals("_id"))
				_id_index = i;
			else if (heards[i].equals("kbiid"))
				kbid_index = i;
		}

		if (_id_index == heards.length) {// _id字段不存在
			result = -1;
		} else {
			String[] lines = data.split("\n");
			if (lines.length > 0) {
				mDb.beginTransaction();
				try {
					// Unsynced local rows are deleted inside the same transaction, so a later
					// failure rolls this deletion back too.
					removeLocal();
					Map<String, String> values = new HashMap<String, String>();
					// sync = 1 is passed to every updateRow call, so rows taken from the server
					// data are not sent back by dataForSync.
					values.put("sync", "1");
					int kbiid = 0;
					for (int i = 0; i < lines.length; i++) {
						String[] lineDatas = lines[i].split(",");
						kbiid = Integer.parseInt(lineDatas[kbid_index]);
						// Only lines whose kbiid is in cache_kbiids are applied, and each matches
						// its row by the escaped _id value.
						if (cache_kbiids.contains(kbiid)) {
							String sqlWhere = "_id = "
									+ DatabaseUtils.sqlEscapeString(lineDatas[_id_index]);
							updateRow(mTableName, heards, lineDatas, sqlWhere,
									values);
						}
					}
					// Reached only when no line threw. Any exception, such as a non-numeric kbiid,
					// skips this call, so endTransaction rolls back the whole batch while the
					// method still returns 0.
					mDb.setTransactionSuccessful();

				} catch (Exception e) {
					    e.printStackTrace();
				}
				mDb.endTransaction();
			}
		}

		return result;
	}

	private void removeLocal() {
		String sqlStr = String.format("delete from %s where sync = 0",
				mTableName);
		mDb.execSQL(sqlStr);
	}

	/**
	 * Picks the soft-deleted row with the oldest ts and removes it for good. The result is true
	 * only when such a row exists with an id above 0.
	 */
	private boolean deleteNoUsed() {
		String sqlStr = String
				.format("select id from %s where del != 0 order by ts limit 1",
						mTableName);
		Cursor cursor = mDb.rawQuery(sqlStr, null);
		boolean r = false;
		int id = 0;
		if (cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}
		cursor.close();
		if (id > 0) {
			sqlStr = String.format("delete from %s where id = %d", mTableName,
					id);
			mDb.execSQL(sqlStr);
			r = true;
		}
		return r;
	}

	/**
	 * Lists all live rows, newest first. A count of 0 or less means no limit; offset 20 with count
	 * 10 yields rows 21 to 30. The empty type id means no row is moved to KR_LOC_USEREF.
	 */
	public NotebookKrecords getNoteKrecordIds(int offset, int count,
			boolean needDownload) {
		String sqlStr = String
				.format("SELECT link_bkid, link_id, ref_id ,Krecord.ts FROM %s AS Krecord where del = 0 order by ts desc",
						mTableName);
		if (count > 0) {
			sqlStr = sqlStr
					+ String.format(" limit %d,%d", offset, count);
		}
		return getNoteKrecordIdsBySql(sqlStr, needDownload, "");
	}

	public NotebookKrecords getNoteKrecordIdsByCondition(int offset, int count,
			boolean needDownload, String condition) {
		// condition is raw SQL wrapped in AND (...), so it may use Mem columns from the join.
		StringBuilder conditionStr = new StringBuilder();
		conditionStr.append("  where del = 0");

		if (condition != null && condition.length() > 0) {
			conditionStr.append(" AND (");
			conditionStr.append(condition);
			conditionStr.append(")");
		}

		conditionStr.append(" order by Krecord.ts desc");

		String sqlStr = String
				.format("SELECT link_bkid, link_id, ref_id, Krecord.ts FROM %s as Krecord  LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s",
						mTableName, conditionStr.toString());
		if (count > 0) {
			sqlStr = sqlStr + String.format(" limit %d,%d", offset, count);
		}
		return getNoteKrecordIdsBySql(sqlStr, needDownload, "");
	}

	/**
	 * Counts distinct ref_id values, so two live rows sharing one ref_id count once here, while
	 * the listing query returns both.
	 */
	public int getNoteKrecordIdsCountByCondition(String condition) {
		int result = 0;
		StringBuilder conditionStr = new StringBuilder();
		conditionStr.append("  where del = 0");

		if (condition != null && condition.length() > 0) {
			conditionStr.append(" AND (");
			conditionStr.append(condition);
			conditionStr.append(")");
		}

		String sqlStr = String
				.format("SELECT count(distinct(Krecord.ref_id)) FROM %s as Krecord  LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s",
						mTableName, conditionStr.toString());
		Cursor cursor = mDb.rawQuery(sqlStr, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * sqlStr must select link_bkid, link_id, ref_id and ts in that order. Rows whose book exists
	 * get KR_LOC_NORMAL. Other rows start as KR_LOC_NEED_DOWNLOAD; one batch cache lookup turns
	 * found ones into KR_LOC_CACHE. With needDownload false and a non-empty typeBkmongoId,
	 * remaining rows whose ref_id is inDict become KR_LOC_USEREF under that book id. typeBkmongoId
	 * must not be null.
	 */
	private NotebookKrecords getNoteKrecordIdsBySql(String sqlStr,
			boolean needDownload, String typeBkmongoId) {

		Set<String> mLanguageKbaseIds = new HashSet<String>();
		Set<String> mNoLanguageKbaseIds = new HashSet<String>();
		List<String> cacheKrids = new ArrayList<String>();
		NotebookKrecords results = new NotebookKrecords();
		Cursor cursor = mDb.rawQuery(sqlStr, null);
		if (cursor.moveToFirst()) {
			do {
				String bkid = cursor.getString(0);
				String kid = cursor.getString(1);
				String refKid = cursor.getString(2);
				long addTime = cursor.getLong(3);
				int loc = Krecord.KR_LOC_NEED_DOWNLOAD;
				// The two sets remember each bkid's result, so existBook runs at most once per
				// distinct book per call.
				if (!mNoLanguageKbaseIds.contains(bkid)) {
					if (mLanguageKbaseIds.contains(bkid)
							|| Database.instance().Books().existBook(bkid)) {
						mLanguageKbaseIds.add(bkid);
						loc = Krecord.KR_LOC_NORMAL;
						results.add(bkid, kid,refKid, loc, addTime);
					} else {
						mNoLanguageKbaseIds.add(bkid);
						// Only link_id values from rows outside an existing book are gathered for
						// the single cache lookup after the cursor closes.
						cacheKrids.add(kid);
						results.add(bkid, kid, refKid,loc, addTime);
					}
				} else {
					cacheKrids.add(kid);
					results.add(bkid, kid,refKid, loc, addTime);
				}

			} while (cursor.moveToNext());
		}
		cursor.close();

		Set<String> cacheSet = Database.instance().Krecords()
				.krecordExistInCache(cacheKrids);

		// Entries keep cursor order; only their location, and for KR_LOC_USEREF also bkid and
		// krid, change here.
		for (int i = 0; i < results.ids.size(); i++) {
			if (results.ids.get(i).location == Krecord.KR_LOC_NEED_DOWNLOAD) {
				if (cacheSet.contains(results.ids.get(i).krid)) {
					results.ids.get(i).location = Krecord.KR_LOC_CACHE;
				} else {
					if (!needDownload
							&& typeBkmongoId.length() > 0
							&& Database.instance().Krecords()
									.inDict(results.ids.get(i).refid)) {
						results.ids.get(i).location = Krecord.KR_LOC_USEREF;
						results.ids.get(i).bkid = typeBkmongoId;
						// The entry now points at its referenced record: krid becomes refid and
						// bkid becomes typeBkmongoId.
						results.ids.get(i).krid = results.ids.get(i).refid;
					}
				}
			}
		}

		return results;
	}
	
	
	
	/**
	 * Counts live rows that meet levelConditions(0). count(ref_id) skips NULL ref_id values and
	 * counts duplicate ref_ids once each.
	 */
	public int krecordsCountOfUnLearned()
	{
		int count = 0;
		String conditionStr = Krecords.levelConditions(0);
		String sqlStr = String
				.format("SELECT count(Krecord.ref_id) FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s",
						mTableName, "  where del = 0 AND ("+conditionStr+")");
		Cursor cursor = mDb.rawQuery(sqlStr, null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		
		return count;
	}
	//获取未学习的记录
	public NotebookKrecords getKrecordsOfUnLearned(int offset, int count,int order, boolean needDownload,String typeBkmongoId)
	{
		// count 0 or less leaves the query without a limit; order 0 or 3 adds no ORDER BY, so rows
		// come back in SQLite's own order.
		String limitStr = "";
		if (count > 0) {
			limitStr = String.format(" limit %d,%d", offset, count);
		}
		String orderStr = "";
		if (order != 0 && order != 3) {
			orderStr = Krecords.getStudySqlOrderOfReview(order);
		}
		
		String conditionStr = Krecords.levelConditions(0);
		String sqlStr = String
				.format("SELECT link_bkid, link_id, ref_id, Krecord.ts FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s %s %s",
						mTableName, "  where del = 0 AND ("+conditionStr+")",orderStr,limitStr);		
		
		return getNoteKrecordIdsBySql(sqlStr, needDownload,typeBkmongoId);
	}
	
	/**
	 * A non-empty condition replaces the level-0 filter rather than joining it. It is appended
	 * without parentheses, so a condition containing OR must bring its own parentheses to stay
	 * bound to del = 0.
	 */
	public NotebookKrecords getKrecordsOfUnLearnedByCondition(int offset, int count,
			int order, boolean needDownload, String typeBkMongoId,
			String condition) {
		String limitStr = "";
		if (count > 0) {
			limitStr = String.format(" limit %d,%d", offset, count);
		}
		String orderStr = "";
		if (order != 0 && order != 3) {
			orderStr = Krecords.getStudySqlOrderOfReview(order);
		}

		StringBuilder conditionStr = new StringBuilder();
		conditionStr.append("  where del = 0 AND ");
		if (condition != null && condition.length() > 0) {
			conditionStr.append(condition);
		} else {
			conditionStr.append("(");
			conditionStr.append(Krecords
					.levelConditions(0));
			conditionStr.append(")");
		}

		String sqlStr = String
				.format("SELECT link_bkid, link_id, ref_id, Krecord.ts FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s %s %s",
						mTableName, conditionStr.toString(), orderStr, limitStr);

		return getNoteKrecordIdsBySql(sqlStr, needDownload, typeBkMongoId);
	}

	/**
	 * Same count as krecordsCountOfUnLearned, but with levelConditions(1).
	 */
	public int krecordsCountOfReview()
	{
		int count = 0;
		String conditionStr = Krecords.levelConditions(1);
		String sqlStr = String
				.format("SELECT count(Krecord.ref_id) FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s",
						mTableName, "  where del = 0 AND ("+conditionStr+")");
		Cursor cursor = mDb.rawQuery(sqlStr, null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		
		return count;
	}
	
	/**
	 * Same as getKrecordsOfUnLearned, but filtered by levelConditions(1).
	 */
	public NotebookKrecords getKrecordsOfReview(int offset, int count,int order, boolean needDownload,String typeBkmognoid)
	{
		String limitStr = "";
		if (count > 0) {
			limitStr = String.format(" limit %d,%d", offset, count);
		}
		String orderStr = "";
		if (order != 0 && order != 3) {
			orderStr = Krecords.getStudySqlOrderOfReview(order);
		}
		
		String conditionStr = Krecords.levelConditions(1);
		String sqlStr = String
				.format("SELECT link_bkid, link_id, ref_id, Krecord.ts FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s %s %s",
						mTableName, "  where del = 0 AND ("+conditionStr+")",orderStr,limitStr);		
		
		return getNoteKrecordIdsBySql(sqlStr, needDownload,typeBkmognoid);
	}
	
	
	/**
	 * A non-empty condition replaces the level-1 filter and is wrapped in parentheses, unlike
	 * getKrecordsOfUnLearnedByCondition.
	 */
	public NotebookKrecords getKrecordsOfReviewByCondition(int offset, int count,int order, boolean needDownload,String typeBkMongoId,String condition)
	{
		String limitStr = "";
		if (count > 0) {
			limitStr = String.format(" limit %d,%d", offset, count);
		}
		String orderStr = "";
		if (order != 0 && order != 3) {
			orderStr = Krecords.getStudySqlOrderOfReview(order);
		}
		
		StringBuilder conditionStr = new StringBuilder();
		conditionStr.append("  where del = 0 AND ");
		if(condition != null && condition.length() > 0)
		{
			conditionStr.append("(");
			conditionStr.append(condition);
			conditionStr.append(")");
		}
		else
		{
			conditionStr.append("(");
			conditionStr.append(Krecords.levelConditions(1));
			conditionStr.append(")");
		}
		
		String sqlStr = String
				.format("SELECT link_bkid, link_id, ref_id, Krecord.ts FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s %s %s",
						mTableName, conditionStr.toString(),orderStr,limitStr);		
		
		return getNoteKrecordIdsBySql(sqlStr, needDownload,typeBkMongoId);
	}
	
	
	
	/**
	 * There is no level filter, so every live row is returned; the LEFT JOIN keeps rows that have
	 * no mems entry.
	 */
	public NotebookKrecords getKrecordsForLearn(int offset, int count,int order, boolean needDownload,String typeBkmongoId)
	{
		String limitStr = "";
		if (count > 0) {
			limitStr = String.format(" limit %d,%d", offset, count);
		}
		
		String orderStr = "";
		if (order != 0 && order != 3) {
			orderStr = Krecords.getStudySqlOrderOfReview(order);
		}
		
		String sqlStr = String
				.format("SELECT link_bkid, link_id, ref_id, Krecord.ts FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) where del = 0 %s %s",
						mTableName,orderStr,limitStr);		
		
		return getNoteKrecordIdsBySql(sqlStr, needDownload,typeBkmongoId);
	}
	
	
	/**
	 * RANK_SCOPE_LEARNED selects Mem.level 1 to 15, and any other scope selects 10 to 15. Rows
	 * without a mems entry drop out because a NULL level fails both comparisons.
	 */
	public NotebookKrecords getKrecordIdsByLevel(Kbase.RANK_SCOPE scop)
	{
		String queryConditons = "";
		if(Kbase.RANK_SCOPE.RANK_SCOPE_LEARNED == scop)
		{
			 queryConditons = String.format(" Mem.level>= %d AND Mem.level<= %d",1,15);
		}
		else
		{
			 queryConditons = String.format(" Mem.level>= %d AND Mem.level<= %d",10,15);
		}
		String conditionStr = "  where del = 0 AND ("+ queryConditons +")";
		String sqlStr = String
				.format("SELECT link_bkid, link_id, ref_id, Krecord.ts FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s ",
						mTableName, conditionStr);		
		
		return getNoteKrecordIdsBySql(sqlStr, false,"");
	}
	/*
		 * 笔记中各层级记录的总数
		 */
		@SuppressLint("UseSparseArrays")
		public Map<Integer, Integer> LevelCount() {
			// The inner join counts every live note row per non-zero level, so two rows sharing
			// one ref_id count twice. Levels without rows are absent from the map rather than
			// mapped to 0.
			Map<Integer, Integer> result = new HashMap<Integer, Integer>();

			String sqlString = "SELECT `Mem`.`level`, count(`Mem`.`level`) as count FROM userDb.mems AS `Mem`";

				sqlString = sqlString
						+ String.format(
								" JOIN %s AS `Krecord` ON (`Krecord`.`ref_id` = `Mem`.`krid` AND `Krecord`.`del` = 0)",
								mTableName);

			sqlString = sqlString
					+ " WHERE `Mem`.`level` != 0 GROUP BY `Mem`.`level` ORDER BY `Mem`.`level` DESC";

			Cursor sqlResult = mDb.rawQuery(sqlString, null);
			if (sqlResult.moveToFirst()) {
				do {
					int level = sqlResult.getInt(0);
					int count = sqlResult.getInt(1);
					result.put(level, count);
				} while (sqlResult.moveToNext());
			}
			sqlResult.close();
			return result;
		}
		
		
		// 某课程中难度多大的记录数
		public int difficultyLevelCountOfBook(int level, int bkid) {
			// Counts live rows whose mems entry has df above level and a level that is not -1 and
			// lies outside levelRange(kbase, 5). Example: range (3, 8) and level 2 count entries
			// with df > 2 and level below 3 or above 8.
			int count = 0;

			Kbase kbase = KbaseModel.instance().getKbase(
					bkid);
			Pair<Integer, Integer> levelRange = Database.instance().Kbases()
					.levelRange(kbase, 5);

			String queryConditon = String
					.format("(df > %d AND level != -1 AND (level< %d OR level > %d))",
							level, levelRange.first, levelRange.second);

			String sqlString = String.format(
					"SELECT COUNT(*) AS `count` FROM %s AS Krecord",
					mTableName);

			sqlString = sqlString
					+ String.format(
							" JOIN (select  krid from userDb.mems where %s) AS Mem ON (Krecord.ref_id = Mem.krid and Krecord.del = 0)",
							queryConditon);
			Cursor sqlResult = mDb.rawQuery(sqlString, null);
			if (sqlResult.moveToFirst()) {
				count = sqlResult.getInt(0);
			}
			sqlResult.close();

			return count;
		}
		
		
		public int getUnKnownCountOfNoteBook() {
			int count = 0;
			StringBuilder conditionStr = new StringBuilder();
			// Unknown means a level below -1 or above 15. Rows with no mems entry have a NULL
			// level and are not counted.
			conditionStr.append("  where del = 0 AND (level < -1 or level > 15)");

			String sqlStr = String
					.format("SELECT count(Krecord.ref_id) FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s",
							mTableName, conditionStr.toString());
			Cursor cursor = mDb.rawQuery(sqlStr, null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
			return count;
		}
		
		
		
		public int getRememberOfNoteBook() {
			int count = 0;
			StringBuilder conditionStr = new StringBuilder();
			// Counts only rows whose level is exactly 0; rows without a mems entry fail the test.
			conditionStr.append("  where del = 0 AND level = 0");

			String sqlStr = String
					.format("SELECT count(Krecord.ref_id) FROM %s as Krecord LEFT JOIN userDb.mems AS `Mem` ON (`Mem`.`krid` = `Krecord`.`ref_id`) %s",
							mTableName, conditionStr.toString());
			Cursor cursor = mDb.rawQuery(sqlStr, null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
			return count;
		}
		
		
		
		
		
		
		
	/**
	 * Selects every row with sync other than 1, which covers rows that addNote inserts and
	 * removeNote marks, and passes them to the inherited dataForSync to build the result.
	 */
	public String dataForSync() {
		String sqlStr = String.format("select * from %s where sync != 1",
				mTableName);
		return dataForSync(sqlStr);
	}



}
