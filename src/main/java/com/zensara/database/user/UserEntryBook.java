/*
 * Maps a bkid to each user and key in userDb.entry_books, with a sync flag. setBkid() writes a
 * local value with sync 0 and the current ts, and getBkid() reads it back. dataForSync() lists
 * unsynced rows, and update() writes a batch of rows with sync 1 in one transaction. The static
 * createTable() and dropTable() act on a table named entry_books in the database passed in.
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.util.device.ErUtil;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class UserEntryBook extends DataTable
{
	public UserEntryBook(SQLiteDatabase db) 
	{
		super(db, "userDb.entry_books");
	}
	
	/**
	 * Selects the user's rows whose sync is not 1 and passes the query to the inherited
	 * dataForSync(String).
	 */
	public String dataForSync(int uid) {
		String uid_mongo = id2MongoId(uid, "users");
		String sqlStr = "select * from "+ mTableName 
										+ " where uid ='" + uid_mongo + "' and sync != 1";
		
		return dataForSync(sqlStr);
	}
	
	public int setBkid(int uid, String key, String bkid) {
		int rtv = 0;
		// A null or empty bkid is ignored and 0 is returned.
		if (bkid == null || bkid.length() == 0)
			return rtv;
		
		String uid_mongo = id2MongoId(uid, "users");
		ObjectNode row = JsonNodeFactory.instance.objectNode();
		row.put("uid", uid_mongo);
		row.put("bkid", bkid);
		
		row.put("key", key);
		row.put("ts", ErUtil.adjustedNowUtc()); 
		row.put("sync", 0);
		
		String where = "uid=" + DatabaseUtils.sqlEscapeString(uid_mongo)
				+ " and key=" + DatabaseUtils.sqlEscapeString(key);
		
		// updateRow receives a where clause matching this escaped uid and key.
		rtv = updateRow(row, where, null);
		
		return rtv;
	}
	
	public String getBkid(int uid, String key) {
		String bkid = "";
		
		String uid_mongo = id2MongoId(uid, "users");
		String sqlStr = "select bkid from "+ mTableName 
										+ " where uid = ? and key = ?";

		Cursor result = mDb.rawQuery(sqlStr, new String[] { uid_mongo, key });
		if( result.moveToFirst() ) {
			bkid = result.getString(0);
		}
		result.close();
		return bkid;
	}
	
	/**
	 * Returns 0. An exception from any row propagates to the caller, and because
	 * setTransactionSuccessful is not reached, the whole batch is rolled back.
	 */
	public int update(JsonNode rows) {
		int rtv = 0;
		mDb.beginTransaction();
		try {
			for (int i=0; i<rows.size(); i++) {
				ObjectNode row = (ObjectNode)rows.get(i);
				String uid = getFieldValue(row, "uid");
				String key = getFieldValue(row, "key");	
				
				// Each row object is changed in place to sync 1 before it is written.
				row.put("sync", 1);
				
				String where = "uid=" + DatabaseUtils.sqlEscapeString(uid)
						+ " and key=" + DatabaseUtils.sqlEscapeString(key);
				updateRow(row, where, null);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	    
		return rtv;
	}
	
	public static void createTable(SQLiteDatabase db) {
		// Has no IF NOT EXISTS, so execSQL throws when the table already exists.
		String sql = "CREATE TABLE `entry_books`";
		sql += " (";
		sql += "`id` int(11) NOT NULL PRIMARY KEY,";
		sql += "`uid` char(24) NOT NULL,";
		sql += "`key` char(100) NOT NULL,";
		sql += "`bkid` char(24) NOT NULL,";
		sql += "`sync` tinyint(4) NOT NULL,";
		sql += "`ts` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP";
		sql += ");";		
		db.execSQL(sql);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		// Has no IF EXISTS, so execSQL throws when the table is absent.
		String sql = "DROP TABLE `entry_books`";		
		db.execSQL(sql);
	}

}
