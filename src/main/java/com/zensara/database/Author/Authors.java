/*
 * Writes author rows from JSON into the bookDb.authors table, and skips ids already written in the
 * current batch. Call begUpdate before the update calls and endUpdate after them.
 */
package com.zensara.database.Author;

import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

public class Authors extends DataTable {
	private Set<String> updateBookIds = null;
	public Authors(SQLiteDatabase db) {
		super(db, "bookDb.authors");
	}

	public void begUpdate(){
		if(updateBookIds == null){
			updateBookIds = new HashSet<String>();
		}
	}
	
	public int update(JsonNode row){
		String bookId = mongoId(row);
		int result = 0;
		// A repeated id returns 1 without touching the table.
		if(updateBookIds.contains(bookId)){
			result = 1;
		}else{
			updateBookIds.add(bookId);
			result = updateRow(row, "", null);
		}
		
		return result;
	}
	
	
	public void endUpdate(){
		updateBookIds.clear();
	}
}
