/*
 * Keeps a list of recent questions, newest first, with at most one entry per krid. The list is
 * stored as a text file of tab-separated lines holding krid, question and answer. An instance
 * created with a path loads the file and owns the list, and instances created with three values
 * are its entries. get copies an entry's fields into the owning instance and returns that
 * instance, so the next get overwrites the returned object.
 */
package com.zensara.fragment;

import com.zensara.util.log.Log;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

class History 
{
	final static int MAX_LINES = 500;

	public String krid = "";
	public String q = "";
	public String a = "";
	
	private String mPath;
	private ArrayList<History> mHistory;
	
	History(String path)
	{
		mPath = path;
		load();
	}
	
	History(String krid, String question, String answer)
	{
		this.krid = krid;
		this.q = question;
		this.a = answer;
	}
	
	public void prepend(String krid, String question, String answer)
	{
		History h = new History(krid, question, answer);
		if (mHistory == null) 
			mHistory = new ArrayList<History>();
		
		// Adding a krid that is already present moves it to the front instead of adding a
		// duplicate.
		int index = findIndex(krid);
		if (index != -1)
			mHistory.remove(index);
		mHistory.add(0, h);
		
		// Every change rewrites the whole file.
		save();
	}
	
	public void clear()
	{
		if (mHistory != null)
		{
			mHistory.clear();
			save();
		}
	}
	
	public void remove(int index)
	{
		mHistory.remove(index);
		save();
	}
	
	public History get(int index)
	{
		if (mHistory != null && index >= 0 && index < mHistory.size())
		{
			History h = mHistory.get(index);
			krid = h.krid;
			q = h.q;
			a = h.a;
		}
		return this;
	}
	
	public ArrayList<String> toStringList()
	{
		ArrayList<String> rtv = new ArrayList<String>();
		if (mHistory != null)
		{
			for (int i=0; i<mHistory.size(); i++)
			{
				History h = mHistory.get(i);
				rtv.add(h.krid + "\t" + h.q + "\t" + h.a);
			}
		}
		return rtv;
	}
	
	public void save()
	{
		try
		{
			FileWriter fw = new FileWriter(mPath, false);
			for (int i=0; i<mHistory.size(); i++)
			{
				History h = mHistory.get(i);
				// Tabs and line breaks are removed from each field because they separate the
				// columns and lines of the file.
				String krid = h.krid.replaceAll("\t", "").replaceAll("\n", "").replaceAll("\r", "");
				String question = h.q.replaceAll("\t", "").replaceAll("\n", "").replaceAll("\r", "");
				String answer = h.a.replaceAll("\t", "").replaceAll("\n", "").replaceAll("\r", "");
				fw.append(krid + "\t" + question + "\t" + answer + "\n");
				if (i == MAX_LINES)
					break;
			}
			fw.close();
		}
		catch (IOException e) 
	    {
			Log.e(this.getClass().getSimpleName(), "Error write file: ", e);
	    }
	}
	
	public void load()
	{
		try
		{
			FileReader fr = new FileReader(mPath);
			char[] buf = new char[100000];
			fr.read(buf);
			fr.close();
			String[] lines = (new String(buf)).split("\n");
			// The file holds the newest entry first, so lines are prepended from the last.
			for (int i = lines.length - 1; i >= 0; i--)
			{
				String[] cols = lines[i].split("\t");
				// Only lines with exactly three tab-separated columns are kept, so blank or
				// malformed lines are skipped.
				if (cols.length == 3)
					prepend(cols[0], cols[1], cols[2]);
			}
		}
		catch (FileNotFoundException e) 
		{
			// No history file yet: start empty.
		} 
		catch (IOException e) 
		{
			Log.e(this.getClass().getSimpleName(), "Error read file: ", e);
		}
	}
	
	private int findIndex(String krid)
	{
		int rtv = -1;
		if (mHistory != null && krid != null)
		{
			for (int i=0; i<mHistory.size(); i++)
			{
				History h = mHistory.get(i);
				// The match is exact and case-sensitive, and the first match wins.
				if (h.krid.equals(krid))
				{	
					rtv = i;
					break;
				}
			}
		}
		return rtv;
	}
}
