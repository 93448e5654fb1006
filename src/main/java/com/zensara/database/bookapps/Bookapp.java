/*
 * Plain record filled by Bookapps; ordinal is the item's position in its source id list.
 */
package com.zensara.database.bookapps;

public class Bookapp {
    public String id;
    public String name;
    public int type;
    public int ordinal;
    public int sessionCount;
    public int shortcut;
}
