/*
 * Serializable snapshot of reading progress: page index, total pages, percent read and a read-time
 * string.
 */
package com.zensara.easyread.reader.model.reader;

import java.io.Serializable;

public class ReadStatistics implements Serializable{
	private static final long serialVersionUID = 1L;
	public int pageIndex;
	public int pageTotal;
	public int readPercent;
	public String readTime;
}
