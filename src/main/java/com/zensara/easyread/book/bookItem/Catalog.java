/*
 * Ordered list of top-level CatalogItem entries, each of which may hold nested children. setItems
 * replaces the list and addItem appends to it, while traverse flattens the whole tree in pre-order
 * so a parent always comes right before its descendants.
 */
package com.zensara.easyread.book.bookItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Catalog {
	private List<CatalogItem> m_items;
	public Catalog(){
		m_items = new ArrayList<CatalogItem>();
	}
	public int itemCount(){
		return m_items.size();
	}
	public CatalogItem item(int index){
		return m_items.get(index);
	}
	
	/**
	 * Example: top items A (child B, whose child is C) and D give A, B, C, D. The returned list is
	 * new on each call, so changing it leaves the catalog's own list untouched.
	 */
	public Collection<CatalogItem> traverse(){
		List<CatalogItem> items = new ArrayList<CatalogItem>();
		
		int n = m_items.size();
		for (int i = 0; i < n; i++){
			CatalogItem item = m_items.get(i);
			items.add(item);
			if (item.childCount() > 0){
				deepTraverseCatalogItem(item, items);
			}
		}
		return items;
	}
	
	public void setItems(Collection<CatalogItem> items){
		m_items.clear();
		m_items.addAll(items);
	}
	
	public void addItem(CatalogItem item){
		m_items.add(item);
	}
	
	private void deepTraverseCatalogItem(CatalogItem item, List<CatalogItem> items){
		int n = item.childCount();
		for (int i = 0; i < n; i++){
			CatalogItem childItem = item.child(i);
			items.add(childItem);
			if (childItem.childCount() > 0){
				deepTraverseCatalogItem(childItem, items);
			}
		}
	}
}
