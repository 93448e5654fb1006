/*
 * Groups a list of integer ids under a book's pkid, bkid and order, which default to zero or
 * empty.
 */
package com.zensara.database.krecord;

import java.util.ArrayList;
import java.util.List;

public class BookKrecords {
    public int     pkid = 0;
    public String  bkid = "";
    public int     order = 0;
    public List<Integer> ids = new ArrayList<Integer>();
}
