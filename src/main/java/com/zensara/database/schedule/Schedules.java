/*
 * Reads and rewrites the userDb.schedules table through the inherited mDb connection. Reads return
 * only rows where count or time is positive, copied column by column into Schedule objects.
 * update() replaces one user's rows from a JSON array inside a transaction. importData() empties
 * the whole table and reloads it from comma-separated lines, turning each kbiid field from a Kbase
 * mongoId into the local Kbase id.
 */
package com.zensara.database.schedule;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.kbase.Kbase;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class Schedules extends DataTable {

	public Schedules(SQLiteDatabase db) {
		super(db, "userDb.schedules");
	}

	/**
	 * Returns the user's schedules in id order; an unknown uid gives an empty list, not null.
	 */
	public List<Schedule> scheduleList(String uid) {
		List<Schedule> rtv = new ArrayList<Schedule>();

		String sqlStr = String
				.format("select kbiid, bkid, count, time from userDb.schedules where (count > 0 or time > 0) and uid = ? order by id");
		Cursor result = mDb.rawQuery(sqlStr, new String[] { uid });
		if (result.moveToFirst()) {
			do {
				Schedule schedule = new Schedule();
				// Column order matches the select list: kbiid, bkid, count, time.
				int _col_index = 0;
				schedule.kbaseId = result.getInt(_col_index++);
				schedule.bookId = result.getString(_col_index++);
				schedule.count = result.getInt(_col_index++);
				schedule.time = result.getDouble(_col_index++);

				rtv.add(schedule);
			} while (result.moveToNext());
		}
		result.close();
		return rtv;
	}

	/**
	 * Returns a Schedule with default field values when no row matches; when several rows match,
	 * only the first cursor row is used.
	 */
	Schedule scheduleByKbaseId(int kbiid) {
		Schedule schedule = new Schedule();

		String sqlStr = String
				.format("select kbiid, bkid, count, time from userDb.schedules where (count > 0 or time > 0) and kbiid = %d",
						kbiid);
		Cursor result = mDb.rawQuery(sqlStr, null);
		if (result.moveToFirst()) {
			int _col_index = 0;
			schedule.kbaseId = result.getInt(_col_index++);
			schedule.bookId = result.getString(_col_index++);
			schedule.count = result.getInt(_col_index++);
			schedule.time = result.getDouble(_col_index++);
		}
		result.close();
		return schedule;
	}

	/**
	 * Local rows for the user are deleted inside the transaction, so a failed insert keeps them.
	 * The method returns 0, or -1 if the update failed.
	 */
	public int update(String userId, JsonNode rows) {
		int rtv = 0;

		// insert the new rows
		mDb.beginTransaction();
		try {
			// remove local data
			removeLocal(userId);

			for (int i = 0; i < rows.size(); i++) {
				// A non-object element makes this cast throw, which lands in the catch and returns
				// -1.
				ObjectNode row = (ObjectNode)rows.get(i);
				// put replaces any uid already in the row, so every inserted row belongs to the
				// caller's user.
				row.put("uid", userId);
				insertRow(row);
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			// print the rows that failed to insert
			Log.e("Schedules", rows.toString());
			rtv = -1;
		}
		mDb.endTransaction();
		return rtv;
	}

	/**
	 * Replaces the whole table from comma-separated lines. The method returns the line count, or
	 * -1 if an insert failed.
	 */
	public int importData(String[] columns, String data) {
		int rtv = 0;
		
		// Loaded once before the loop, so each kbiid lookup scans this list instead of querying
		// per line.
		List<Kbase> kbases = Database.instance().Kbases().allKbases();

		mDb.beginTransaction();

		// split data into lines
		String[] lines = data.split("\n");

		String tableName = mTableName;
		String sqlStr = String.format("delete from %s ", tableName);
		// The delete runs inside the transaction, so when an insert fails the rollback restores
		// the old rows.
		mDb.execSQL(sqlStr);

		SQLiteStatement insert_stat = createInsertStatement(tableName,
				columns, null);
		int row = 0;
		try {
			for (; row < lines.length; ++row) {
				// Limit -1 keeps trailing empty fields, so "a,b," gives three fields. A line with
				// fewer fields than columns makes fields[col] throw; the catch handles it and the
				// method returns -1.
				String[] fields = lines[row].split(",", -1);
				insert_stat.clearBindings();
				for (int col = 0; col < columns.length; col++) {
					// map the kbase mongo id to the local kbase id
					if (columns[col].equals("kbiid")) {
						// Linear search for the Kbase whose mongoId equals the field; with no
						// match, the column is bound as an empty string. Example: a Kbase with id
						// 7 and a matching mongoId binds "7".
						String tempStr = "";
						for (int i = 0; i < kbases.size(); i++) {
							if (kbases.get(i).mongoId.equals(fields[col])) {
								tempStr += kbases.get(i).id;
								break;
							}
						}
						fields[col] = tempStr;
					} else {
						// A field that is exactly "&" is bound as an empty string.
						if (fields[col].equals("&"))
							fields[col] = "";
					}
					// Statement parameters are 1-based, so column 0 binds to parameter 1.
					insert_stat.bindString(col + 1,
							col < fields.length ? fields[col] : "");
				}
				insert_stat.executeInsert();
			}
			insert_stat.close();
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("test", "import schedules error i=" + row + e.toString());
			rtv = -1;
		}
		mDb.endTransaction();

		// The count is taken after splitting, and split drops trailing empty strings, so "a\nb\n"
		// reports 2.
		return rtv==0?lines.length:-1;
	}

	/**
	 * Deletes only this uid's rows; it runs inside update's transaction and is rolled back with
	 * it.
	 */
	private void removeLocal(String uid) {

		String tableName = mTableName;

		String sqlStr = String.format("delete from %s where uid = ?", tableName);
		mDb.execSQL(sqlStr, new Object[] { uid });
	}

}
