/*
 * Reads a cached unlearned-word count for a user and book from the user_book_count_caches table.
 * It also keeps per-book rank counts in the key-value Cache under keys built from the book id.
 * putData writes a timestamp, an entry count and indexed rank/count pairs. getData walks those
 * indices up to the stored count, and getTs returns the stored timestamp. Table queries first map
 * the numeric user id to its string id via id2MongoId.
 */
package com.zensara.database.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.pref.Cache;
import com.zensara.util.device.ErUtil;

import java.util.HashMap;
import java.util.Map;

// 该类用于管理 user_book_count_caches 表。用于单词本单词分类统计的缓存数据。
public class UserBookCountCache extends DataTable {
    public UserBookCountCache(SQLiteDatabase db) {
        super(db, "userDb.user_book_count_caches");
    }

    // 计算单词本中未学习的单词个数
    public int countOfUnLearned(int userId, String book_mongoId) {
        // -1 is returned when no row matches, so callers can tell "nothing cached" from a cached
        // zero.
        int count = -1;
        String user_mongoId = id2MongoId(userId, "users");
        // Only the rank 0 row is read, and "created >= 0" admits any non-negative timestamp; if
        // several rows match, the first one wins.
        String sqlStr = String.format("select count from userDb.user_book_count_caches where uid = '%s' and bkid = '%s' and rank = %d and created >= %d", user_mongoId, book_mongoId, 0, 0);
        Cursor sqlResult = mDb.rawQuery(sqlStr, null);
        if (sqlResult.moveToFirst()) {
            count = sqlResult.getInt(0);
        }

        sqlResult.close();
        return count;
    }

    //读取单词本单词分类统计数据
    public Map<Integer, Integer> getData(String bkid) {
        Map<Integer, Integer> results = new HashMap<Integer, Integer>();
        // With nothing stored the size defaults to 0 and an empty map comes back. Each index uses
        // two keys; for book "b1" and i = 0 they are "book_b1_rank_index_0" (the rank) and
        // "book_b1_rank_index_0_val" (its count).
        int size = Cache.instance().getInt(String.format("book_%s_rank_count_size", bkid), 0);
        for (int i = 0; i < size; ++i) {
            int rank = Cache.instance().getInt(String.format("book_%s_rank_index_%d", bkid, i), 0);
            int count = Cache.instance().getInt(String.format("book_%s_rank_index_%d_val", bkid, i), 0);
            // If two indices hold the same rank, the later index overwrites the earlier one.
            results.put(rank, count);
        }

        return results;
    }

    // 读取单词本单词分类统计数据时间戳
    public long getTs(String bkid) {
        return Cache.instance().getLong(String.format("book_%s_rank_count_ts", bkid), 0);
    }

    // 保存单词本单词分类统计数据
    public boolean putData(String bkid, Map<Integer, Integer> rankCounts, long lastTime) {
        boolean result = true;
        // The stored timestamp is the later of the adjusted current time and lastTime; with now =
        // 1000 and lastTime = 1500, 1500 is stored.
        long ts = ErUtil.adjustedNowUtc();
        if (lastTime > ts)
            ts = lastTime;
        Cache.instance().putLong(String.format("book_%s_rank_count_ts", bkid), ts);
        // Keys left from an earlier, larger save stay in the Cache, but getData never reads them
        // because it stops at this size.
        Cache.instance().putInt(String.format("book_%s_rank_count_size", bkid), rankCounts.size());
        int index = 0;
        for (Map.Entry<Integer, Integer> entry : rankCounts.entrySet()) {
            int rank = entry.getKey();
            int count = entry.getValue();

            Cache.instance().putInt(String.format("book_%s_rank_index_%d", bkid, index), rank);
            Cache.instance().putInt(String.format("book_%s_rank_index_%d_val", bkid, index), count);

            index++;
        }

        // Always true; nothing above changes result.
        return result;
    }

    /**
     * Deletes table rows only; the Cache keys written by putData are left in place.
     */
    public void clearCount(int userId) {
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format("delete from userDb.user_book_count_caches where uid = '%s'", user_mongoId);
        mDb.execSQL(sqlStr);
    }

    public void clearCount(int userId, String bookId) {
        String user_mongoId = id2MongoId(userId, "users");
        String sqlStr = String.format("delete from userDb.user_book_count_caches where uid = '%s' and bkid='%s'", user_mongoId, bookId);
        mDb.execSQL(sqlStr);
    }
}
