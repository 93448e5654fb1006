/*
 * Singleton that buffers changes to memorization levels, keyed by each record's refid, until they
 * are written through MemModel. mark turns a rank into a level, and markLevel updates both the
 * record's level in memory and its buffered MemorizeItem. saveMems writes the buffer on the
 * calling thread. saveAndCommit hands the buffer to a background SaveTask, which calls
 * notifyAfterMark when done. Both save paths drop the buffer, and the next mark starts a new map.
 * The edit flag stays set after any mark until resetEditFlag.
 */
package com.zensara.controller.learn;

import android.os.AsyncTask;

import com.zensara.database.krecord.Krecord;
import com.zensara.database.mems.MemorizeItem;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MarkController
{
	private static MarkController g_markController = null;
	
	private Map<String, MemorizeItem> m_items = null; //save map
	private boolean m_editFlag = false;
	
	private MarkController ()
	{
		
	}
	
	public static MarkController instance ()
	{
		if (g_markController == null)
			g_markController = new MarkController();
		return g_markController;
	}
	
	public void mark (Krecord krecord, int rank, boolean bsaveMems)
	{
		// Rank -200 sets level 0 only for a record whose mem has no krid; any other rank is mapped
		// to a level through the kbase, and the write happens only when that level differs from
		// the current one.
		if (rank == -200) {
			if (krecord.mem.krid == null) {
				markLevel(krecord, 0);
				if (bsaveMems)
					saveMems();
			}
		} else {
			int kbiid = KrecordModel.instance().getKbiid(krecord);
			int level = KbaseModel.instance().getLevelFromKrank(kbiid, rank);
			if (level != krecord.mem.level) {
				markLevel(krecord, level);
				if (bsaveMems)
					saveMems();
			}
		}
	}
	
	public void markLevel (Krecord krecord, int level)
	{
		if (m_items == null)
			m_items = new HashMap<String, MemorizeItem>();
		MemorizeItem mem = m_items.get(krecord.refid);
		// The first mark of a refid in a batch records the record's level before any change as
		// last_level; later marks in the same batch keep that first value.
		if (mem == null) {
			mem = new MemorizeItem();
			mem.last_level = krecord.mem.level;
			m_items.put(krecord.refid, mem);
		}
		mem.kbiid = KrecordModel.instance().getKbiid(krecord);
		mem.krid = krecord.krid;
		mem.refId = krecord.refid;
		mem.bkid = krecord.bkid;
		mem.level = level;
		// next_time is set to -1 and the timestamp to the adjusted current UTC time on every mark.
		mem.next_time = -1;
		mem.ts = ErUtil.adjustedNowUtc();
		krecord.mem.level = level;
		m_editFlag = true;
	}
	
	public int lastLevel (Krecord krecord)
	{
		// Returns -2 when the record has no buffered change.
		int level = -2;
		if (m_items != null) {
			MemorizeItem mem = m_items.get(krecord.refid);
			if (mem != null)
				level = mem.level;
		}
		return level;
	}
	
	public boolean editFlag ()
	{
		return m_editFlag;
	}
	
	public void resetEditFlag ()
	{
		m_editFlag = false;
	}
	
	public void saveAndCommit ()
	{
		if (m_items != null && m_items.size() > 0) {
			// The map itself goes to the task and the field is dropped, so marks made during the
			// save go into a new map.
			new SaveTask(m_items).execute();
			m_items = null;
		}
	}
	
	public void saveMems ()
	{
		if (m_items != null && m_items.size() > 0) {
			try {
				List<MemorizeItem> saveItems = new ArrayList<MemorizeItem>();
				Collection<MemorizeItem> values = m_items.values();
				Iterator<MemorizeItem> iter = values.iterator();
				while (iter.hasNext())
					saveItems.add(iter.next());
				MemModel.instance().saveMems(saveItems, false);
				MemModel.instance().resetAfterLearned();
			}
			catch (Exception e) {
				Log.e("model", "MarkController.saveTask exception:" + e.toString());
			}
			// The buffer is cleared even when the save threw, so those changes are not retried.
			m_items.clear();			
			m_items = null;
		}
	}
	
	class SaveTask extends AsyncTask<Void, Void, Integer>
	{
		private Map<String, MemorizeItem> m_saveItems = null;
		
		SaveTask (Map<String, MemorizeItem> items)
		{
			 m_saveItems = items;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			if (m_saveItems != null) {
				try {
					List<MemorizeItem> saveItems = new ArrayList<MemorizeItem>();
					Collection<MemorizeItem> values = m_saveItems.values();
					Iterator<MemorizeItem> iter = values.iterator();
					while (iter.hasNext())
						saveItems.add(iter.next());
					MemModel.instance().saveMems(saveItems, false);
					MemModel.instance().resetAfterLearned();
					m_saveItems.clear();
				}
				catch (Exception e) {
					Log.e("model", "MarkController.saveTask exception:" + e.toString());
				}
			}
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread after the background save, whether or not the save succeeded.
			MemModel.instance().notifyAfterMark();
		}
	}
}
