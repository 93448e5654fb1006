/*
 * Represents one node of a book app tree: a root built from stored settings, or a folder or book
 * built from a database row. load fetches children lazily, asking the database for apps under a
 * root or folder and for books under anything else. It wraps each row as a child that points back
 * to this node. A loaded flag keeps repeat calls from querying again until reload clears it.
 */
package com.zensara.model.apps;

import android.net.Uri;

import com.zensara.database.Database;
import com.zensara.database.bookapps.Bookapp;
import com.zensara.database.bookapps.Bookapps;
import com.zensara.database.easyrote.EasyroteData;
import com.zensara.pref.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookappItem 
{
	private String          		mId;
	private String          		m_name;
	private BookappItem     		m_parent;
	private List<BookappItem> 	    m_children;
	private BookappItemType 		m_type;

	private boolean                 m_shortcut;
	private boolean                 m_loaded;

	/**
	 * Root constructor: init takes the id from the stored easyrote data, then the type is forced
	 * to root and the name comes from the app title preference.
	 */
	public BookappItem()
	{
		mId       = "";
		m_name    = "";
		m_parent  = null;
		m_children = null;
		m_loaded   = false;
		
		init();	

		m_type   = BookappItemType.APPITEM_ROOT;
		m_name   = Pref.instance().getAppTitleName();
	}
	
	public BookappItem( BookappItem parent, Bookapp bookApp )
	{
		mId       = bookApp.id;
		m_name    = bookApp.name;
		m_children = null;
		m_loaded   = false;

		// Any positive type value, say 2, makes a folder; 0 or below makes a book.
		m_type   = (bookApp.type > 0) ? BookappItemType.APPITEM_FOLDER : BookappItemType.APPITEM_BOOK;
		m_shortcut = bookApp.shortcut > 0;

		m_parent = parent;
	}
	
	public String id()
	{
		return mId;
	}
	public String name()
	{
		return m_name ;
	}
	public BookappItemType type()
	{
		return m_type;
	}
	public boolean shortcut()
	{
		return m_shortcut;
	}
	public int backgroundResource()
	{
		if( m_type.equals( BookappItemType.APPITEM_FOLDER ) )
			return 0;
		return 0;
	}	
	public Uri  img()
	{
		Pref pref = Pref.instance();
		String dir = pref.appImgDirForRead();
		String id = id();
		// The image path is the read directory plus bookapp_<id>.png. Null is returned when that
		// file is absent, so callers can show a fallback.
		String imgString = dir + "bookapp_" + id+".png";
		File imgFile = new File(imgString );

		Uri img = null;
		if(!imgFile.exists()){  
			img = null;
		}else {
			img =Uri.parse(imgString);
		}
		return img;
	}

	
	public BookappItem parent()
	{
		return m_parent;
	}
	public List<BookappItem> children()
	{
		return m_children;
	}
	public boolean load()
	{
		if( !m_loaded )
		{
			Database database = Database.instance();			
			Bookapps bookApps = database.getBookapps();
			// A null or empty id is stored as "0" before querying.
			if( mId == null || mId.compareTo("") == 0 )
				mId = "0";

			List<Bookapp> apps = null;
			
            if( m_type != BookappItemType.APPITEM_FOLDER && 
            	m_type != BookappItemType.APPITEM_ROOT )
            { 
			     apps = bookApps.getBooks( mId );
			}
			else
			{
				apps = bookApps.getApps( mId );
			}
            // With no rows no list is created, so children() returns null after a first load that
            // finds nothing.
            if( apps.size() > 0 )
            {
    			m_children = new ArrayList<BookappItem>();

            	for( Bookapp app : apps )
            	{
            		BookappItem item = new BookappItem( this, app );
            		m_children.add( item );
            	}
            }
            m_loaded = true;
		}
		return m_loaded;
	}
	
	public boolean reload()
	{
		m_loaded = false;
		return load();
	}
	private void init()
	{
		Database database = Database.instance();			
		EasyroteData data = database.easyrote().data();
		mId = data.bookapp_id;
		m_name = "";
	}	
};
