/*
 * Callback with a data page index and its total page count once splitting ends.
 */
package com.zensara.easyread.reader.model.splitter;

public interface PageSplitListener {
	public void  onSplitEnded(int dataPageIndex, int totalPages);
}
