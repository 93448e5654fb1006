/*
 * Extends BookBase with a modified string and lists of parent, child and related ids; the lists
 * start null until assigned.
 */
package com.zensara.database.books;

import java.util.List;

public class Book extends BookBase {
    public String modified = "";
    public List<String> parentIds;
    public List<String> childIds;
    public List<Integer> pkids;
    public List<Integer> kbids;
    public int qType;
}
