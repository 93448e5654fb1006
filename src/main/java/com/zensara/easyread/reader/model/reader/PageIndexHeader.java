/*
 * Serializable header for a stored page index: a magic number set to INDEX_HEADER_MAGIC, the total
 * and data page counts, how many data pages are built so far, and a completion flag that starts
 * false.
 */
package com.zensara.easyread.reader.model.reader;

import java.io.Serializable;

class PageIndexHeader implements Serializable {
	private static final long serialVersionUID = 1L;
	public static int INDEX_HEADER_MAGIC = 1475;
	public int magicNumber;
	public int totalPageCount;
	public int dataPageCount;
	public int buildedCount;
	public boolean indexBuilded;
	
	public PageIndexHeader() {
		magicNumber = INDEX_HEADER_MAGIC;
		indexBuilded = false;
		totalPageCount = 0;
		dataPageCount = 0;
		buildedCount = 0;
	}
	
}
