/*
 * Callbacks before and after a data page is opened or closed, each given that page's index.
 */
package com.zensara.easyread.reader.model.reader;

public interface DataPageOperationListener {
	public void willOpenDataPage(int dataPageIndex);
	public void dataPageOpend(int dataPageIndex);
	public void willCloseDataPage(int dataPageIndex);
	public void dataPageClosed(int dataPageIndex);
}
