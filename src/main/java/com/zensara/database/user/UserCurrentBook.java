/*
 * Keeps, per user and erid, the bkid last set as current in userDb.current_books, with a sync
 * flag. setCurBkid() writes sync 0 so dataForSync() picks the row up, while update() writes a
 * given row with sync 1. Both writes go through the inherited updateRow with a uid-and-erid where
 * clause. importData() replaces the whole table from comma-separated lines.
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.base.DataTable;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class UserCurrentBook extends DataTable
{
	public UserCurrentBook(SQLiteDatabase db) {
		super(db, "userDb.current_books");
	}
	
	/**
	 * Converts the local uid with id2MongoId, then hands a query for that user's rows not marked
	 * synced to the inherited dataForSync(String).
	 */
	public String dataForSync(int uid) {
		String uid_mongo = id2MongoId(uid, "users");
		String sqlStr = "select * from "+ mTableName 
										+ " where uid ='" + uid_mongo + "' and sync != 1";
		
		return dataForSync(sqlStr);
	}
	
	public int setCurBkid(int uid, String erid, String bkid) {
		int rtv = 0;
		// A null or empty bkid returns 0 without touching the table.
		if (bkid == null || bkid.length() == 0)
			return rtv;
		
		String uid_mongo = id2MongoId(uid, "users");
		ObjectNode row = JsonNodeFactory.instance.objectNode();
		row.put("uid", uid_mongo);
		row.put("bkid", bkid);
		
		row.put("erid", erid);
		// ts is stamped now and sync set to 0, so dataForSync() reports the row.
		row.put("ts", ErUtil.adjustedNowUtc()); 
		row.put("sync", 0);
		
		// sqlEscapeString quotes and escapes each value, so ids containing quotes stay inside the
		// where clause.
		String where = "uid=" + DatabaseUtils.sqlEscapeString(uid_mongo)
				+ " and erid=" + DatabaseUtils.sqlEscapeString(erid);
		
		rtv = updateRow(row, where, null);
		
		return rtv;
	}
	
	/**
	 * Returns "" when the user has no row for this erid; with several rows, only the first is
	 * used.
	 */
	public String getCurBkid(int uid, String erid) {
		String bkid = "";
		
		String uid_mongo = id2MongoId(uid, "users");
		String sqlStr = "select bkid from "+ mTableName 
										+ " where uid = ? and erid = ?";

		Cursor result = mDb.rawQuery(sqlStr, new String[] { uid_mongo, erid });
		if( result.moveToFirst() ) {
			bkid = result.getString(0);
		}
		result.close();
		return bkid;
	}
	
	public int update(JsonNode row) {
		int rtv = 0;
		
		// Changes the caller's node in place by setting sync to 1; a node that is not an
		// ObjectNode makes the cast throw.
		ObjectNode updateRow = (ObjectNode)row;
		// uid is taken from the row as it stands, with no id2MongoId conversion, unlike the
		// methods that take a local uid.
		String uid = getFieldValue(row, "uid");
		String erid = getFieldValue(row, "erid");	
		
		updateRow.put("sync", 1);
		
		String where = "uid=" + DatabaseUtils.sqlEscapeString(uid)
				+ " and erid=" + DatabaseUtils.sqlEscapeString(erid);
		rtv = updateRow(row, where, null);
		
		return rtv;
	}
	
	/**
	 * Replaces the table. On an insert error the transaction is not marked successful, so the
	 * previous rows stay and -1 is returned.
	 */
	public int importData(String[] columns, String data) {
		int rtv = 0;
		
		mDb.beginTransaction();
		
		// split data into lines
		String[] lines = data.split("\n");	   
		
		String tableName = mTableName;
		String sqlStr = String.format("delete from %s ", tableName);
		mDb.execSQL(sqlStr);
		
		SQLiteStatement insert_stat = createInsertStatement(tableName, columns, null);
		
		int row = 0;
		try {
			for (; row< lines.length; ++row) {
				// split without a limit drops trailing empty fields, and the length checks below
				// bind missing columns as "". Example: "a,b," with three columns binds "a", "b",
				// "".
				String[] fields = lines[row].split(",");
				insert_stat.clearBindings();			
				for (int col=0;col<columns.length;col++) {
					// The length check comes first so a short line never indexes past fields.
					if (col<fields.length && fields[col].equals("&"))
						fields[col] = "";
					insert_stat.bindString(col+1, col<fields.length?fields[col]:"");
				}
				insert_stat.executeInsert();
			}
		} catch (Exception e) {
			Log.e("test", "import currentbook  error i=" + row + e.toString());
			rtv = -1;
		}
		// Closed after the try, so the statement is released on success and on failure.
		insert_stat.close();
		if (rtv == 0)
			mDb.setTransactionSuccessful();
		mDb.endTransaction();
		
		return rtv==0?lines.length:-1;
	}

}
