/*
 * Writes server rows into the estvocabbooks table in one transaction, matching each row by kbiid,
 * and reports failures through a count.
 */
package com.zensara.database.evaluate;

import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;
import com.zensara.util.log.Log;

import org.codehaus.jackson.JsonNode;

public class EstvocabBooks extends DataTable implements UpdateTable {

    public EstvocabBooks(SQLiteDatabase db) {
        super(db, "estvocabbooks");
    }

    @Override
    public int update(JsonNode data) {
        int errorNum = 0;
        mDb.beginTransaction();
        try {
            for (int k = 0; k < data.size(); k++) {
                JsonNode row = data.get(k);
                // The kbiid text goes into the clause unquoted, so it has to be numeric for the
                // match to work.
                String where = String.format("kbiid=%s", getFieldValue(row, "kbiid"));
                if (updateRow(row, where, null) < 0)
                    errorNum ++;
            }
            // Reached only if no exception leaves the loop, and otherwise endTransaction rolls
            // back every row written so far.
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDb.endTransaction();

        int res = 0;
        if (errorNum > 0)
        {
            // For example, 10 rows with 3 failed writes return -7.
            res = (data.size() - errorNum) * -1;
            Log.e("db", "EstvocabBooks::update errorNum = " + errorNum + ", total =" + data.size());
        }

        return res;
    }
}
