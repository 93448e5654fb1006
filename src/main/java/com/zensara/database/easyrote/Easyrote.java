/*
 * Reads the current client's row from the easyrote table, where er_id equals Pref's clientId, and
 * passes update data to the inherited DataTable row writer. defaultKbaseId keeps kbiid in a field
 * after the first nonzero read, while data builds a new EasyroteData on every call.
 */
package com.zensara.database.easyrote;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.pref.Pref;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class Easyrote extends DataTable {

    /**
     * Zero means not loaded yet, so when there is no matching row or the stored kbiid is 0, the
     * next call queries again.
     */
    private int m_defaultKbaseId = 0;

    public Easyrote(SQLiteDatabase db) {
        super(db, "easyrote");
    }

    public int update(JsonNode data) {
        // Passes an empty where string and null to updateRow, and DataTable decides which rows
        // these select.
        return updateRow(data, "", null);
    }

    public int defaultKbaseId()
    {
        if (m_defaultKbaseId == 0) {
            Pref pref = Pref.instance();
            String sql = String.format("select kbiid from easyrote where er_id = %d", pref.clientId());

            Cursor cursor;
            cursor = mDb.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                m_defaultKbaseId = cursor.getInt(0);
            }
            cursor.close();
        }
        return m_defaultKbaseId;
    }

    public EasyroteData data() {
        EasyroteData ret = new EasyroteData();
        Pref pref = Pref.instance();
	    String sql = String.format("SELECT _id, id, app_key, name, kbiid, bkid, bookapp_id, version, kbiids FROM easyrote " +
            "WHERE er_id=%d", pref.clientId());

        Cursor cursor;
        cursor = mDb.rawQuery(sql, null);
        // When no row matches, the returned object keeps its constructor defaults and kbiids stays
        // null.
        if (cursor.moveToFirst()) {
            // index follows the SELECT column order, so any change to those columns needs matching
            // reads below.
            int  index = 0;
            ret.mongoId = cursor.getString(index++);
            ret.id = cursor.getInt(index++);
            ret.app_key = cursor.getString(index++);
            ret.name = cursor.getString(index++);
            ret.kbaseId = cursor.getInt(index++);
            ret.book_mongoId = cursor.getString(index++);
            ret.bookapp_id = cursor.getString(index++);
            ret.version = cursor.getInt(index++);

            // kbiids holds comma-separated ids: "3,,7,3" yields [3, 7], because the empty piece is
            // skipped and the repeated 3 fails the contains check.
            String[] kbids = cursor.getString(index++).split(",");
            if (kbids.length > 0) {
                ret.kbiids = new ArrayList<Integer>();
                for (int i = 0; i < kbids.length; i++) {
                    if (kbids[i].length() > 0) {
                        int kbid = 0;
                        try {
                            kbid = Integer.parseInt(kbids[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A piece that fails to parse leaves kbid at 0, which passes this test, so
                        // 0 can appear once in the list.
                        if (kbid >= 0 && !ret.kbiids.contains(kbid)) {
                            ret.kbiids.add(kbid);
                        }
                    }
                }
            }
        }
        cursor.close();

        return ret;
    }
}
