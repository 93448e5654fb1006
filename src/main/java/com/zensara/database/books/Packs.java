/*
 * Lists the packs in bookDb.packs and tracks which pack ids have a database file on disk. The
 * constructor scans the pack directory once into m_packIds. isPackExist reads only that list, and
 * so does the syncFlag that packs sets. addExitPackIds can extend the list.
 */
package com.zensara.database.books;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;
import com.zensara.pref.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Packs extends DataTable 
{
	public Packs(SQLiteDatabase db) {		
		super(db, "bookDb.packs");
		initPackIds();
	}
	
	private List<Integer> m_packIds;
	
	private void initPackIds()
	{
		m_packIds = new ArrayList<Integer>();
		File file = new File(Pref.instance().krecordsDatabaseDir());
		File[] files = file.listFiles();
		// listFiles gives null for a missing or unreadable directory, which leaves the list empty.
		if (files == null)
			return;
		for(int i = 0; i< files.length; i++){
			File f = files[i]; 
			String fileName = f.getName();
			// Only names like pack_12.rdb are taken: the text after the first dot must be exactly
			// rdb and the part before it a number, so pack_12.rdb.bak and pack_x.rdb are skipped.
			if(fileName.contains("pack_") && !fileName.contains("_voices")){
				String dataFlag = "";
				fileName= fileName.replace("pack_", "");
				int pos = fileName.indexOf(".");
				if(pos > 0)
				{
					dataFlag = fileName.substring(pos + 1);
					fileName = fileName.substring(0, pos);
				}
				else
					fileName = "";
				
				if(fileName.length() > 0 && dataFlag.equals("rdb"))
				{
					try{
						int pkid = Integer.parseInt(fileName);
						m_packIds.add(pkid);
					}catch (NumberFormatException nfe) {nfe.printStackTrace(); }
				}
			}
		}		
	}
	
	/**
	 * Returns the live list, so changes through it affect isPackExist.
	 */
	public List<Integer> existPackIds()
	{
		return m_packIds;
	}
	
	public boolean isPackExist(int pkid)
	{
		return m_packIds.contains(pkid);
	}
	
	/**
	 * Prefers book.pkid, then the first of book.pkids found on disk, which is written back into
	 * book.pkid; a null book or null pkids gives 0.
	 */
	public int validPkid(Book book)
	{
		int pkid = 0;
		if (book == null)
			return pkid;
		
		pkid = book.pkid;
		if(isPackExist(pkid))
			return pkid;
		
		pkid = 0;
		if(book.pkids == null)
			return pkid;
				
		for(int i = 0; i < book.pkids.size(); i++)
		{
			pkid = book.pkids.get(i);
			if(isPackExist(pkid))
			{
				book.pkid = pkid;
				return pkid;
			}
		}
		
		return pkid;
	}
	
	public void addExitPackIds(int pkid)
	{
		m_packIds.add(pkid);
	}
	
	public List<Pack> packs(int dictPkid)
	{		
		List<Pack> packs = new ArrayList<Pack>();
		String sqlStr = "SELECT iid,has_voice_pack,dep_voice_pkiid,name,desc,books,books0_count,books_count,size,dbsize,voicesize FROM bookDb.packs";
		Cursor cur = mDb.rawQuery(sqlStr, null);
		if (cur.moveToFirst()) 
		{
			do 
			{
				// The row whose iid equals dictPkid is left out; continue still advances the
				// cursor through the while condition.
				if (dictPkid == cur.getInt(0))
					continue;
				
				Pack pack = new Pack();
				int i = 0;
				// Columns are read by position, so this order must match the SELECT list.
				pack.pkid = cur.getInt(i++);
				pack.hasVoicePack = cur.getInt(i++) > 0;
				pack.voicePkid = cur.getInt(i++);
				pack.name = cur.getString(i++);
				pack.desc = cur.getString(i++);
				if (pack.desc == null)
					pack.desc = "";
				
				pack.books = cur.getString(i++);
				pack.books0_count = cur.getInt(i++);
				pack.books_count = cur.getInt(i++);
				pack.size = cur.getInt(i++);
				pack.dbSize = cur.getInt(i++);
				pack.voiceSize = cur.getInt(i++);
				

				pack.syncFlag = isPackExist(pack.pkid) ? 2 : -2;
				packs.add(pack);
			} while (cur.moveToNext());
		}
		cur.close();				
		
		return packs;
	}
}
