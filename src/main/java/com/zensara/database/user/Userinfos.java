/*
 * Reads and bulk-loads the userDb.userinfos table, whose rows are keyed by the string id that
 * id2MongoId gives for a numeric user id. The two lookups run a single-value query through
 * getIntBySql. importData clears the table and inserts comma-separated lines inside one
 * transaction.
 */
package com.zensara.database.user;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.base.DataTable;
import com.zensara.util.log.Log;

public class Userinfos extends DataTable {

	public Userinfos(SQLiteDatabase db) 
    {
        super(db, "userDb.userinfos");
     }

	public boolean checkIntegerity(int uid)
	{
		String sqlStr = "SELECT isintegrity from userDb.userinfos where uid ='" + id2MongoId(uid, "users") + "'";
		// Any nonzero stored value counts as true.
		return (getIntBySql(sqlStr) != 0);
	}
	
	public int genderById(int uid)
	{
		String sqlStr = "SELECT gender from userDb.userinfos where uid ='" + id2MongoId(uid, "users") + "'";
		return getIntBySql(sqlStr);
	}
	
	public  int importData(String[] fields,String data)
	{
		int count =0;
		if (data.length() != 0 ) 
		{
			mDb.beginTransaction();
			String[] lines = data.split("\n");
			
			String tableName = mTableName;
			String clrSql = String.format("delete from %s ",tableName);
			mDb.execSQL(clrSql);
			SQLiteStatement stat = createInsertStatement(tableName,fields,null);
			int i = 0;
			try {
				for ( ; i < lines.length ;  i ++ ) {
					String line = lines[i];
					String [] dataList = line.split(",");
					// A line whose field count differs from fields.length is skipped without an
					// error, but it is still counted in the returned total.
					if (dataList.length != fields.length) {
						continue;
					}
					stat.clearBindings();
					for (int j = 0 ; j < fields.length ; j ++ ) {
						String content = dataList[j];
						// A lone "&" in a field stands for an empty value.
						if (content.equals("&")) {
							dataList[j] = "";
						}
						
						String bindStr = j< dataList.length ? dataList[j] : "";
						stat.bindString(j + 1, bindStr);
						
					} 
					stat.executeInsert();
				}
			}
			catch (Exception e) {
				Log.e("test", "import userinfos  error i=" + i + e.toString());
				count = -1;
			}
			stat.close();
			// Success is marked only when the loop finished without an exception. Otherwise
			// endTransaction rolls back the inserts and the delete as well, so the old table
			// contents remain.
			if (count == 0) {
				mDb.setTransactionSuccessful();
			}
			mDb.endTransaction();
			// count is changed only when an insert fails; otherwise this returns lines.length.
			if (count == 0) {
				count = lines.length;
			} else {
				count = -1;
			}
		} 
		return count;
	}

}
