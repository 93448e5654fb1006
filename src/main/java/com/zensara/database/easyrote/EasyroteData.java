/*
 * Holds one easyrote row as filled by Easyrote.data: id starts at 0, version at 1, and kbiids is
 * null until parsed.
 */
package com.zensara.database.easyrote;

import java.util.ArrayList;

public class EasyroteData {
    public String mongoId;
    public int id;
    public String app_key;
    public String name;
    public int kbaseId;
    public String book_mongoId;
    public String bookapp_id;
    public int version;
    public ArrayList<Integer> kbiids;

    public EasyroteData() {
        id = 0;
        version = 1;
    }
}
