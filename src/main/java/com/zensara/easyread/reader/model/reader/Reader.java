/*
 * Contract for a paginated book reader. It opens a book from a cache path, moves between pages by
 * global index, by data page, by link or by bookmark element id, and hands out Page objects. It
 * builds a page index in the background and reports progress through a BuildIndexListener, which
 * can be cancelled. It also manages bookmarks and reading statistics. Positions are exposed both
 * as a global page index and as a data page plus a page inside it, and many methods take an offset
 * argument that uses the PAGE_OFFSET constants below.
 */
package com.zensara.easyread.reader.model.reader;

import com.zensara.easyread.book.bookItem.Catalog;
import com.zensara.easyread.reader.model.page.Page;

import java.util.List;

public interface Reader {	
	/**
	 * By their names, offsets are 0 for the current page, 1 to 3 for the pages after it, and -1
	 * and -2 for the pages before it.
	 */
	public final static int PAGE_OFFSET_CURRENTPAGE = 0;
	public final static int PAGE_OFFSET_NEXT_FIRST = 1;
	public final static int PAGE_OFFSET_NEXT_SECOND = 2;
	public final static int PAGE_OFFSET_NEXT_THIRD = 3;
	public final static int PAGE_OFFSET_PREV_FIRST = -1;
	public final static int PAGE_OFFSET_PREV_SECOND = -2;
	/**
	 * Sentinels far outside the -2..3 offset range; PAGE_INDEX_BYDATA is exactly the negation of
	 * PAGE_OFFSET_INVALID.
	 */
	public final static int PAGE_OFFSET_INVALID = 99999999;
	public final static int PAGE_INDEX_BYDATA = -99999999;
	
	public int pageCount();
	public int pageIndex();
	public int pageIndexOfDataPage();
	public int dataPageCount();
	public int dataPageIndex();	
	public String getLanguage();
	public boolean pageReading();
	
	public Catalog catalog();
	
	public int id();
	
	public void reOpenPage();
	public void close();
	public void setDataPageOperationListener(DataPageOperationListener listener);
	public void setListener(ReaderListener listener);
	/**
	 * Returns whether the book could be opened from the given cache path, type and index
	 * directory.
	 */
	public boolean open(String cachePath, String type, String indexDir);
	
	
	public void setDoublePageMode(boolean doubleMode);

	public boolean toPage(int pageIndex);
	public boolean hasNextPage(int offset);
	public boolean hasPrevPage(int offset);
	public boolean toNextPage(int offset);
	public boolean toPrevPage(int offset);
	public boolean toDataPage(int dataPageIndex, int offset);	
	public Page nextPage(int pageOffset);
	public Page prevPage(int pageOffset);
	
	/**
	 * Index building reports its start, progress, end or cancellation to the listener set through
	 * setBuildIndexListener.
	 */
	public void buildPageIndexes();
	public void clearPageIndexes();
	public void cancelBuildPageIndexes();
	public boolean isBuildPageIndexes();
	public boolean needBuildPageIndexes();
	public boolean isLastPageInDataPage();
	public void setBuildIndexListener(BuildIndexListener buildListener);
	
	public boolean isEndOfBook(int offset);
	
	public Page currentPage();
	public Page getPage(int dataPageIndex, int pageIndex);
	
	public boolean currentPageMarked(int offset);
	public boolean createBookMark(int offset);
	

	public List<BookMark> bookMarks();
	public boolean toPageByLink(String href);
	public boolean toPageByBookMark(long elementId);
	public void removeBookMark(long bookMarkId);
	public void removeCurrentBookMark(int offset);
	public ReadStatistics readStatistics();
}
