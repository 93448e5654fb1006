/*
 * Stores preference strings by key in userDb.extprefs, each with a sync flag. createTable() builds
 * the table if it is absent, and value() and values() read one key or many. setValue() first
 * ensures the table exists, then updates an existing key or inserts a new one; setValues() calls
 * it once per map entry. Read errors are logged and give empty or partial results instead of
 * exceptions.
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/************************************************************************************************************
 * extprefs table: extension user preferences, stored as key/val pairs with a sync flag
 ************************************************************************************************************/
public class ExtPrefs extends DataTable {

	public ExtPrefs(SQLiteDatabase db) {
		super(db, "userDb.extprefs");
	}
	
	//create table, if not exists.
	public void createTable() {
		// key is the primary key, so each key has at most one row; sync defaults to 1 when an
		// insert leaves it out.
		String createsql = "create table IF NOT EXISTS userDb.extprefs(" +
				"key varchar(64) NOT NULL PRIMARY KEY, val TEXT DEFAULT NULL, sync TINYINT DEFAULT 1" +
				")";
		// Failures are logged and swallowed, so callers continue even if the table could not be
		// created.
		try {
			mDb.execSQL(createsql);
		} catch(Exception e) {
			Log.e("db", e.toString());
		}
	}

	/**
	 * Returns "" when the key is missing or the query fails.
	 */
	public String value(String key) {
		String val = "";
		try {
			String sqlStr = "select val from userDb.extprefs where key=?";
			Cursor result = mDb.rawQuery(sqlStr, new String[] { key });
			if( result.moveToFirst() ) {
				val = result.getString(0);
			}
			result.close();
		} catch(Exception e) {
			Log.e("db", e.toString());
			val = "";
		}
		return val;
	}
	
	/**
	 * Only non-empty values are returned. If sync is given, it ends up holding "0" when any
	 * non-empty row read is not synced, else "1"; an empty key set returns an empty map and leaves
	 * sync untouched.
	 */
	public Map<String, String> values(Set<String> keys, StringBuffer sync) {
		Map<String, String> rtv = new HashMap<String, String>();
		if( keys.size() > 0 ) {
			try {
				if( sync != null ) {
					// Reset to "1" before reading, so an old value in the caller's buffer cannot
					// carry into the result.
					sync.delete(0, sync.length());
					sync.append("1");
				}

				// one placeholder per key
				String strKeys = "";
				// Builds "?,?,?" for three keys, and the trailing comma is cut below; the
				// keys.size() > 0 guard keeps that substring end from becoming -1.
				for( String key : keys ) {
					strKeys += "?";
					strKeys += ",";
				}
				strKeys = strKeys.substring(0, strKeys.length() - 1);

				String sqlStr = String.format("select key, val, sync from userDb.extprefs where key in(%s)", strKeys);
				// Binds follow the set's iteration order, the same order used to count the
				// placeholders.
				Cursor result = mDb.rawQuery(sqlStr, keys.toArray(new String[0]));
				if( result.moveToFirst() ) {
					do {
						String val = result.getString(1);
						if( val.length() > 0 ) {
							rtv.put(result.getString(0), val);

							if( sync != null && result.getInt(2) == 0 ) {
								sync.delete(0, sync.length());
								// Only the value 0 reaches this point, so sync becomes "0" and
								// stays "0" for later rows.
								sync.append(String.format("%d", result.getInt(2)));
							}
						}
					} while(result.moveToNext());
				}
				result.close();
			} catch(Exception e) {
				Log.e("db", e.toString());
			}
		}
		return rtv;
	}
	
	/**
	 * Calls createTable() first, so a write works even before the table exists.
	 */
	public void setValue(String key, String val, int sync) {
		createTable();
		
		String sqlStr = "select val from userDb.extprefs where key=?";
		Cursor result = mDb.rawQuery(sqlStr, new String[] { key });
		boolean changed = false;
		Object[] bindArgs;
		// An existing key keeps its row and gets the new val and sync; otherwise a new row is
		// inserted.
		if( result.moveToFirst() ) {
			String oldVal = result.getString(0);
			if (oldVal != val) 
				changed = true;
			sqlStr = "update userDb.extprefs set val=?, sync = ? where key=?";
			bindArgs = new Object[] { val, sync, key };
		} else {
			sqlStr = "insert into userDb.extprefs(key, val, sync) values(?, ?, ?)";
			bindArgs = new Object[] { key, val, sync };
			changed = true;
		}
		result.close();
		mDb.execSQL(sqlStr, bindArgs);
		
		if( changed ) {
			if (key.equals("avatar")) {
			}
		}
	}
	
	/**
	 * Applies setValue to each entry with the same sync flag. The calls are not wrapped in a
	 * transaction, so a failure midway leaves the earlier keys written.
	 */
	void setValues(Map<String, String> kvs, int sync) {
		Iterator<Map.Entry<String, String>> entries = kvs.entrySet().iterator();
			   
		while (entries.hasNext()) {
		    Map.Entry<String, String> entry = entries.next();
		    setValue(entry.getKey(), entry.getValue(), sync);
		}
	}
}
