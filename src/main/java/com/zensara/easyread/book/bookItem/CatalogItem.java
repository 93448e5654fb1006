/*
 * One catalog entry: a source path with an optional "#anchor", a title, three page indexes that
 * stay at -1 until set, and an optional list of child entries that Catalog.traverse walks
 * recursively.
 */
package com.zensara.easyread.book.bookItem;

import java.util.ArrayList;
import java.util.List;

public class CatalogItem {
	private String m_src;
	private String m_title;
	private int m_dataPageIndex;
	private int m_subPageIndex;
	private int m_pageIndex;
	/**
	 * Stays null until the first addItem, so childCount reports 0 without allocating a list.
	 */
	private List<CatalogItem> m_childItems;
	public CatalogItem(){
		m_src = "";
		m_title = "";
		m_dataPageIndex = -1;
		m_subPageIndex = -1;
		m_pageIndex = -1;
		m_childItems = null;
	}
	public void setSrc(String src){
		m_src = src;
	}
	public String src(){
		return m_src;
	}
	/**
	 * Cuts at the last '#', so "ch1.html#s2" gives "ch1.html". A '#' at position 0 is not treated
	 * as a separator, so "#top" comes back whole.
	 */
	public String srcWithoutAnchor() {
		String result = m_src;
		int pos = result.lastIndexOf("#");
		if (pos > 0)
			result = result.substring(0, pos);
		return result;
	}
	/**
	 * Text after the last '#', e.g. "s2" for "ch1.html#s2"; empty when there is no '#' or it is
	 * the first character.
	 */
	public String anchor() {
		String result = "";
		int pos = m_src.lastIndexOf("#");
		if (pos > 0)
			result = m_src.substring(pos + 1);
		return result;
	}
	
	public void setTitle(String title){
		m_title = title;
	}
	public String title(){
		return m_title;
	}
	
	public void setDataPageIndex(int dataPageIndex){
		m_dataPageIndex = dataPageIndex;
	}
	public int dataPageIndex(){
		return m_dataPageIndex;
	}
	
	public void setSubPageIndex(int pageIndex){
		m_subPageIndex = pageIndex;
	}
	public int subPageIndex(){
		return m_subPageIndex;
	}
	
	public void setPageIndex(int pageIndex){
		m_pageIndex = pageIndex;
	}
	public int pageIndex(){
		return m_pageIndex;
	}
	
	public int childCount(){
		return m_childItems != null ? m_childItems.size() : 0;
	}
	/**
	 * Callers check childCount first, because with no children the list is still null.
	 */
	public CatalogItem child(int index){
		return m_childItems.get(index);
	}
	
	public void addItem(CatalogItem item){
		if (m_childItems == null)
			m_childItems = new ArrayList<CatalogItem>();
		m_childItems.add(item);
	}
}
