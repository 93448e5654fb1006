/*
 * Backs a list of one book's records and lets the learner mark each answer right or wrong. The
 * constructor and reload fetch the book's record ids on a background task and publish them on the
 * UI thread, which then refreshes the list. Each markAs call records the krid as known or unknown,
 * adjusts the memorize level and saves it on its own background task. resetMems then runs one
 * post-learning reset if anything was marked. A row's state comes from explicit marks first, then
 * from the unlearned set given at construction.
 */
package com.zensara.model.learn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.mems.MemorizeItem;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.booklist.LearnAllListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class LearnAllListAdapter extends BaseAdapter {
	/**
	 * Row states returned by getKrecordMarkInfo; RIGHT and WRONG are also the statuses that markAs
	 * acts on.
	 */
	public static final int MARK_INFO_LEARNED = 0;
	public static final int MARK_INFO_NOLEARNED = 1;
	public static final int MARK_INFO_SHOWANSWER = 2;
	public static final int MARK_INFO_RIGHT = 3;
	public static final int MARK_INFO_WRONG = 4;
	public static final int MARK_INFO_NONE = 5;

	/**
	 * Published list read by getCount and getItem; it is null until the first load finishes, so
	 * the list shows no rows before that.
	 */
	private BookKrecords mKrecordIdInfo;
	/**
	 * Filled on the background thread and copied into mKrecordIdInfo only in onPostExecute.
	 */
	private BookKrecords mLoadedKrecordIdInfo;
	private Context mContext;
	private int mSelected = -1;
	private boolean mLoading;
	/**
	 * True when the sampled answers have lines of differing lengths; passed to each row view.
	 */
	private boolean mMultiWidth = true;
	private String mBookId;
	private Set<String> mUnLearnedKrids;
	private List<String> mMarkKnownKrids;
	private List<String> mMarkUnknownKrids;
	private Map<String, Integer> mKrecordMarkInfo;
	/**
	 * Number of markAs calls since the last resetMems; a nonzero count is what triggers the reset.
	 */
	private int m_memCount = 0;
	
	/**
	 * unLearnedKrids must not be null, and its ids seed the NOLEARNED state. Loading starts at
	 * once, so the adapter stays empty until the task completes.
	 */
	public LearnAllListAdapter(Context content, String bookid, String[] unLearnedKrids) {
		mContext = content;
		mBookId = bookid;
		mUnLearnedKrids = new HashSet<String>();
		for (int i=0;i<unLearnedKrids.length;i++) mUnLearnedKrids.add(unLearnedKrids[i]);
		mMarkKnownKrids = new ArrayList<String>();
		mMarkUnknownKrids = new ArrayList<String>();
		mKrecordMarkInfo = new HashMap<String, Integer>();
		new loadDataTask().execute();
	}
	
	/**
	 * Returns the adapter's own list rather than a copy, so later markAs calls show up in it.
	 */
	public List<String> knownKrids() {
		return mMarkKnownKrids;
	}
	
	
	public List<String> unknownKrids() {
		return mMarkUnknownKrids;
	}
	
	/**
	 * An entry here overrides the learned or unlearned default in getKrecordMarkInfo.
	 */
	public void setKrecordMarkInfo(String krid, int status) {
		mKrecordMarkInfo.remove(krid);
		mKrecordMarkInfo.put(krid, status);
	}
	
	/**
	 * Statuses other than RIGHT or WRONG leave the level unchanged, but the item is still saved
	 * and still counts toward resetMems.
	 */
	public void markAs(int status, Krecord krecord){
		MemorizeItem item = new MemorizeItem();
		item.kbiid = KrecordModel.instance().getKbiid(krecord);
		item.krid = krecord.krid;
		item.mem_id = krecord.mem.id;
		item.level = krecord.mem.level;
		// last_level keeps the level from before this mark.
		item.last_level = item.level;
		// The ref id comes from the mem's own krid when it is non-empty, otherwise from the
		// record.
		if(krecord.mem.krid!=null&&krecord.mem.krid.length()>0)
			item.refId = krecord.mem.krid;
		else
			item.refId = krecord.refid;
		item.bkid=krecord.bkid;
		item.ts = ErUtil.adjustedNowUtc();
				
		// level is capped at 15 when raised and kept at least 1 when lowered
		if (status == MARK_INFO_RIGHT){
			// A negative level is raised to 0 before upgrading. For example, level 14 with an
			// upgrade step of 3 gives 17, which is clamped to 15; a level already at 15 is not
			// raised.
			if(item.level<=0) 
				item.level = 0;   
			if(item.level<15){
				item.level+=KbaseModel.instance().upgradeScheme(item.kbiid, item.level);
		        if(item.level>15)
		        	item.level = 15;
			}
			mMarkKnownKrids.add(krecord.krid);
		}
		else if (status == MARK_INFO_WRONG){
			// For example, level 2 with a downgrade step of 3 gives -1, which is clamped to 1.
			item.level-=KbaseModel.instance().downgradeScheme(item.kbiid, item.level);
			if(item.level<1) 
				item.level = 1;
			item.failed_count++;
			mMarkUnknownKrids.add(krecord.krid);
		}
		m_memCount++;
		new SaveMemTask(item).execute();
	}
	
	/**
	 * Skipped when nothing was marked. The counter is cleared right away, so a second call before
	 * the task ends does not start another reset.
	 */
	public void resetMems() {
		if(m_memCount>0) {
			new ResetMemTask().execute();
			m_memCount = 0;
		}
	}
	
	class SaveMemTask extends AsyncTask<Void, Void, Integer> {
        private List<MemorizeItem> m_items = new ArrayList<MemorizeItem>();
        
        SaveMemTask(MemorizeItem item) {
    		m_items.add(item);
        }
        
        protected Integer doInBackground(Void... voids) {
            int error = 0;
            try {
                if(m_items!=null){
                	Log.v("test", "begin save mems");
                	MemModel.instance().saveMems(m_items, true);
                	Log.v("test", "end save mems");
                }
            } catch (Exception e) {
            	Log.e("model", "LearnBaseModel.saveTask exception:"+e.toString());
            }
            return error;
        }

        protected void onPostExecute(Integer error) {
        }
    }
	
	class ResetMemTask extends AsyncTask<Void, Void, Integer> {
        protected Integer doInBackground(Void... voids) {
            int error = 0;
            try {
                MemModel.instance().resetAfterLearned();
            } catch (Exception e) {
            	Log.e("model", "LearnAll.saveTask exception:"+e.toString());
            }
            return error;
        }

        protected void onPostExecute(Integer error) {
        	// Runs on the UI thread, after the reset has finished on the background thread.
        	MemModel.instance().notifyAfterLearned();
        }
    }
	
	/**
	 * An explicit mark wins; otherwise a krid in the unlearned set is NOLEARNED and any other krid
	 * is LEARNED.
	 */
	public int getKrecordMarkInfo(String krid) {
		return mKrecordMarkInfo.containsKey(krid) ? mKrecordMarkInfo.get(krid) : (mUnLearnedKrids==null||!mUnLearnedKrids.contains(krid)?MARK_INFO_LEARNED:MARK_INFO_NOLEARNED);
	}
	
	public void reload(){
        // Ignored while a load is pending, because mLoading is set as soon as a task is created.
        if (!mLoading) new loadDataTask().execute();
	}
	
	private void loadData () {
		// Runs on a background thread; the result is published on the UI thread in onPostExecute.
		BookKrecords info = KrecordModel.instance().getBookKrecords(mBookId, 0, 0, 0, true);
		mLoadedKrecordIdInfo = info;
		Set<Integer> counts = new HashSet<Integer>();
		// sample the first 10 answers to see whether their line lengths differ
		for (int i=0; i<info.ids.size() && i<10; i++) {
			Krecord krecord = KrecordModel.instance().krecordById(info.bkid,
					info.ids.get(i));
			String[] rows = krecord.answer.split("\n");
			for (int j=0; j<rows.length; j++)
				counts.add(rows[j].length());
		}
		// With no records, or a single distinct line length, the set holds at most one entry and
		// the result is false. Answers with lines of lengths 2 and 2 give false; lines of lengths
		// 2 and 3 give true.
		mMultiWidth = counts.size() > 1;
	}
	
	class loadDataTask extends AsyncTask<Void, Void, Integer> {
		loadDataTask() {
			// Set on the creating thread, so reload sees the flag before the background work
			// starts.
			mLoading = true;
		}
		
        protected Integer doInBackground(Void... voids) {
        	loadData();
            return 0;
        }

        protected void onPostExecute(Integer result) {
            mLoading = false;
            // Swapping the list only here keeps getCount and getItem from seeing a half-loaded
            // result.
            mKrecordIdInfo = mLoadedKrecordIdInfo;
            notifyDataSetChanged();
         }
     }
	
	@Override
	public int getCount() {
		int nCount = 0;
		if(mKrecordIdInfo != null)
			nCount = mKrecordIdInfo.ids.size();
		return nCount;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, or no loaded list, yield null; each call fetches the record by
		// id.
		return mKrecordIdInfo != null && position >= 0 && position < mKrecordIdInfo.ids.size()
				? KrecordModel.instance().krecordById(mKrecordIdInfo.bkid, mKrecordIdInfo.ids.get(position))
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Krecord krecord = (Krecord)getItem(position);
		LearnAllListItem item;
		if (convertView == null || !(convertView instanceof KrecordListItem)) {
			item = new LearnAllListItem(mContext);
			item.setAdapter(this);
		} else {
			item = (LearnAllListItem)convertView;
		}
		
		// ord is set to the 1-based row position.
		krecord.ord = position + 1;		
		item.setKrecord(krecord, mSelected == position, mMultiWidth);
		return item;
	}
	
	public void setSelected(int sel) {
		mSelected = sel;
		// Invalidating the list makes getView run again, so each row gets the new selection flag.
		notifyDataSetInvalidated();
	}
	
	public Krecord getSelectedItem() {
		// Returns null when nothing is selected (-1) or when the selection is past the current
		// count.
		return mSelected >= 0 && mSelected < getCount() ? (Krecord)getItem(mSelected) : null;
	}
}
