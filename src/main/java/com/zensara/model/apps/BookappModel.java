/*
 * Holds one lazily created root of the book app tree and keeps it in step with the database.
 * getRootItem builds and loads the root on its first call. After that it reloads only when the
 * bookapps store reports changed data, and then clears that flag. find looks up an item by id,
 * loading each node it visits so that deeper levels have children to search.
 */
package com.zensara.model.apps;

import com.zensara.database.Database;
import com.zensara.database.bookapps.Bookapps;

import java.util.Iterator;
import java.util.List;

public class BookappModel 
{
	static private BookappModel g_instance = null;
	private BookappItem m_root;
	
	private BookappModel()
	{
		// Initial to empty
		m_root = null;
	}
	
	static synchronized public BookappModel instance()
	{
		if( g_instance == null )
			g_instance = new BookappModel();
		return g_instance;
	}
	
	public BookappItem getRootItem()
	{
		// Loading root item from database
		if( m_root == null )
		{
			m_root = new BookappItem();
			m_root.load();		
		}
		else
		{
			Database database = Database.instance();			
			Bookapps bookapps = database.getBookapps();  
			if( bookapps.dataChanged() == true )
			{
				m_root.reload();
				bookapps.setDataChanged(false);
			}
		}
		
		return m_root;
	}
	
	// Searches the root's children first, then two levels deeper
	public BookappItem find( String id )
	{
		// m_root must already be set by getRootItem. Depth one is tried here; depth two runs
		// findInApp on each child of the root, and depth three on each grandchild.
		BookappItem item = findInApp( id, m_root );
		if( item == null )
		{
			List<BookappItem> childs = m_root.children();
			Iterator<BookappItem> iter = childs.iterator();
			while( iter.hasNext() == true )
			{
			    BookappItem it = iter.next();
			    item = findInApp( id, it );
			    if( item != null )
			    	break;
			}
			if( item == null )
			{
				Iterator<BookappItem> iter2 = childs.iterator();
				while( iter2.hasNext() == true )
				{
					BookappItem it = iter2.next();
					List<BookappItem> childChilds = it.children();
					Iterator<BookappItem> iter3 = childChilds.iterator();
					while( iter3.hasNext() == true )
					{
						BookappItem item3 = iter3.next();
					    item = findInApp( id, item3 );
					    if( item != null )
					    	break;
					}
					if( item != null )
						break;
				}
			}
		}
		return item;
	}
	
	private BookappItem findInApp( String id, BookappItem parent )
	{
		BookappItem item = null;
		
		List<BookappItem> childs = parent.children();
		if( childs == null )
			return null;
		Iterator<BookappItem> iter = childs.iterator();
		while( iter.hasNext() == true )
		{
			item = iter.next();
			// Loading before the id check fills this item's children, which the deeper passes in
			// find depend on.
			item.load();
			
            // Ids match case-insensitively, and the first match ends the scan.
            if( item.id().equalsIgnoreCase(id ))
            	break;
            else
            	item = null;        	
		}
		
		return item;		
	}
}
