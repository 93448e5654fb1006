/*
 * Stores rank rows delivered as JSON through the base table's updateRows and reads back the hours
 * of each major rank.
 */
package com.zensara.database.mems;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensara.database.base.DataTable;

import org.codehaus.jackson.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The study hours of one minor step of each major rank.
 */
public class Hardranks extends DataTable
{
	public Hardranks(SQLiteDatabase db)
	{
		super(db, "hardranks");
	}

	public int update(JsonNode rows)
	{
		return updateRows(rows, null);
	}

	public List<Integer> rankHours()
	{
		List<Integer> hours = new ArrayList<Integer>();
		// The list index follows ascending major order, so position 0 holds the lowest major
		// present, and any gap in the majors shifts later positions.
		Cursor c = mDb.rawQuery("select hours from hardranks order by major", null);
		while (c.moveToNext())
			hours.add(c.getInt(0));
		c.close();
		return hours;
	}
}
