/*
 * Serializable pagination record for one data page: which data page it is, the page shown within
 * it, how many pages it splits into, and a map from anchor strings to the sub-page holding each
 * anchor.
 */
package com.zensara.easyread.reader.model.reader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class PageIndex implements Serializable {
	private static final long serialVersionUID = 2L;
	public int dataPageIndex;
	public int pageIndex;	//当前datapage中所展示的page索引
	public int pageCount;	//datapage中的page总数
	public Map<String, Integer> m_anchorSubPageindexes;
	
	/**
	 * Index -1 and a zero count mark a record that is not yet tied to a data page and not yet
	 * split.
	 */
	public PageIndex() {
		m_anchorSubPageindexes = new HashMap<String, Integer>();
		dataPageIndex = -1;
		pageIndex = -1;
		pageCount = 0;
	}
	
	/**
	 * Tied to a data page but not yet split, so pageIndex stays -1 and pageCount stays 0.
	 */
	public PageIndex(int theDtaPageIndex) {
		m_anchorSubPageindexes = new HashMap<String, Integer>();
		dataPageIndex = theDtaPageIndex;
		pageIndex = -1;
		pageCount = 0;
	}

	/**
	 * A repeated anchor overwrites its earlier sub-page index.
	 */
	public void setAnchorSubPageIndex(String anchor, int subPageIndex) {
		m_anchorSubPageindexes.put(anchor, subPageIndex);
	}
	
	/**
	 * Returns 0 for an unknown anchor, so a missing anchor lands on the first sub-page instead of
	 * failing.
	 */
	public int getAnchorSubPageIndex(String anchor) {
		int subPage = 0;
		if(m_anchorSubPageindexes.containsKey(anchor)) {
			subPage = m_anchorSubPageindexes.get(anchor);
		}
		
		return subPage;
	}
}
