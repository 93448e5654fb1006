/*
 * Stores the signed-in user's vocabulary estimate history in the attached userDb database. The
 * sync column tells server rows (1) apart from rows saved here and not yet uploaded (0). update
 * deletes the user's sync 0 rows and then writes the server rows marked 1, and dataForSync selects
 * the rows to upload. saveHistory adds local rows, while estvocabsByKbase and queryEstvocabs read
 * them back.
 */
package com.zensara.database.evaluate;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class Estvocabs extends DataTable implements UpdateTable {

    public Estvocabs(SQLiteDatabase db) {
        super(db, "userDb.estvocabs");
    }

    @Override
    public int update(JsonNode data) {
        int errorNum = 0;

        // Runs before beginTransaction, so the delete is committed even if the writes that follow
        // roll back.
        removeLocal();
        mDb.beginTransaction();
        try {
            for (int k = 0; k < data.size(); k++) {
                ObjectNode row = (ObjectNode)data.get(k);
                // A row marked 1 is left out by dataForSync and is not deleted by the next
                // removeLocal.
                row.put("sync", 1);
                try {
                    // ts and kbiid must parse as ints. A row whose fields don't parse, or whose
                    // write throws, is skipped and not counted in errorNum.
                    long ts = Integer.parseInt(getFieldValue(row, "ts"));
                    long kbid = Integer.parseInt(getFieldValue(row, "kbiid"));
                    // uid is quoted through sqlEscapeString and kbiid and ts go in as numbers, so
                    // the three together pick the row to update.
                    String where = String.format("uid=%s and kbiid=%d and ts=%d",
                            DatabaseUtils.sqlEscapeString(String.valueOf(getFieldValue(row, "uid"))), kbid, ts);
                    if (updateRow(row, where, null) < 0)
                        errorNum ++;
                }catch (Exception e) {
                }
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDb.endTransaction();

        int res = 0;
        if (errorNum > 0)
        {
            // For example, 8 rows with 2 failed writes return -6, and no failures return 0.
            res = (data.size() - errorNum) * -1;
            Log.e("db", "ErEstvocabs::update errorNum = " + errorNum + ", total =" + data.size());
        }

        return res;
    }

	public String dataForSync(int userId) {
        String  user = id2MongoId(userId, "users");
        // A row whose sync is NULL is also left out, because NULL != 1 is not true in SQL.
        String  sql = String.format("select * from userDb.estvocabs where uid ='%s' and sync != 1", user);
		return dataForSync(sql);
	}

    private void removeLocal() {
        String user = id2MongoId(Pref.instance().userId(), "users");
        String sql = "delete from userDb.estvocabs where uid = ? and sync = 0";

        mDb.execSQL(sql, new Object[] { user });
    }

    public int saveHistory(long ts, int kbiid, int finish, int quantity, int elapsed) {
        int err = 0;
        int id = lastId("userDb.estvocabs");
        int userId = Pref.instance().userId();
        String user = id2MongoId(userId, "users");
        // sync is written as 0, so this row is uploaded by dataForSync and deleted by the next
        // update's removeLocal.
        String columns = "id, uid, kbiid, finish, quantity, elapsed, sync, ts";
        String values = String.format("%d, '%s', %d, %d, %d, %d, 0, %d", id, user, kbiid, finish,
                quantity, elapsed, ts);

        String sql = String.format("insert into userDb.estvocabs (%s) values(%s)", columns, values);
        mDb.execSQL(sql);

        // err never changes, so this returns 0, and a failed insert surfaces as an exception from
        // execSQL.
        return err;
    }

    public int estvocabsByKbase(int kbaseId, int userId) {
        int quantity = 0;
        String user = id2MongoId(userId, "users");
        // The newest row is chosen by the created column, not ts, and the result is 0 when the
        // user has no row for that kbiid.
        String sql = String.format("select quantity from userDb.estvocabs where kbiid = %d and " +
                "uid = '%s' order by created DESC limit 1", kbaseId, user);

        Cursor cursor;
        cursor = mDb.rawQuery(sql, null);
        if (cursor.moveToFirst())
            quantity = cursor.getInt(0);
        cursor.close();

        return quantity;
    }

    public List<Estvocab> queryEstvocabs(int kbaseId, int number) {
        List<Estvocab> lst = new ArrayList<Estvocab>();
        String sql = String.format("select finish, quantity, elapsed, ts from userDb.estvocabs " +
                "where kbiid = %d order by ts desc limit %d", kbaseId, number);
        Cursor cursor;

        cursor = mDb.rawQuery(sql.toString(), null);
        if (cursor.moveToFirst()) {
            do {
                Estvocab estvocab = new Estvocab();
                estvocab.finish = cursor.getInt(0);
                estvocab.quantity = cursor.getInt(1);
                estvocab.elapsed = cursor.getInt(2);
                estvocab.ts = cursor.getInt(3);
                // Rows come back newest first and each is put at index 0, so ts 30, 20, 10 end up
                // as a list ordered 10, 20, 30.
                lst.add(0, estvocab);
            }while (cursor.moveToNext());
        }
        cursor.close();

        return lst;
    }

}
