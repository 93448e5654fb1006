/*
 * Serializable record of one book's file path, format and metadata. BookManager matches entries by
 * path, writes lists of them to er-bookinfo.dat, and sets isLoaded once metadata has been read
 * from the book.
 */
package com.zensara.easyread.reader.bookManager;

import com.zensara.easyread.book.bookItem.Author;
import com.zensara.easyread.book.bookItem.Cover;
import com.zensara.easyread.book.bookItem.Publisher;

import java.io.Serializable;

public class BookInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static enum BookType {BOOK_TYPE_EPUB, BOOK_TYPE_HTML, BOOK_TYPE_TXT};
	
	public String	path = "";
	public BookType type;
	public String title = "";
	public Cover cover;
	public Author author;
	public Publisher publisher;
	public String language = "";
	public boolean isLoaded = false;
	public boolean isOpened = false;
}
