/*
 * Reads and writes a user's fixed preference columns in userDb.userprefs and joins them with extra
 * key/value preferences from ExtPrefs. The extra keys read are those of extDefaultValues, so that
 * map must be filled before userPrefById() or dataForSync() can return any extra values. save()
 * updates the user's row or inserts one with sync 0, and dataForSync() builds a JSON array of the
 * row plus the extra values. importData() replaces the whole table from comma-separated lines.
 */
package com.zensara.database.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/************************************************************************************************************
 * userprefs table: user preferences
 * client update:
 * 			saving a preference updates the timestamp and clears the sync flag,
 * 			so dataForSync() returns the changed record
 ************************************************************************************************************/
public class UserPrefs extends DataTable {

	public UserPrefs(SQLiteDatabase db) {
		super(db, "userDb.userprefs");
	}
	
	/**
	 * Its key set chooses which ExtPrefs keys are loaded; an empty map means no extra values are
	 * read.
	 */
	public Map<String, String> extDefaultValues = new HashMap<String,String>();
	
	/**
	 * Column and field names differ: review_order fills study_item_order, review_pattern fills
	 * study_pattern and show_new_answer fills show_first_study_answer. Without a row, the UserPref
	 * keeps its constructor defaults.
	 */
	public UserPref userPrefById(int uid) {
		String uid_mongo = id2MongoId(uid, "users");
		String sqlStr = String
				.format("select skin_id, review_order, review_pattern, easyread, show_new_answer, pause_yes, pause_no from userDb.userprefs where uid = '%s'",
						uid_mongo);
		
		UserPref pref = new UserPref();
		Cursor result = mDb.rawQuery(sqlStr, null);
		if (result.moveToFirst()) {
			int _col_index = 0;
			pref.skin_id = result.getInt(_col_index++);
			pref.study_item_order = result.getInt(_col_index++);
			pref.study_pattern = result.getInt(_col_index++);
			pref.easyread = result.getInt(_col_index++);
			pref.show_first_study_answer = result.getInt(_col_index++);
			pref.pause_yes = result.getInt(_col_index++);
			pref.pause_no = result.getInt(_col_index++);
	     }
		result.close();
		    
		//query for ext key/value pair
		Set<String> keys = extDefaultValues.keySet();
		// No sync buffer is passed because only the values are wanted; empty values are left out
		// of the result.
		Map<String, String> keyValues = Database.instance().ExtPrefs().values(keys, null);
		
		// collect keyValues and put it to pref.extValues;
	    Iterator<Map.Entry<String, String>> entries = keyValues.entrySet().iterator();
	    while (entries.hasNext()) {
		    Map.Entry<String, String> entry = entries.next();
		    pref.extValues.put(entry.getKey(), entry.getValue());
		}
	    
		return pref;
	}
	
	// UserPref save function
	public void save(int uid, UserPref pref) {
		// check if exists
		String uid_mongo = id2MongoId(uid, "users");
		// Existence is tested by any row with this uid; both branches below write ts as now and
		// sync as 0, so the next dataForSync() returns the row.
		String sqlStr = String
				.format("select id from userDb.userprefs where uid = '%s'",
						uid_mongo);
		String selectStr = "";
		
		long now = ErUtil.adjustedNowUtc();
		Cursor result = mDb.rawQuery(sqlStr, null);
		if (result.moveToFirst()) {
			// need update
			sqlStr = String
					.format("update userDb.userprefs set skin_id=%d, review_order=%d, review_pattern=%d, easyread=%d, show_new_answer=%d, pause_yes=%d, pause_no=%d, ts=%d, sync = 0 where uid='%s'",
							pref.skin_id, pref.study_item_order, pref.study_pattern, pref.easyread,
							pref.show_first_study_answer, pref.pause_yes, pref.pause_no, now, uid_mongo);
			
		} else {
			// The new row's id is whatever lastId returns for this table.
			int id = lastId("userDb.userprefs");

			String columnStr = "id,skin_id, review_order,review_pattern,easyread,show_new_answer,pause_yes,pause_no,ts,uid,sync";
			selectStr = String.format(
					"%d, %d, %d, %d, %d, %d, %d, %d, %d,'%s', 0"
					, id, pref.skin_id, pref.study_item_order,
					pref.study_pattern, pref.easyread, pref.show_first_study_answer, pref.pause_yes, pref.pause_no, now, uid_mongo);

			sqlStr = String.format("insert into userDb.userprefs (%s) values(%s)",
					columnStr, selectStr);
		}
		result.close();

		mDb.execSQL(sqlStr);
	}
	
	public String dataForSync(int uid) {
		String uid_mongo = id2MongoId(uid, "users");
		String syncCondition = ""; 
				
		// Starts at "1". values() resets it and sets "0" when any returned extra value is
		// unsynced; with no extra keys it is left untouched and stays "1".
		StringBuffer sync = new StringBuffer("1");
		Set<String> keys = extDefaultValues.keySet();
		Map<String, String> keyValues = Database.instance().ExtPrefs().values(keys, sync);
		
		// When every extra value is synced, only an unsynced row is selected. When any extra value
		// is unsynced, the row is returned whatever its own flag, so the extra values go out with
		// it.
		if (Integer.parseInt(sync.toString()) != 0 ) {
			syncCondition = "and sync != 1";			
		}
		
		String sqlStr = String.format(
				"select uid,skin_id, review_order, review_pattern, easyread, show_new_answer, pause_yes, pause_no, ts from userDb.userprefs where uid = '%s' %s ", uid_mongo, syncCondition);

		// Stays "" when the query finds no row, for example when the row and every extra value are
		// already synced.
		String data = "";
		Cursor sqlResult = mDb.rawQuery(sqlStr, null);
		if (sqlResult.moveToFirst()) {
			ArrayNode arr = JsonNodeFactory.instance.arrayNode();
			do {
				ObjectNode node = JsonNodeFactory.instance.objectNode();

				int cols = sqlResult.getColumnCount();

				int _col_index = 0;

				for (int j = 0; j < cols; j++, _col_index++) {
					// Every column is sent as a string; SQL NULL or the text "null" becomes "".
					String val = sqlResult.getString(_col_index);

					if (val == null || val.equals("null"))
						val = "";
					
					// When extra values are unsynced, ts is replaced by the current adjusted time
					// instead of the stored one.
					if( sqlResult.getColumnName(_col_index).equals("ts") ) {
						if (Integer.parseInt(sync.toString()) == 0) {
							val = String.format("%d", ErUtil.adjustedNowUtc());
						}
					}

					node.put(sqlResult.getColumnName(_col_index), val);
			    }

			    // collect keyValues and put it to data;
			    Iterator<Map.Entry<String, String>> entries = keyValues.entrySet().iterator();
			    while (entries.hasNext()) {
				    Map.Entry<String, String> entry = entries.next();
				    node.put(entry.getKey(), entry.getValue());
				}
			    
				arr.add(node);
			} while (sqlResult.moveToNext());
			data = arr.toString();
		}

		sqlResult.close();
			
		return data;
	}
	
	public int importData(String[] columns, String data) {
		int rtv = 0;
		// Empty input returns 0 before any transaction or delete, so the existing rows stay.
		if (data.length() == 0) 
			return rtv;
		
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
				// Lines whose field count differs from the column count are skipped. split without
				// a limit drops trailing empties, so "a,b," counts as two fields.
				String[] fields = lines[row].split(",");
				if( fields.length != columns.length )
					continue;
				
				insert_stat.clearBindings();			
				for (int col=0;col<columns.length;col++) {
					if (fields[col].equals("&"))
						fields[col] = "";
					insert_stat.bindString(col+1, col<fields.length?fields[col]:"");
				}
				insert_stat.executeInsert();
			}
		} catch (Exception e) {
			// The catch only logs, so an error ends the loop at that line without undoing
			// anything.
			Log.e("test", "import userprefs  error i=" + row + e.toString());
		}
		insert_stat.close();
		// The transaction is marked successful even after a caught error, so the delete and the
		// lines inserted before the error are committed.
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		
		// rtv stays 0 after the early return, so the result is the line count with skipped lines
		// included; three lines with one skipped still returns 3.
		return rtv==0?lines.length:-1;
	}
}
