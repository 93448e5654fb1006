/*
 * Looks up dictionary entries by word. The local index database dict.rdb holds tables named dict_
 * plus a first letter. These map a word to an entry id, trying an exact match first and then a
 * prefix match. The id is then read from the krecords table of the dictionary picked by
 * Books().getDictPkid(). The constructor opens the index and a StarDicts set, and close releases
 * both. getListItems returns the matched entry first, followed by other prefix matches that carry
 * only id and question.
 */
package com.zensara.database.dict;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.pref.Pref;
import com.zensara.stardict.StarDicts;
import com.zensara.stardict.StarWordExplanation;
import com.zensara.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 数据库接口类。词典数据库管理类
public class EsDicts extends DataTable {
    /**
     * Stays null when no dict.rdb is found; every lookup checks it, so lookups then give -1, null
     * or an empty list.
     */
    private SQLiteDatabase m_dictDb = null;
    private StarDicts m_starDicts = null;

    public EsDicts(SQLiteDatabase db) {
        super(db, "krecords");

        openIndex();

        // The same directory is passed for both arguments.
        m_starDicts = new StarDicts(Pref.instance().krecordsDatabaseDir(), Pref.instance().krecordsDatabaseDir());
        m_starDicts.open();
    }

    public void close() {
        // m_dictDb is null when openIndex found no index file.
        if (m_dictDb != null) {
            m_dictDb.close();
        }

        m_starDicts.close();
    }

    public EsDict getItemContent(String queryKey) {
        int id = getIndexId(queryKey);
        // getIndexId returns -1 for no match, which is turned into null here.
        return id < 0 ? null : getItemContent(id);
    }

    public String getItemRefId(String queryKey) {
        int id = getIndexId(queryKey);
        return id < 0 ? null : getItemRefId(id);
    }

    public String getItemRefId(int kid) {
        String s = null;
        // The dictionary id picks both the database and the krDb_<id> schema named in the query.
        int dictPickId = Database.instance().Books().getDictPkid();
        SQLiteDatabase db = Database.instance().krecordsDb(dictPickId);
        if (db != null) {
            String sqlStr = String
                    .format("SELECT ref_id FROM krDb_%d.krecords where id = %d",
                            dictPickId, kid);
            Cursor c = db.rawQuery(sqlStr, null);
            if (c.moveToFirst()) {
                s = c.getString(0);
            }
            c.close();
        }

        return s;
    }

    public EsDict getItemContent(int kid) {
        EsDict itm = null;
        int dictPickId = Database.instance().Books().getDictPkid();
        // Here db only decides whether the query runs; getContent executes it on this table's own
        // mDb.
        SQLiteDatabase db = Database.instance().krecordsDb(dictPickId);
        if (db != null) {
            String sqlStr = String.format(
                    "SELECT id, _id, ref_id, question, answer, notes, notes1 FROM krDb_%d.krecords where id = %d",
                    dictPickId, kid);
            itm = getContent(sqlStr, null);
        }

        return itm;
    }

    /**
     * An empty list comes back when the main lookup fails. Otherwise the first element is the full
     * entry and the extra rows are capped at limitNum - 1, so limitNum = 10 gives at most 1 + 9;
     * limitNum = 1 gives only the main entry.
     */
    public List<EsDict> getListItems(String queryKey, int limitNum) {
        List<EsDict> ls = new ArrayList<EsDict>();

        EsDict dict = getItemContent(queryKey);
        if (dict != null) {
            ls.add(dict);

            if (m_dictDb != null && m_dictDb.isOpen()) {
                try {
                    // queryKey is non-empty here because getItemContent only succeeds after
                    // getIndexId checked its length.
                    char firstChar = queryKey.toLowerCase().charAt(0);
                    String tableName = "dict_" + firstChar;
                    String sqlStr = String
                            .format("SELECT id, question FROM %s where question like ? and id != %d COLLATE NOCASE limit %d",
                                    tableName, dict.id,
                                    limitNum - 1);
                    // The key is bound as a parameter with "%" appended for a prefix match, and
                    // the entry already added is excluded by id.
                    Cursor c = m_dictDb.rawQuery(sqlStr, new String[]{queryKey + "%"});
                    if (c.moveToFirst()) {
                        do {
                            EsDict content = new EsDict();
                            content.id = c.getInt(0);
                            content.question = c.getString(1);
                            ls.add(content);
                        } while (c.moveToNext());
                    }
                    c.close();
                } catch (Exception x) {

                }
            }
        }

        return ls;
    }


    /**
     * Column reads follow the select order id, _id, ref_id, question, answer, notes, notes1; a
     * different column order would fill the wrong fields.
     */
    private EsDict getContent(String sqlStr, String[] queryKeys) {
        EsDict itm = null;

        try {
            SQLiteDatabase db = this.mDb;
            Cursor c = db.rawQuery(sqlStr, queryKeys);
            if (c.moveToFirst()) {
                itm = new EsDict();
                int idx = 0;
                itm.id = c.getInt(idx++);
                itm.mongoId = c.getString(idx++);
                itm.refId = c.getString(idx++);
                // An empty ref_id falls back to the entry's own string id.
                if (itm.refId.length() == 0) {
                    itm.refId = itm.mongoId;
                }
                itm.question = c.getString(idx++);
                itm.answer = c.getString(idx++);
                itm.notes = c.getString(idx++);
                itm.notes1 = c.getString(idx++);

                itm.book_mongoId = Database.instance().Books().getDictBkid();
            }
            c.close();
        } catch (Exception e) {
            Log.e("test", e.toString());
        }
        return itm;
    }


    /**
     * Tries a case-insensitive exact match, then a prefix match; for example, "Appl" with no exact
     * row returns the first word in dict_a that starts with "appl". Returns -1 for an empty key, a
     * closed or missing index, or no match.
     */
    private int getIndexId(String queryKey) {
        int id = -1;

        try {
            if (queryKey.length() > 0 && m_dictDb != null && m_dictDb.isOpen()) {
                // The table comes from the lowercased first character, so "Apple" and "apple" both
                // use dict_a.
                char firstChar = queryKey.toLowerCase().charAt(0);
                String tableName = "dict_" + firstChar;

                String sqlStr = String
                        .format("SELECT id FROM %s where question =? COLLATE NOCASE limit 1",
                                tableName);
                Cursor c = m_dictDb.rawQuery(sqlStr, new String[]{queryKey});
                if (c.moveToFirst()) {
                    id = c.getInt(0);
                    c.close();
                } else {
                    c.close();
                    // 精确匹配失败时按前缀查找
                    sqlStr = String
                            .format("SELECT id FROM %s where question like ? COLLATE NOCASE limit 1",
                                    tableName);
                    c = m_dictDb.rawQuery(sqlStr, new String[]{queryKey + "%"});
                    if (c.moveToFirst()) {
                        id = c.getInt(0);
                    }
                    c.close();
                }
            }
        } catch (Exception x) {

        }

        return id;
    }

    /**
     * Looks in databaseDir first and then appDataDir; the do/while(false) lets break skip the
     * opening step when neither file exists. Returns whether the index ended up open.
     */
    private boolean openIndex() {
        boolean b = false;
        do {
            File f = new File(Pref.instance().databaseDir(), "dict.rdb");
            if (!f.exists()) {
                f = new File(Pref.instance().appDataDir(), "dict.rdb");
                if (!f.exists()) {
                    break;
                }
            }

            // The index is opened read-write.
            m_dictDb = SQLiteDatabase.openDatabase(f.getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            b = m_dictDb.isOpen();
        } while (false);

        return b;
    }

    /**
     * Builds an HTML fragment with each explanation's book name followed by its values, each in
     * its own paragraph. When lookup returns null, only the empty wrapper div is produced.
     */
    private String getStarDictExp(String word) {
        StringBuilder builder = new StringBuilder();
        builder.append( "<div id=\"notes_samples\">");
        List<StarWordExplanation> exps = m_starDicts.lookup(word);
        if (exps != null) {
            for (int i = 0; i < exps.size(); ++i) {
                builder.append(exps.get(i).info().bookName() + "<br>");
                List<String> values = exps.get(i).explanation();
                for (int j = 0; j < values.size(); ++j) {
                    builder.append("<p>" + values.get(j) + "</p>");
                }
                builder.append("<br>");
            }
        }
        builder.append("</div>");
        return builder.toString();
    }
}
