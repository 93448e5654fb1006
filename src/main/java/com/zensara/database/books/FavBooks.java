/*
 * Keeps each user's favourite books in userDb.favbooks and reconciles them with a server. add and
 * remove write local changes at sync 0, and dataForSync collects them. update first drops every
 * sync-0 row, then applies server rows as synced. importData instead rebuilds the whole table from
 * comma-separated text, and users are always stored by the mongo id that id2MongoId gives for the
 * numeric user id.
 */
package com.zensara.database.books;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zensara.database.Database;
import com.zensara.database.base.DataTable;
import com.zensara.database.kbase.Kbase;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class FavBooks extends DataTable 
{
	public FavBooks(SQLiteDatabase db) {
		super(db, "userDb.favbooks");
	}

	public int update(JsonNode rows)
	{
		int errorNum = 0;		
        mDb.beginTransaction();
		try{			
			// Unsent local rows are dropped first, so the server's rows become the whole state;
			// this includes rows that remove soft-deleted but had not yet synced.
			removeLocal();
			for (int i =0; i < rows.size(); ++i)
			{
				ObjectNode row = (ObjectNode) rows.get(i);
				String userId = getFieldValue(row, "uid");
				String bookId = getFieldValue(row, "bkid");
				if(bookId.length() == 0)
					continue;
				if(Database.instance().Books().isDict(bookId))
					continue;
				
				boolean delRow = false;
				{
					// A missing del field counts as not deleted; a non-numeric one throws, which
					// rolls back the whole batch and returns -1.
					String str = getFieldValue(row, "del");
					if (str.length() > 0)
						delRow = Integer.parseInt(str) > 0;
				}					
				
				// A deleted server row removes that bkid for every user, since removeFavBook does
				// not filter by uid.
				if(!delRow)
				{
					String condition = String.format("uid=%s and bkid=%s",
							DatabaseUtils.sqlEscapeString(userId), DatabaseUtils.sqlEscapeString(bookId));
					// Marking the row synced keeps it out of dataForSync and out of the next
					// removeLocal.
					row.put("sync", "1");
					if(updateRow(row, condition, null) < 0)
					  ++errorNum;
				}
				else
					removeFavBook(bookId);
			}
			
			mDb.setTransactionSuccessful();
		}
		catch(Exception e){
			// Ending without setTransactionSuccessful rolls back removeLocal and every row applied
			// so far.
			mDb.endTransaction();
			Log.e("db", "FavBooks::update failed " + e.toString());
			return -1;
		}
        mDb.endTransaction();
		
		if (errorNum > 0)
			Log.e("db", "FavBooks::update errorNum = " + errorNum + ", total =" + rows.size());
		
		// Returns 0 when every row succeeded, -1 when the update threw and was rolled back;
		// otherwise the negated count of rows that did not fail, e.g. 10 rows with 3 errors gives -7.
		return errorNum > 0 ? -(rows.size() - errorNum) : 0;
	}	
	
	/**
	 * Clears the table, then inserts one row per line of content, binding the comma-separated
	 * values to fields by position; the loop stops at the first line that throws. Returns the line
	 * count, or -1 after an error.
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
					// kbiid cells hold kbase mongo ids and are bound as the matching local kbase
					// id, or as an empty string if none matches; e.g. mongoId "abc" on kbase id 3
					// binds "3".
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
			++errorCount;
			Log.e("test", "import favbooks error i="+i+e.toString());
		}
		
		stmt.close();
		mDb.setTransactionSuccessful();
        mDb.endTransaction();

		return errorCount == 0 ? books.length : -1;
	}	

	public String dataForSync(int userId)
	{
		String uuid = id2MongoId(userId, "users");
		
		// Rows whose sync is not 1 are local adds and soft deletes not yet sent; the query is
		// handed to the inherited dataForSync.
		String sqlStr = String.format("select * from userDb.favbooks where uid =%s and sync != 1",
				DatabaseUtils.sqlEscapeString(uuid));

		return dataForSync(sqlStr);
	}	
	
	//添加一条收藏
	public boolean add(int userId, String bkid)
	{
		boolean rtv = false;
		
		Book book = Database.instance().Books().bookById(bkid);
		// Only books with a positive kbiid and a type other than 4 can be added; others return
		// false without touching the table.
		if (book.kbiid > 0 && book.type != 4)
		{
			try{
				String uuid = id2MongoId(userId, "users");
				int id = lastId();
				String sqlStr = "delete from userDb.favbooks where uid = ? and bkid = ?";
				mDb.execSQL(sqlStr, new Object[] { uuid, bkid });
    			sqlStr = "insert into userDb.favbooks(id, uid, bkid, kbiid, ts, sync) values(?, ?, ?, ?, ?, 0)";
    			mDb.execSQL(sqlStr, new Object[] { id, uuid, bkid, book.kbiid, ErUtil.adjustedNowUtc() });
    			rtv = true;
			}catch(SQLException e)	{	}
		}
		return rtv;
	}
	
	//删除一条收藏
	public boolean remove(int userId, String bkid)
	{
		String uuid = id2MongoId(userId, "users");
		
		// Soft delete: the row stays with del 1 and sync 0, so dataForSync still sends it while
		// isFavorited ignores it. Returns true even if no row matched.
		String sqlStr = "update userDb.favbooks set sync = 0,del = 1,ts = ? where uid = ? and bkid = ?";
		mDb.execSQL(sqlStr, new Object[] { ErUtil.adjustedNowUtc(), uuid, bkid });
		
		return true;
	}
	
	//判断是否收藏
	public boolean isFavorited(int userId, String bkid)
	{
		boolean rtv = false;
		
		String uuid = id2MongoId(userId, "users");
		String sqlStr = "select id from userDb.favbooks where uid = ? and bkid = ? and del = 0 limit 1";
		Cursor cur = mDb.rawQuery(sqlStr, new String[] { uuid, bkid });

		if (cur.moveToFirst())
			rtv = true;
		cur.close();
		
		return rtv;
	}
	
	private void removeFavBook(String bkid)
	{
		String sqlStr = "delete from userDb.favbooks where bkid=?";
		mDb.execSQL(sqlStr, new Object[] { bkid });
	}

	private void removeLocal()
	{
	    String sqlStr = "delete from userDb.favbooks where sync = 0";
	    mDb.execSQL(sqlStr);
	}    
}
