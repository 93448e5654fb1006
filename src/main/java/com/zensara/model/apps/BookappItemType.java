/*
 * Kinds of node in the book app tree, from root down to book.
 */
package com.zensara.model.apps;

public enum BookappItemType {
	APPITEM_ROOT, APPITEM_FOLDER, APPITEM_BOOK_COLLECTION, APPITEM_BOOK
}

;
