/*
 * Contract for the controller behind the reader view. It opens and closes a book or an HTML file,
 * and navigates by link, by bookmark element id, by global page index, or by data page plus an
 * offset inside it. It manages bookmarks and the selected text, and sets the theme, listener,
 * dictionary and display switches such as double page, multi-page, vertical paging, link following
 * and single-tap behaviour. It also exposes the catalog, page counts, reading statistics and the
 * rectangles for titles and page numbers.
 */
package com.zensara.easyread.reader.view;

import com.zensara.easyread.book.bookItem.Catalog;
import com.zensara.easyread.core.box.BoxRect;
import com.zensara.easyread.core.frame.SelectedTextInfo;
import com.zensara.easyread.reader.dict.DictForReader;
import com.zensara.easyread.reader.model.reader.BookMark;
import com.zensara.easyread.reader.model.reader.ReadStatistics;
import com.zensara.easyread.reader.theme.IReaderTheme;

import java.util.List;

public interface IReaderViewController {
	public int id();
	
	public boolean isOpened();
	public boolean openBook(String bookPath);
	public boolean openHtml(String htmlPah);
	public void closeBook();
	
	public boolean toPageByLink(String href);
	public boolean toPageByBookMark(long elementId);
	/**
	 * Unlike the overload below, this one addresses a page as a data page index plus an offset
	 * inside that data page.
	 */
	public boolean toPage(int dataPageIndex, int offsetInDataPage);
	public boolean toPage(int pageIndex);
	public boolean createBookMark(int offset);
	public void removeBookMark(long bookMarkId);
	public void removeCurrentBookMark(int offset);
	public boolean currentPageMarked(int offset);
	public SelectedTextInfo selectedTextInfo();
	
	public void setTheme(IReaderTheme readerTheme);
	public void setReaderViewListener(ReaderViewListener readerViewListener);
	public void setDictForReader(DictForReader dict);
	public void setDoublePageMode(boolean isDoublePage);
	public void setShowMultiPage(boolean isMultiPage);
	public void setUseVerticalPager(boolean use);
	public void setFollowLink(boolean isFollowLink);
	public void setTurnPageBySingleTap(boolean enable);
	public void setSelectWordBySingleTap(boolean enable);
	
	public void onMarkSelectedText();	
	public void cancelSelectText();	
	
	public List<BookMark> bookMarks();
	public Catalog catalog();
	public boolean doublePageMode();
	public boolean showMultiPage();
	public boolean getFollowLink();
	public boolean getTurnPageBySingleTap();
	public boolean getSelectWordBySingleTap();
	
	public int pageCount();
	public int pageIndex();
	
	public ReadStatistics readStatistics();	
	public BoxRect titleRect(int pageIndexInDateOffset);
	public BoxRect pageNumberRect(int pageIndexInDateOffset);
}
