/*
 * Contract for splitting a data page into pages, either whole or starting from a mark for a given
 * count. Results go to a listener and then come from getPages, and a running split can be
 * cancelled.
 */
package com.zensara.easyread.reader.model.splitter;

import com.zensara.easyread.book.datapage.DataPage;
import com.zensara.easyread.book.datapage.DataPageMark;
import com.zensara.easyread.reader.model.page.Page;

import java.util.List;

public interface PageSplitter {	
	public void	split(DataPage dataPage, PageSplitListener listener);
	public void split(DataPage dataPage, DataPageMark mark, int count, PageSplitListener listener);
	public List<Page>	getPages();
	public int contextId();	
	public void cancelSplit();
}
