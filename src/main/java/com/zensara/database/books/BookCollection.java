/*
 * Binds DataTable to the bookDb.books_collections table and adds no behavior of its own.
 */
package com.zensara.database.books;

import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

public class BookCollection extends DataTable {
    public BookCollection(SQLiteDatabase db) {
        super(db, "bookDb.books_collections");
    }


}
