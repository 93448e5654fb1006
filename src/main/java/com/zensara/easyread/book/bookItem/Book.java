/*
 * Contract for an opened book: open a file, read its metadata, then reach pages by index, by
 * source path, or through the catalog.
 */
package com.zensara.easyread.book.bookItem;

import com.zensara.easyread.book.datapage.DataPage;

public interface Book {
	boolean open(String filePath);
	void close();
	
	String title();
	String language();
	Author author();
	Publisher publisher();
	Cover cover();
	
	int pageCount();
	int pageIndex(String pageSrc);
	DataPage page(int pageIndex);
	Catalog catalog();
}
