/*
 * Reads and clears book-app rows through the database handle inherited from DataTable. getApps and
 * getBooks each read one comma-separated id column from an app's row, then resolve each id with a
 * separate query into Bookapp objects whose ordinal is that id's position in the list; ids with no
 * matching row are dropped. update ignores its JSON and empties the bookapps table, while the
 * change flag is only stored and returned for callers.
 */
package com.zensara.database.bookapps;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class Bookapps extends DataTable {
    public Bookapps(SQLiteDatabase db) {
        super(db, "bookDb.bookapps");
    }

    /**
     * No method here sets it on its own; callers write it with setDataChanged and read it with
     * dataChanged.
     */
    private boolean m_changed = false;

    /**
     * The argument is unused: every call just deletes all local rows.
     */
    public void update(JsonNode bookapps) {
        removeLocal();
    }

    public void setDataChanged(boolean bool) {
        m_changed = bool;
    }

    public boolean dataChanged() {
        return m_changed;
    }


    // returns the child apps listed in the "children" column of the given app
    public List<Bookapp> getApps(String appId) {
        Cursor f = null;
        List<Bookapp> apps;

        String sqlStr = "SELECT bookapps.children from bookapps where _id = ?";
        f = mDb.rawQuery(sqlStr, new String[]{String.valueOf(appId)});
        apps = new ArrayList<Bookapp>();
        // An unknown appId or a null children column yields an empty list, never null.
        if (f.moveToFirst()) {
            String childAppIds = f.getString(0);
            if (null != childAppIds) {
                String[] ids = childAppIds.split(",");
                for (int i = 0; i < ids.length; i++) {
                    // Ordinal is the index in the split list, not in the result, so for "a,b,c"
                    // with b missing the list holds a at ordinal 0 and c at ordinal 2.
                    Bookapp app = getApp(ids[i], i);
                    if (null != app) {
                        apps.add(app);
                    }
                }
            }
        }

        f.close();
        return apps;
    }

    public List<String> getAppIds(String appId) {
        List<String> rtv = new ArrayList<String>();
        // Returns every app id except the given one, in the order the query yields them.
        String sqlStr = "SELECT bookapps._id from bookapps where _id != ?";
        Cursor f = mDb.rawQuery(sqlStr, new String[]{String.valueOf(appId)});
        while (f.moveToNext()) {
            rtv.add(f.getString(0));
        }

        f.close();
        return rtv;
    }

    public List<Bookapp> getBooks(String bookAppId) {
        List<Bookapp> apps;

        String sqlStr = "SELECT bookapps.books from bookapps where _id = ?";
        Cursor f = mDb.rawQuery(sqlStr, new String[]{String.valueOf(bookAppId)});
        apps = new ArrayList<Bookapp>();
        // Same flow as getApps, but ids come from the books column and are resolved against the
        // books table.
        if (f.moveToFirst()) {
            String bookIds = f.getString(0);
            if (null != bookIds) {
                String[] ids = bookIds.split(",");
                for (int i = 0; i < ids.length; i++) {
                    Bookapp app = getAppBook(ids[i], i);
                    if (null != app) {
                        apps.add(app);
                    }
                }
            }
        }
        f.close();
        return apps;
    }

    public void updateStat(String bookAppId, int index, int lastLearnedChapter) {

    }


    private Bookapp getApp(String id, int ordinal) {
        Bookapp app = null;
        String sqlStr = "select _id, name, type, session_items, shortcut from bookapps where _id=?";
        Cursor f = mDb.rawQuery(sqlStr, new String[]{String.valueOf(id)});
        if (f.moveToFirst()) {
            app = new Bookapp();
            int index = 0;
            app.id = f.getString(index++);
            app.name = f.getString(index++);
            app.type = f.getInt(index++);
            // sessionCount is filled from the session_items column.
            app.sessionCount = f.getInt(index++);
            app.shortcut = f.getInt(index++);
            app.ordinal = ordinal;
        }
        f.close();
        return app;
    }

    private Bookapp getAppBook(String id, int ordinal) {
        Bookapp app = null;
        String sqlStr = "select _id, name from bookDb.books where _id=?";
        Cursor f = mDb.rawQuery(sqlStr, new String[]{String.valueOf(id)});
        if (f.moveToFirst()) {
            app = new Bookapp();
            int index = 0;
            app.id = f.getString(index++);
            app.name = f.getString(index++);

            // This query fetches only id and name, so type, session count and shortcut are zeroed.
            app.type = 0;
            app.sessionCount = 0;
            app.shortcut = 0;
            app.ordinal = ordinal;
        }
        f.close();
        return app;
    }


    private void removeLocal() {
        String sqlStr = "delete from bookDb.bookapps";
        mDb.execSQL(sqlStr);
    }
}
