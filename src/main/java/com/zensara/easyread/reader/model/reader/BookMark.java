/*
 * Serializable bookmark record: element id, offset within it, data page index, plus a title and a
 * creation-time string.
 */
package com.zensara.easyread.reader.model.reader;

import java.io.Serializable;

public class BookMark implements Serializable{
	private static final long serialVersionUID = 1L;
	public long elementId;
	public int  elementStartOffset;
	public int  dataPageIndex;
	public String title;
	public String createTime;
}
