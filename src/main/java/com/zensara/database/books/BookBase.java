/*
 * Holds the common fields of a book and derives a display name, and whether the book has child
 * books or its own records, from its BookType code.
 */
package com.zensara.database.books;

import android.text.TextUtils;

import com.zensara.database.base.EasyRoteBaseDef.BookType;

public class BookBase {
    public int id = 0;
    public int pkid = 0;
    public String bkid = "";
    public int kbiid;
    public int itemCount = 0;
    public int count = 0;
    public int type = 0;
    public String name = "";
    public String fullName = "";
    public String author = "";

    public String getFullName() {

        // TextUtils.isEmpty treats null and "" alike, so either falls back to name.
        return TextUtils.isEmpty(fullName) ? name : fullName;
    }

    public boolean hasChildBook() {
        return (BookType.COLLECTION == type) || (BookType.HAS_CHAPTER == type) || (type == BookType.CHAPTERCOLLECTION);
    }

    public boolean hasKrecord() {
        // Exact complement of hasChildBook: every type has either child books or records, never
        // both.
        return (BookType.COLLECTION != type) && (BookType.HAS_CHAPTER != type) && (type != BookType.CHAPTERCOLLECTION);
    }
}
