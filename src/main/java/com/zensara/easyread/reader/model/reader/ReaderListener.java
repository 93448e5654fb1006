/*
 * Callback fired with a page offset once that page is ready.
 */
package com.zensara.easyread.reader.model.reader;

public interface ReaderListener
{
	public void onPageReady(int offset);
}
