/*
 * Records which books each user has used in userDb.usedbooks, with kbase id, reading value and
 * timestamp, and syncs them with a server. Local calls to updateBookLearned upsert rows at sync 0,
 * and dataForSync collects them. update discards all sync-0 rows, then upserts or deletes server
 * rows at sync 1. importData rebuilds the whole table from comma-separated text, and
 * usedBookIdByKbase and lastUsedBookId read it newest first by ts.
 */
package com.zensara.database.books;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.base.UpdateTable;
import com.zensara.database.kbase.Kbase;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class UsedBooks extends DataTable implements UpdateTable
{
	public UsedBooks(SQLiteDatabase db) {
			super(db, "userDb.usedbooks");
	}
	
	//returns  1 if insert a used book;
	//returns	0 if just update;
	public int updateBookLearned(int userId, String bkid, int kbiid, int reading)
	{		
		String uuid = id2MongoId(userId, "users");
		long now = ErUtil.adjustedNowUtc();
		// Local changes are written at sync 0 with the current adjusted UTC time, so dataForSync
		// will send them.
		return updateBookLearned(uuid, bkid, kbiid, reading, now, 0);
	}
	
    
	@Override
	public int update(JsonNode rows)
    {
        int errorCount = 0;
        mDb.beginTransaction();
        
        try{        	

            // Unsent local rows are removed before server rows are applied, inside the same
            // transaction.
            removeLocal();
            
        	for (int i = 0; i < rows.size(); ++i)
        	{
        		ObjectNode row = (ObjectNode) rows.get(i);
        		
        		row.put("sync", 1);
        		
        		String uuid = getFieldValue(row, "uid");
        		String bkid = getFieldValue(row, "bkid");
        		
			    int kbiid = 0;
			    {
				    String str = getFieldValue(row, "kbiid");
				    if (str != null && str.length() >0)
				    	kbiid = Integer.parseInt(str);
			    }
			    
        		int reading = 0;
        		{
				    String str = getFieldValue(row, "reading");
				    if (str.length() >0)
				    	reading = Integer.parseInt(str);
        		}
        		
        		
        		boolean delRow = false;
        		{
					String str = getFieldValue(row, "del");
					if (str.length() > 0)
						delRow = Integer.parseInt(str) > 0;
        		}
        		
        		int ts = dateFromMongoDate(row, "ts");
        		
        		// Rows without a positive kbiid are ignored entirely, neither stored nor deleted;
        		// a deleted row removes that bkid for all users.
        		if(kbiid > 0)
        		{
        			if(!delRow)
        				updateBookLearned(uuid, bkid, kbiid, reading, ts, 1);
        			else
        				removeUsedBook(bkid);
        		}
        	}
        	
            mDb.setTransactionSuccessful();
        }
        finally {
            // Runs on success and on exceptions; without setTransactionSuccessful the end rolls
            // back removeLocal and every applied row, and the exception propagates.
            mDb.endTransaction();
        }
        
        return errorCount;
    }

	/**
	 * Clears the table, then inserts one row per line of content, binding comma-separated values
	 * to fields by position; kbiid cells are mapped from kbase mongo id to local id, and a lone &
	 * becomes empty. Returns the line count or -1.
	 */
	public int importData(String fields[], String content)
	{	
		int errorCount = 0;
	    List<Kbase> kbases = Database.instance().Kbases().allKbases();
		mDb.beginTransaction();
		
		String books[] = content.split("\n");
		
		String table = mTableName;
		//delete all
        String sqlStr = String.format("delete from %s ", table);
        mDb.execSQL(sqlStr);				

        SQLiteStatement stmt = createInsertStatement(table, fields, null);
		int i = 0;
		try{			
			for (i=0; i<books.length; ++i)
			{
				String data[] = books[i].split(",", -1);
				stmt.clearBindings();
				for (int j=0; j<fields.length; ++j)
				{
					if (fields[j].equals("kbiid"))
					{
						String iidStr = "";
						for (int k=0; k<kbases.size(); ++k)
						{
							if (kbases.get(k).mongoId.equals(data[j]))
							{
								iidStr = iidStr + kbases.get(k).id;
								break;
							}
						}
						data[j] = iidStr;
					}
					else if (data[j].equals("&"))
					{
						data[j] = "";
					}
					
					stmt.bindString(j+1, j < data.length ? data[j] : "");
				}				
				stmt.executeInsert();
			}
		}
		catch(Exception e)
		{
			Log.e("test", "import used books error i="+i+e.toString());
			errorCount++;
		}
		
		stmt.close();
		// Committing only on success means a failed line also rolls back the delete-all, leaving
		// the previous rows in place.
		if (errorCount == 0)
			mDb.setTransactionSuccessful();
        mDb.endTransaction();

		return errorCount == 0 ? books.length : -1;
	}	
		
	/**
	 *
	 * @param userId
	 * @param kbiid
	 * @return book mongo_ids of this kbiid, order by latest.
	 */
	public List<String> usedBookIdByKbase(int userId, int kbiid)
	{
		List<String> books = new ArrayList<String>();
		
		String uuid = id2MongoId(userId, "users");
		
	    // kbiid is formatted into the SQL as a number while the user id is bound.
	    String sqlStr = String.format("SELECT bkid FROM userDb.usedbooks where uid =? and kbiid =%d order by ts desc",
	    		kbiid);
	    Cursor cur = mDb.rawQuery(sqlStr, new String[] { uuid });
        if (cur.moveToFirst()) 
        {
            do {
            	books.add(cur.getString(0));
            } while (cur.moveToNext());
        }
        cur.close();
        
        return books;        
	}
	
	//获取用户最近使用的词书
	public String lastUsedBookId(int userId)
	{
		// Stays empty when the user has no used books.
		String bkid = "";
		
		String uuid = id2MongoId(userId, "users");
		
	    String sqlStr = "SELECT bkid FROM userDb.usedbooks where uid =? order by ts desc limit 1";
	    Cursor cur = mDb.rawQuery(sqlStr, new String[] { uuid });

        if (cur.moveToFirst()) 
        {
            bkid = cur.getString(0);
        }
        cur.close();
        
        return bkid;
	}
	
	public String dataForSync(int userId) 
	{
		String uuid = id2MongoId(userId, "users");
		String sqlStr = String.format("select * from userDb.usedbooks where uid =%s and sync !=1",
				DatabaseUtils.sqlEscapeString(uuid));
        return dataForSync(sqlStr);
    }
    
    public String bookIdsForSync(int userId)
    {
    	String ids= "";
    	
    	// The left join keeps used books that have no matching row in bookDb.books (books.id is
    	// null) or whose on_server is 2; their bkids are joined with commas, e.g. "a" then "a,b".
    	String sqlStr = String.format("SELECT usedbooks.bkid FROM userDb.usedbooks left join bookDb.books on " +
    			"(books._id = usedbooks.bkid) where uid = ? and (books.id is null or books.on_server=2)");
		Cursor cur = mDb.rawQuery(sqlStr, new String[] { id2MongoId(userId, "users") });
		if (cur.moveToFirst()) 
		{
			do 
			{
				if (cur.getInt(0) > 0)	            					
				{						
					if (ids.length() == 0)
						ids = cur.getString(0);
					else
						ids += "," + cur.getString(0);
				}
			} while (cur.moveToNext());
		}
		cur.close();
		
		return ids;
    }

	/**
	 * Upserts by uid and bkid. A new row gets its id from lastId and all columns, while an
	 * existing row only has ts, reading and sync changed and keeps its kbiid. Returns 1 for an
	 * insert, 0 for an update.
	 */
	private int updateBookLearned(String uuid, String bkid, int kbiid, int reading, long ts, int sync)
	{
		int rtv = 0;
		
    	String sqlStr = "SELECT id FROM userDb.usedbooks where uid =? and bkid =?";
		Cursor cur = mDb.rawQuery(sqlStr, new String[] { uuid, bkid });
		Object[] bindArgs;
		if (!cur.moveToFirst()) 
		{
			int id = lastId("userDb.usedbooks");
			String columnStr = "id, uid, bkid, kbiid, ts, reading, sync";			
			sqlStr = String.format("insert into userDb.usedbooks (%s)" +
					" values(?, ?, ?, ?, ?, ?, ?)",
					columnStr);
			bindArgs = new Object[] { id, uuid, bkid, kbiid, ts, reading, sync };
			rtv = 1;
		}
		else
		{
			int id = cur.getInt(0);
			sqlStr = String.format("update userDb.usedbooks set ts=%d, reading=%d, sync=%d where id =%d",
								ts, reading, sync, id);
			// The update's values are already formatted into sqlStr, so no arguments are bound.
			bindArgs = new Object[0];
		}
		cur.close();

		mDb.execSQL(sqlStr, bindArgs);
        return rtv;
	}
	
	private void removeUsedBook(String bkid)
	{
		String sqlStr = "delete from userDb.usedbooks where bkid=?";
		mDb.execSQL(sqlStr, new Object[] { bkid });
	}	
    
    private void removeLocal()
    {
        // Deletes every sync-0 row for all users, not just one.
        String sqlStr = "delete from userDb.usedbooks where sync = 0";
        mDb.execSQL(sqlStr);
    }
}
