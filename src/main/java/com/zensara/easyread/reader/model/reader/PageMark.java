/*
 * Serializable reading-position mark for one reader context: the data page, the page inside it,
 * the element id and its start offset, and whether the page is ready.
 */
package com.zensara.easyread.reader.model.reader;

import java.io.Serializable;

class PageMark implements Serializable{
	private static final long serialVersionUID = 1L;
	public static int MARK_HEADER_MAGIC = 0x7dc;
	public int magicNumber;
	public int contextId;
	public int dataPageIndex;
	public int pageIndexOfDataPage;
	public long elementId;
	public int  elementStartOffset;	
	public boolean pageReady;
	
	/**
	 * A new mark points at data page 0, page 0, with elementId -1 and pageReady false.
	 */
	public PageMark(int id) {
		magicNumber = MARK_HEADER_MAGIC;
		contextId = id;
		dataPageIndex = 0;
		pageIndexOfDataPage = 0;
		elementId = -1;
		elementStartOffset = 0;
		pageReady = false;
	}
	
	/**
	 * Copy constructor: it copies every field from the source except magicNumber, which is always
	 * set back to MARK_HEADER_MAGIC.
	 */
	public PageMark(PageMark mark) {
		this.magicNumber = MARK_HEADER_MAGIC;
		this.contextId = mark.contextId;
		this.dataPageIndex = mark.dataPageIndex;
		this.pageIndexOfDataPage = mark.pageIndexOfDataPage;
		this.elementId = mark.elementId;
		this.elementStartOffset = mark.elementStartOffset;
		this.pageReady = mark.pageReady;
	}
	
}
