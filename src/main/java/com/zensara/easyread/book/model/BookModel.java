package com.zensara.easyread.book.model;

import com.zensara.easyread.book.bookItem.Book;
import com.zensara.easyread.book.model.epub.EpubBook;
import com.zensara.easyread.book.model.html.HtmlBook;
import com.zensara.easyread.book.model.txt.TxtBook;

public class BookModel {
	/**
	 * Open a book by it's file path, return null if the book is invaild.
	 * @param path The book file path.
	 * @param type The book file type, such as htm, html, xhtml, txt, epub.
	 * @return the Book object.
	 */
	public Book openBook(String path, String type) {
		Book book = null;

		if (type.compareToIgnoreCase("rss") == 0) {
			// rss is not supported.
		} else {
			if ((type.compareToIgnoreCase("html") == 0) ||
				(type.compareToIgnoreCase("htm") == 0) ||
				(type.compareToIgnoreCase("xhtml") == 0)) {
				book = new HtmlBook();
			} else if (type.compareToIgnoreCase("txt") == 0) {
				book = new TxtBook();
			} else if (type.compareToIgnoreCase("epub") == 0) {
				book = new EpubBook();
			}
		}

		if (book != null) {
			if (!book.open(path)) {
				book = null;
			}
		}

		return book;
	}
}
