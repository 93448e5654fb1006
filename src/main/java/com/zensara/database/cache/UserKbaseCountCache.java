/*
 * Caches per-rank counts for a user's knowledge base in user_krecord_count_caches, with one row
 * per user, kbase and rank. saveKbaseRankCount updates or inserts a row for each rank.
 * kbaseRankCount reads back the rows created at or after a given time. The two sum queries total
 * the counts over subsets of ranks. isCacheEmpty tests whether a user and kbase have any rows, and
 * clearCount deletes rows, also clearing m_checkedMap entries for the same scope.
 */
package com.zensara.database.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.util.device.ErUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// 该类用于管理 user_krecord_count_caches 表。用于再记忆知识库分类统计的缓存数据。
public class UserKbaseCountCache extends DataTable {

    public UserKbaseCountCache(SQLiteDatabase db) {
        super(db, "userDb.user_krecord_count_caches");
    }

    /**
     * Keyed by kbase id; clearCount empties it for all kbases or removes a single kbase's entry.
     */
    private Map<Integer, Integer> m_checkedMap = new HashMap<Integer, Integer>();

    // 提供基本知识库分类统计数据
    public Map<Integer, Integer> kbaseRankCount(int userId, int kbaseId, long lastTime) {

        String user_mongoId = id2MongoId(userId, "users");
        Map<Integer, Integer> results = new HashMap<Integer, Integer>();
        // Rows created before lastTime are skipped, so a stale cache yields an empty or partial
        // map.
        String sql = String.format("select rank, count from userDb.user_krecord_count_caches where uid = '%s' and kbiid = %d and created >= %d", user_mongoId, kbaseId, lastTime);
        Cursor cursor = mDb.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                int rank = cursor.getInt(0);
                int count = cursor.getInt(1);
                // If the query returns the same rank more than once, the last row read wins.
                results.put(rank, count);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    // 保存基本知识库分类统计数据缓存
    public boolean saveKbaseRankCount(int userId, int kbaseId, Map<Integer, Integer> rankCounts) {
        boolean result = true;
        String user_mongoId = id2MongoId(userId, "users");

        // Every row written in this call shares one timestamp, so later reads filtered by
        // kbaseRankCount keep or drop them together.
        long now = ErUtil.adjustedNowUtc();

        String tableName = "userDb.user_krecord_count_caches";
        for (Iterator<Map.Entry<Integer, Integer>> it = rankCounts.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Integer> entry = it.next();
            Integer rank = entry.getKey();
            Integer count = entry.getValue();

            // Looks for an existing row for this rank to decide between an update and an insert,
            // keeping one row per rank.
            String condition = String.format("uid='%s' and kbiid=%d and rank=%d", user_mongoId, kbaseId, rank);
            String sqlStr = String.format("select id from %s where %s", tableName, condition);
            Cursor sqlResult = mDb.rawQuery(sqlStr, null);
            // update
            if (sqlResult.moveToFirst()) {
                int id = sqlResult.getInt(0);
                sqlStr = String.format("update %s set count=%d, created=%d where id = %d", tableName, count, now, id);
            } else { // insert
                // The new row's id comes from lastId for this table.
                int id = lastId(tableName);
                // The INSERT ... SELECT of literal values inserts exactly one row.
                sqlStr = String.format("insert into %s (id, uid, kbiid, rank, count, created) select %d  as id, '%s' as uid, %d as kbiid, %d as rank, %d as count, %d as created", tableName, id, user_mongoId, kbaseId, rank, count, now);
            }
            // The cursor is closed before the write runs.
            sqlResult.close();

            mDb.execSQL(sqlStr);
        }

        // Always true; no step sets result to false.
        return result;
    }

    // 查找学习过的单词个数。
    public int getKbaseStudyCount(int userId, int kbaseId) {
        String user_mongoId = id2MongoId(userId, "users");
        // Sums the counts of every rank above 0.
        String sqlStr = String.format("select sum(count) as cnt from userDb.user_krecord_count_caches where uid ='%s' and kbiid =%d and rank > 0", user_mongoId, kbaseId);
        int studyCnt = 0;
        Cursor cursor = mDb.rawQuery(sqlStr, null);
        if (cursor.moveToFirst()) {
            studyCnt = cursor.getInt(0);
        }
        cursor.close();
        return studyCnt;
    }

    // 查找学习完成单词个数。
    public int getKbaseFinishedCount(int userId, int kbaseId) {
        String user_mongoId = id2MongoId(userId, "users");

        // Counts only ranks 1 and 2, a subset of the ranks summed by getKbaseStudyCount.
        String sqlStr = String.format("select sum(count) as cnt from userDb.user_krecord_count_caches where uid ='%s' and kbiid =%d and (rank = 1 or rank = 2)", user_mongoId, kbaseId);
        int finishedCnt = 0;
        Cursor cursor = mDb.rawQuery(sqlStr, null);
        if (cursor.moveToFirst()) {
            finishedCnt = cursor.getInt(0);
        }
        cursor.close();
        return finishedCnt;
    }

    public void clearCount(int userId) {
        m_checkedMap.clear();
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format("delete from userDb.user_krecord_count_caches where uid = '%s'", user_mongoId);
        mDb.execSQL(sqlStr);
    }

    public void clearCount(int userId, int kbaseId) {
        m_checkedMap.remove(kbaseId);
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format("delete from userDb.user_krecord_count_caches where uid = '%s' and kbiid=%d", user_mongoId, kbaseId);
        mDb.execSQL(sqlStr);
    }

    // 判断缓存是否为空
    public boolean isCacheEmpty(int userId, int kbaseId) {
        boolean empty = false;
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format("select count(*) from userDb.user_krecord_count_caches where uid = '%s' and kbiid =%d", user_mongoId, kbaseId);
        Cursor cursor = mDb.rawQuery(sqlStr, null);
        // Empty only when a count row is read and it is 0; if no row comes back, false is
        // returned.
        if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
            empty = true;
        }
        cursor.close();
        return empty;
    }

}
