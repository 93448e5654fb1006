/*
 * Stores the signed-in user's exam history in userDb.exams and syncs it through a sync flag, which
 * is 0 for rows saved here and not yet uploaded and 1 for rows written from server data. update
 * deletes the user's sync 0 rows, then writes each server row matched on uid, bkid and ts, and
 * dataForSync lists the rows to upload. saveHistory and queryExams add and read rows keyed by the
 * book id bkid.
 */
package com.zensara.database.exam;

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

public class Exams extends DataTable implements UpdateTable {

    public Exams(SQLiteDatabase db) {
        super(db, "userDb.exams");
    }

    @Override
    public int update(JsonNode data) {
        int errorNum = 0;

        // The delete runs outside the transaction below, so it stays even if those writes roll
        // back.
        removeLocal();
        mDb.beginTransaction();
        try {
            for (int k = 0; k < data.size(); k++) {
                ObjectNode row = (ObjectNode)data.get(k);
                // Marks server rows 1 so that dataForSync skips them and removeLocal keeps them.
                row.put("sync", 1);
                try {
                    // Only ts has to parse. A row with a non-numeric ts, or whose write throws, is
                    // skipped without adding to errorNum.
                    long ts = Integer.parseInt(getFieldValue(row, "ts"));
                    // Here both uid and bkid are text, so each is quoted with sqlEscapeString.
                    String where = String.format("uid=%s and bkid=%s and ts=%d",
                            DatabaseUtils.sqlEscapeString(String.valueOf(getFieldValue(row, "uid"))),
                            DatabaseUtils.sqlEscapeString(String.valueOf(getFieldValue(row, "bkid"))), ts);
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
            // For example, 5 rows with 2 failed writes return -3.
            res = (data.size() - errorNum) * -1;
            Log.e("db", "Exams::update errorNum = " + errorNum + ", total =" + data.size());
        }

        return res;
    }

	public String dataForSync(int userId) {
        String  user = id2MongoId(userId, "users");
        String  sql = String.format("select * from userDb.exams where uid = '%s' and sync != 1",  user);
		return dataForSync(sql);
	}

    private void removeLocal() {
        Pref pref = Pref.instance();
        String user = id2MongoId(pref.userId(), "users");
        // Only the current Pref user's rows with sync 0 are removed.
        String sql = String.format("delete from userDb.exams where uid = '%s' and sync = 0", user);

        mDb.execSQL(sql);
    }

    public int saveHistory(long ts, int kbiid, String bkid, int count, int score, int elapsed) {
        int err = 0;
        int id = lastId("userDb.exams");
        Pref pref = Pref.instance();
        String user = id2MongoId(pref.userId(), "users");
        // The column order has to match the format arguments, so ts comes before the literal 0 for
        // sync.
        String columns = "id, uid, kbiid, bkid, count, score, elapsed, ts, sync";
        // bkid is bound as a parameter
        String values = String.format("%d, '%s', %d, ?, %d, %d, %d, %d, 0", id, user, kbiid,
                count, score, elapsed, ts);

        String sql = String.format("insert into userDb.exams (%s) values(%s)", columns, values);
        // The single ? in values receives bkid, and String.valueOf turns a null bkid into the text
        // "null".
        mDb.execSQL(sql, new Object[] { String.valueOf(bkid) });

        return err;
    }

    public List<Exam> queryExams(String bkid, int number) {
        List<Exam> lst = new ArrayList<Exam>();
        // number is formatted into the LIMIT clause, while bkid is bound through the ? passed to
        // rawQuery.
        String sql = String.format("select count, score, elapsed, ts from userDb.exams " +
                "where bkid = ? order by ts desc limit %d", number);
        Cursor cursor;

        cursor = mDb.rawQuery(sql.toString(), new String[] { String.valueOf(bkid) });
        if (cursor.moveToFirst()) {
            do {
                Exam exam = new Exam();
                exam.count = cursor.getInt(0);
                exam.score = cursor.getInt(1);
                exam.elapsed = cursor.getInt(2);
                exam.ts = cursor.getInt(3);
                // The query returns the newest ts first and each exam goes to the front, so
                // callers get the last number exams in oldest-first order.
                lst.add(0, exam);
            }while (cursor.moveToNext());
        }
        cursor.close();

        return lst;
    }
}
