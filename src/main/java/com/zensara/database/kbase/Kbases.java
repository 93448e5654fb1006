/*
 * Reads rows of the kbases table into Kbase objects and turns rank codes into SQL conditions on a
 * level column. Each loader runs a raw query, copies the columns by position into a new Kbase and
 * hands the JSON settings text to parseSettings, which fills the schemes and ranks. In the list
 * loaders, a row with empty settings borrows the settings of the row with id 1 when that row was
 * read earlier in the same scan. loadKbaseList and getEvaluateKbaseIds restrict rows to the ids
 * from getValidKbiids. getLevelCondOfKrank relies on levelRange, which prefers the kbase's own
 * ranks and falls back to a built-in level table.
 */
package com.zensara.database.kbase;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

@SuppressLint("UseSparseArrays")
public class Kbases extends DataTable {
    public Kbases(SQLiteDatabase db) {
        super(db, "kbases");
    }

    /**
     * Same list as loadKbaseList: rows whose iid is among the valid ids, or, when none match, rows
     * joined with easyrote.
     */
    public List<Kbase> allValidKbases() {
        return loadKbaseList();
    }

    /**
     * Builds a SQL condition for a rank code: 0 means a NULL level, -1 level -1, -2 df above 3
     * with level not -1 and outside rank 5's span, -100 levels outside -1..15, -200 level 0,
     * 1/3/4/5 that rank's span, 255 everything. Any other code appends nothing, so the result is
     * only the nrt test or an empty string. kbase is read only for -2 and 1/3/4/5, iskbase only
     * for 255.
     */
    public String getLevelCondOfKrank(int krank, boolean with_nrt, Kbase kbase, boolean iskbase) {

        StringBuffer rtv = new StringBuffer();
        switch (krank) {
            case 0:
                rtv.append("(level IS NULL)");
                break;

            case -1:
                rtv.append("level=-1");
                break;

            case -2: {
                Pair<Integer, Integer> levelrange = levelRange(kbase, 5);
                // With the built-in rank 5 span (15, 15) this yields (df > 3 AND level != -1 AND
                // (level< 15 OR level > 15)), i.e. any level other than -1 and 15.
                String qryCond = String.format("(df > 3 AND level != -1 AND (level< %d OR level > %d))", levelrange.first, levelrange.second);
                rtv.append(qryCond);
            }
            break;

            case -100: {
                rtv.append(String.format("(level > %d OR level < -1)", 15));
            }
            break;

            case -200: {
                rtv.append("level = 0"); // 此为没有进入测试界面的知识
            }
            break;

            case 1:
            case 3:
            case 4:
            case 5: {
                Pair<Integer, Integer> levelrange = levelRange(kbase, krank);
                String qryCond = String.format("(level>= %d AND level <= %d)", levelrange.first, levelrange.second);
                rtv.append(qryCond);
            }
            break;

            case 255: {
                // For a kbase, levels strictly between -1 and 16; otherwise a condition that is
                // always true.
                if (iskbase) {
                    rtv.append("(level > -1 and level < 16)");
                } else {
                    rtv.append("1=1");
                }
            }
            break;

        }

        if (with_nrt) {
            // The length check keeps the clause from starting with "and" when krank matched no
            // case.
            if (rtv.length() > 0)
                rtv.append(" and ");

            rtv.append(String.format("nrt <= %d", ErUtil.adjustedNowUtc()));
        }

        return rtv.toString();
    }

    /**
     * The upper bound is always 15; the lower bound comes from the kbase's ranks for LEARNING
     * (rank 1) and FINISHED (rank 4). With the default ranks, LEARNING gives (1, 15) and FINISHED
     * gives (10, 15); ALL and any other scope give (-1, 15).
     */
    public Pair<Integer, Integer> levelRange(Kbase kbase, Kbase.RANK_SCOPE rankScope) {
        Pair<Integer, Integer> rtv;

        switch (rankScope) {
            case RANK_SCOPE_ALL: {
                rtv = Pair.create(-1, 15);
            }
            break;
            case RANK_SCOPE_LEARNING: {
                rtv = Pair.create(levelRange(kbase, 1).first, 15);
            }
            break;
            case RANK_SCOPE_LEARNED: {
                rtv = Pair.create(1, 15);
            }
            break;
            case RANK_SCOPE_FINISHED: {
                rtv = Pair.create(levelRange(kbase, 4).first, 15);
            }
            break;
            default:
                rtv = Pair.create(-1, 15);
                break;

        }

        return rtv;
    }

    /**
     * For a positive krank, scans kbase.ranks for the first rank with that id and returns the
     * minimum and maximum of its levels, e.g. levels [10,11,12,13,14] give (10, 14). If no such
     * rank exists, kbase or its ranks are null, or the rank's lowest level is above 15, the
     * built-in table below decides; an unlisted positive code such as 2 gets (0, 0). A zero or
     * negative krank returns itself as both bounds, e.g. -2 gives (-2, -2).
     */
    public Pair<Integer, Integer> levelRange(Kbase kbase, int krank) {
        if (krank > 0) {
            int maxLevel = -1;
            int minLevel = 9999;
            if (kbase != null && kbase.ranks != null) {
                for (int j = 0; j < kbase.ranks.size(); j++) {
                    if (krank == kbase.ranks.get(j).id) {
                        for (int k = 0; k < kbase.ranks.get(j).levels.size(); k++) {
                            if (kbase.ranks.get(j).levels.get(k) > maxLevel) {
                                maxLevel = kbase.ranks.get(j).levels.get(k);
                            }
                            if (kbase.ranks.get(j).levels.get(k) < minLevel) {
                                minLevel = kbase.ranks.get(j).levels.get(k);
                            }
                        }
                        // A rank with an empty levels list leaves minLevel at 9999, which fails
                        // this test and drops to the built-in table.
                        if (minLevel <= 15) {
                            return Pair.create(minLevel, maxLevel);
                        }
                        // Stops after the first rank with a matching id, so later ranks with the
                        // same id are ignored.
                        break;
                    }
                }
            }

            // Rank not defined by the kbase: use the built-in level ranges
            switch (krank) {
                case 255:
                    return Pair.create(0, 15);

                case 1:
                    return Pair.create(1, 7);

                case 3:
                    return Pair.create(8, 9);

                case 4:
                    return Pair.create(10, 14);

                case 5:
                    return Pair.create(15, 15);

                case -1:
                    return Pair.create(-1, -1);

                default:
                    return Pair.create(0, 0);
            }
        } else {
            return Pair.create(krank, krank);
        }
    }

    /**
     * Returns null and logs when no row has this iid. Unlike the list loaders it does not select
     * rel_kbiid, which stays 0.
     */
    public Kbase kbaseById(int kbid) {
        Kbase kbase = null;

        String sqlStr = String.format("select Kbase.iid, Kbase._id, Kbase.name, Kbase.type, Kbase.has_guide, Kbase.pronounced, Kbase.read_aided, Kbase.dict_bkid, Kbase.lang_code, Kbase.voice_pkiid, Kbase.settings from kbases as Kbase where Kbase.iid =%d", kbid);
        Cursor cursor = mDb.rawQuery(sqlStr, null);

        if (cursor.moveToFirst()) {
            int idx = 0;

            kbase = new Kbase();
            kbase.id = cursor.getInt(idx++);
            kbase.mongoId = cursor.getString(idx++);
            kbase.name = cursor.getString(idx++);
            kbase.type = cursor.getInt(idx++);
            // Flag columns count as true for any value above zero.
            kbase.has_guide = cursor.getShort(idx++) > 0;
            kbase.pronounced = cursor.getInt(idx++);
            kbase.read_aided = cursor.getShort(idx++) > 0;
            kbase.dictBkid = cursor.getString(idx++);
            // A NULL dict_bkid is stored as an empty string, so this field is not left null.
            if (kbase.dictBkid == null)
                kbase.dictBkid = "";
            kbase.langCode = cursor.getString(idx++);
            kbase.voicePkid = cursor.getInt(idx++);

            String settings;
            settings = cursor.getString(idx++);

            String def_settings = "";
            // def_settings only takes a value when this very row has id 1, so for any other id an
            // empty settings string stays empty and goes to parseSettings as is.
            if (kbase.id == 1)
                def_settings = settings;
            if (settings.length() == 0)
                settings = def_settings;

            parseSettings(kbase, settings);
        } else {
            Log.e("db", "kbases is null");
        }

        cursor.close();
        return kbase;
    }

    public int update(JsonNode row) {
        return updateRows(row, null);
    }

    /**
     * Loads every row without the valid-id filter, in the order the query returns them; an empty
     * table gives an empty list and logs an error.
     */
    public List<Kbase> allKbases() {
        List<Kbase> kbaseList = new ArrayList<Kbase>();

        String sqlStr = "SELECT Kbase.iid, Kbase._id, Kbase.name, Kbase.type, Kbase.has_guide, Kbase.pronounced, Kbase.read_aided, Kbase.dict_bkid, Kbase.lang_code, Kbase.voice_pkiid, Kbase.rel_kbiid, Kbase.settings FROM kbases as Kbase";
        Cursor cursor = mDb.rawQuery(sqlStr, null);

        if (cursor.moveToFirst()) {
            // Declared outside the loop so the settings of the row with id 1 carry over to later
            // rows with empty settings; a row read before id 1 has no fallback. Example: rows 1
            // then 5, with row 5's settings empty, parse row 5 with row 1's settings.
            String def_settings = "";
            do {
                int idx = 0;
                Kbase kbase = new Kbase();
                kbase.id = cursor.getInt(idx++);
                kbase.mongoId = cursor.getString(idx++);
                kbase.name = cursor.getString(idx++);
                kbase.type = cursor.getInt(idx++);
                kbase.has_guide = cursor.getShort(idx++) > 0;
                kbase.pronounced = cursor.getInt(idx++);
                kbase.read_aided = cursor.getShort(idx++) > 0;
                kbase.dictBkid = cursor.getString(idx++);

                if (kbase.dictBkid == null)
                    kbase.dictBkid = "";
                kbase.langCode = cursor.getString(idx++);
                kbase.voicePkid = cursor.getInt(idx++);
                kbase.rel_kbiid = cursor.getInt(idx++);

                String settings;
                settings = cursor.getString(idx++);

                if (kbase.id == 1)
                    def_settings = settings;
                if (settings.length() == 0)
                    settings = def_settings;

                parseSettings(kbase, settings);

                kbaseList.add(kbase);
            } while (cursor.moveToNext());
        } else {
            Log.e("error", "loadKbaseList failed");
        }

        cursor.close();
        return kbaseList;
    }

    /**
     * Restricts the query to the ids from getValidKbiids; if that returns no rows, it retries with
     * every kbase joined to easyrote on its iid, and logs an error when both are empty.
     */
    private List<Kbase> loadKbaseList() {
        List<Kbase> kbaseList = new ArrayList<Kbase>();
        StringBuilder conditions = new StringBuilder();
        List<Integer> kbiids = getValidKbiids();
        // Produces a clause such as " Where iid in(3,7,12)" from the ids [3, 7, 12].
        conditions.append(" Where iid in(");
        for (int i = 0; i < kbiids.size(); i++) {
            int kbiid = kbiids.get(i);
            if (i == 0) {
                conditions.append(kbiid);
            } else {
                conditions.append(",").append(kbiid);
            }
        }
        conditions.append(")");
        String sqlStr = "SELECT Kbase.iid, Kbase._id, Kbase.name, Kbase.type, Kbase.has_guide, Kbase.pronounced, Kbase.read_aided, Kbase.dict_bkid, Kbase.lang_code, Kbase.voice_pkiid, Kbase.rel_kbiid, Kbase.settings FROM kbases as Kbase" + conditions;
        Cursor cursor = mDb.rawQuery(sqlStr, null);
        if (!cursor.moveToFirst()) {
            // The first cursor is closed before the variable is reused for the fallback query.
            cursor.close();
            sqlStr = "select Kbase.iid, Kbase._id, Kbase.name, Kbase.type, Kbase.has_guide, Kbase.pronounced, Kbase.read_aided, Kbase.dict_bkid, Kbase.lang_code, Kbase.voice_pkiid, Kbase.rel_kbiid, Kbase.settings from kbases as Kbase" +
                    " inner join easyrote on (easyrote.kbiid  = Kbase.iid) " +
                    " order by Kbase.id";
            cursor = mDb.rawQuery(sqlStr, null);
        }


        if (cursor.moveToFirst()) {
            String def_settings = "";
            do {
                int idx = 0;
                Kbase kbase = new Kbase();
                kbase.id = cursor.getInt(idx++);
                kbase.mongoId = cursor.getString(idx++);
                kbase.name = cursor.getString(idx++);
                kbase.type = cursor.getInt(idx++);
                kbase.has_guide = cursor.getShort(idx++) > 0;
                kbase.pronounced = cursor.getInt(idx++);
                kbase.read_aided = cursor.getShort(idx++) > 0;
                kbase.dictBkid = cursor.getString(idx++);

                if (kbase.dictBkid == null)
                    kbase.dictBkid = "";
                kbase.langCode = cursor.getString(idx++);
                kbase.voicePkid = cursor.getInt(idx++);
                kbase.rel_kbiid = cursor.getInt(idx++);

                String settings;
                settings = cursor.getString(idx++);

                if (kbase.id == 1)
                    def_settings = settings;
                if (settings.length() == 0)
                    settings = def_settings;

                parseSettings(kbase, settings);

                kbaseList.add(kbase);
            } while (cursor.moveToNext());
        } else {
            Log.e("error", "loadKbaseList failed");
        }

        cursor.close();
        return kbaseList;
    }

    /**
     * Returns the iids that are both valid (see getValidKbiids) and have type 1 with pronounced 1;
     * the list is empty when none match.
     */
    public List<Integer> getEvaluateKbaseIds() {
        List<Integer> kbaseIds = new ArrayList<Integer>();
        StringBuilder conditions = new StringBuilder();
        List<Integer> kbiids = getValidKbiids();
        conditions.append(" Where iid in(");
        for (int i = 0; i < kbiids.size(); i++) {
            int kbiid = kbiids.get(i);
            if (i == 0) {
                conditions.append(kbiid);
            } else {
                conditions.append(",").append(kbiid);
            }
        }
        conditions.append(")");
        // The built clause already begins with Where, so the extra tests are joined with AND.
        String sqlStr = String.format("SELECT Kbase.iid FROM kbases as Kbase %s AND Kbase.type = 1 AND Kbase.pronounced = 1", conditions);
        Cursor cursor = mDb.rawQuery(sqlStr, null);

        if (cursor.moveToFirst()) {
            do {
                int idx = 0;
                kbaseIds.add(cursor.getInt(idx++));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return kbaseIds;
    }

    /**
     * Prefers the id list held in the easyrote data; only when that list is null or empty does it
     * fall back to every distinct kbiid in bookDb.books.
     */
    public ArrayList<Integer> getValidKbiids() {
        ArrayList<Integer> kbiids = Database.instance().easyrote().data().kbiids;

        if (kbiids == null || kbiids.size() == 0) {
            kbiids = new ArrayList<Integer>();
            String sqlStr = "SELECT distinct kbiid FROM bookDb.books";
            Cursor cursor = mDb.rawQuery(sqlStr, null);
            if (cursor.moveToFirst()) {
                do {
                    int idx = 0;
                    int kbiid = cursor.getInt(idx++);
                    kbiids.add(kbiid);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return kbiids;
    }

    /**
     * Rebuilds the settings fields of kbase from JSON: a missing key leaves defaultStudyOrder at 0
     * and the lists and map empty, except ranks, which fall back to the built-in set. The text is
     * parsed before any field is assigned, so unparseable text leaves all these fields as they
     * were.
     */
    private void parseSettings(Kbase kbase, String settings) {


        ObjectMapper m = new ObjectMapper();
        try {
            JsonNode dict = m.readValue(settings, JsonNode.class);
            kbase.defaultStudyOrder = 0;
            JsonNode defaultStudyOrder = dict.get("def_study_order");
            if (defaultStudyOrder != null)
                kbase.defaultStudyOrder = defaultStudyOrder.asInt(0);

            kbase.answerPrefixes = new ArrayList<String>();
            JsonNode answerPrefix = dict.get("answer_prefixes");
            if (answerPrefix != null && answerPrefix.isArray()) {
                for (int i = 0; i < answerPrefix.size(); i++) {
                    String prefix = answerPrefix.get(i).asText();
                    kbase.answerPrefixes.add(prefix);
                }
            }

            kbase.reviewSchemes = new ArrayList<Kbase.ReviewScheme>();
            JsonNode reviewSchemes = dict.get("review_schemes");
            if (reviewSchemes != null && reviewSchemes.isArray()) {
                for (int i = 0; i < reviewSchemes.size(); i++) {
                    Kbase.ReviewScheme scheme = kbase.new ReviewScheme();
                    JsonNode reviewScheme = reviewSchemes.get(i);
                    // Each inner array becomes one scheme, in order, with its elements read as
                    // ints.
                    for (int j = 0; j < reviewScheme.size(); j++) {
                        int value = reviewScheme.get(j).asInt();
                        scheme.scheme.add(value);
                    }
                    kbase.reviewSchemes.add(scheme);
                }
            }

            kbase.downgradeSchemes = new ArrayList<Kbase.DowngradeScheme>();
            JsonNode downgradeSchemes = dict.get("downgrade_schemes");
            if (downgradeSchemes != null && downgradeSchemes.isArray()) {
                for (int i = 0; i < downgradeSchemes.size(); i++) {
                    Kbase.DowngradeScheme scheme = kbase.new DowngradeScheme();
                    JsonNode downgradeScheme = downgradeSchemes.get(i);
                    for (int j = 0; j < downgradeScheme.size(); j++) {
                        scheme.scheme.add(downgradeScheme.get(j).asInt());
                    }
                    kbase.downgradeSchemes.add(scheme);
                }
            }

            kbase.upgradeSchemes = new ArrayList<Kbase.UpgradeScheme>();
            JsonNode upgradeSchemes = dict.get("upgrade_schemes");
            if (upgradeSchemes != null && upgradeSchemes.isArray()) {
                for (int i = 0; i < upgradeSchemes.size(); i++) {
                    Kbase.UpgradeScheme scheme = kbase.new UpgradeScheme();
                    JsonNode upgradeScheme = upgradeSchemes.get(i);
                    for (int j = 0; j < upgradeScheme.size(); j++) {
                        scheme.scheme.add(upgradeScheme.get(j).asInt());
                    }
                    kbase.upgradeSchemes.add(scheme);
                }
            }

            kbase.targetViewSechemes = new HashMap<Integer, Kbase.TargetViewScheme>();
            JsonNode targetViewSchemes = dict.get("target_view_schemes");
            if (targetViewSchemes != null) {
                // Looks up the keys "-1" through "15" and stores each scheme found under the level
                // plus one, so "-1" lands at 0 and "15" at 16; each present entry is expected to
                // carry all five fields.
                for (int i = -1; i <= 15; i++) {
                    String key = String.format("%d", i);
                    JsonNode targetScheme = targetViewSchemes.get(key);
                    if (targetScheme != null) {
                        Kbase.TargetViewScheme scheme = kbase.new TargetViewScheme();
                        scheme.answer = targetScheme.get("answer").asInt();
                        scheme.choice_question = targetScheme.get("choice_question").asBoolean();
                        scheme.notes = targetScheme.get("notes").asInt();
                        scheme.notes1 = targetScheme.get("notes1").asInt();
                        scheme.question = targetScheme.get("question").asInt();
                        kbase.targetViewSechemes.put(i + 1, scheme);
                    }
                }
            }

            kbase.ranks = new ArrayList<Kbase.Rank>();
            JsonNode ranks = dict.get("ranks");
            if (ranks == null) {
                // Default ranks used when the settings have none: rank 1 holds levels 1-7, rank 3
                // levels 8-9, rank 4 levels 10-14 and rank 5 level 15, matching the built-in table
                // in levelRange.
                String tmp_settings = "{\"ranks\":[{\"levels\":[1,2,3,4,5,6,7],\"rank\":1,\"name\":\"学习中\"},{\"levels\":[8,9],\"rank\":3,\"name\":\"快完成\"},{\"levels\":[10,11,12,13,14],\"rank\":4,\"name\":\"已完成\"},{\"levels\":[15],\"rank\":5,\"name\":\"学会了\"}]}";
                ObjectMapper mapper = new ObjectMapper();
                JsonNode rootNode = mapper.readValue(tmp_settings, JsonNode.class);
                ranks = rootNode.get("ranks");
            }
            if (ranks != null && ranks.isArray()) {
                for (int i = 0; i < ranks.size(); i++) {
                    Kbase.Rank rank = kbase.new Rank();
                    JsonNode rankNode = ranks.get(i);
                    // Each rank object is read for rank, name and levels; the rank value becomes
                    // the id that levelRange matches against krank.
                    rank.id = rankNode.get("rank").asInt();
                    rank.name = rankNode.get("name").asText();
                    rank.levels = new ArrayList<Integer>();
                    JsonNode levelNode = rankNode.get("levels");
                    for (int j = 0; j < levelNode.size(); j++) {
                        rank.levels.add(levelNode.get(j).asInt());
                    }
                    kbase.ranks.add(rank);
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
