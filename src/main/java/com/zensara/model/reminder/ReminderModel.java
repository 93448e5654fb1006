/*
 * Builds, on a background task, the list of per-book learn and review counts that the reminder
 * shows, and tells registered listeners when a load ends and whether the result differs from the
 * last one. loadData puts a notebook entry first when notes wait to be learned or reviewed, then
 * adds one entry per learned knowledge base in the MemModel reminder task. Loads start from
 * callers of load or refresh, and from observer notifications sent by Pref, MemModel and
 * UserModel. The list and reminder type are replaced only at the end of a load that completes, so
 * the totals read the previous result until then.
 */
package com.zensara.model.reminder;

import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.mems.ReminderTask;
import com.zensara.database.mems.TaskItem;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.mems.MemsChangedNotify;
import com.zensara.model.user.UserDataChangedNotify;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.pref.PrefChangedNotify;
import com.zensara.util.device.ErUtil;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ReminderModel implements Observer {
	public interface OnLoadListener {
		public void onLoadFinished(int result);
		public void onDataChanged();
	}
	
	/**
	 * Reload period in the same unit as ErUtil.adjustedNowUtc, read by refresh; 15 * 60 = 900.
	 */
	public static final int REMIND_INTERVAL = 15 * 60;
	
	private static ReminderModel gReminderModel = null;
	
	/**
	 * Task type copied from the last loaded ReminderTask; it is 0 until the first load completes.
	 */
	private int mReminderType;
	private List<KbaseLearnReviewInfo> mLearnReviewInfo;
	private boolean mIsLoading;
	private ArrayList<OnLoadListener> mListeners;
	/**
	 * Set at the start of loadData as well as at the end, so a load that throws still delays the
	 * next refresh.
	 */
	private long mLastLoadTime;
	
	public static synchronized ReminderModel instance() {
		if (gReminderModel == null) {
			gReminderModel = new ReminderModel();
		}
		
		return gReminderModel;
	}
	
	/**
	 * Skips starting a task while mIsLoading is set; the flag is raised inside loadData on the
	 * background thread, not here.
	 */
	public void load() {
		if (!mIsLoading) {
			new LoadReminderTask().execute();
		} else {
			Log.d(getClass().getSimpleName(), "reminder is running...");
		}
	}
	
	public void refresh(boolean force) {
		long now = ErUtil.adjustedNowUtc();
		// Reloads once more than 900 - 120 = 780 units have passed since the last load; for
		// example, 800 after it passes because 800 + 120 > 900.
		if (force || (now - mLastLoadTime + 2 * 60) > REMIND_INTERVAL) {
			load();
		}
	}
	
	/**
	 * The list is created on first use and keeps duplicates, so a listener added twice is called
	 * twice per load.
	 */
	public void addListener(OnLoadListener listener) {
		if (mListeners == null) {
			mListeners = new ArrayList<OnLoadListener>();
		}
		mListeners.add(listener);
	}
	
	public void removeListener(OnLoadListener listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
		}
	}
	
	public int reminderType() {
		return mReminderType;
	}
	
	/**
	 * Sums the time of every entry; the notebook entry always adds 0.
	 */
	public int totalStudyTime() {
		int rtv = 0;
		if (mLearnReviewInfo.size() > 0) {
    		for (KbaseLearnReviewInfo item : mLearnReviewInfo) {
    			rtv += item.time;
    		}
		}
		
		return rtv;
	}
	
	/**
	 * Includes the notebook entry's unlearned note count along with each book's learnCount.
	 */
	public int totalStudyCount() {
		int rtv = 0;
		if (mLearnReviewInfo.size() > 0) {
    		for (KbaseLearnReviewInfo item : mLearnReviewInfo) {
    			rtv += item.learnCount;
    		}
		}
		
		return rtv;
	}
	
	public int totalReviewCount() {
		int rtv = 0;
		if (mLearnReviewInfo.size() > 0) {
    		for (KbaseLearnReviewInfo item : mLearnReviewInfo) {
    			// The notebook entry has kbiid 0 and is left out, so note reviews never count
    			// here.
    			if (item.kbiid > 0) {
				    rtv += item.reviewCount;
    			}
    		}
		}
		
		return rtv;
	}
	
	/**
	 * Returns the live list; a load swaps in a new list rather than changing this one in place.
	 */
	public List<KbaseLearnReviewInfo> kbaseLearnReviewInfo() {
		return mLearnReviewInfo;
	}
	
	private boolean loadData() {
		boolean changed = false;
		mIsLoading = true;
		try {
			// With the database closed nothing changes, but listeners still get onLoadFinished and
			// no onDataChanged.
			if (!Database.instance().isOpen()) {
				mIsLoading = false;
				return false;
			}
			
			mLastLoadTime = ErUtil.adjustedNowUtc();
			
			ReminderTask task = MemModel.instance().reminderTask();
			
			List<KbaseLearnReviewInfo> learnReviewInfo = new ArrayList<KbaseLearnReviewInfo>();
			int unLearnCountOfNoteBook = NoteKrecordModel.instance().krecordsCountOfUnLearned();
			int reviewCountOfNoteBook =NoteKrecordModel.instance().krecordsCountOfReview();
			// The notebook entry goes first, with kbiid 0, and only when it has unlearned or
			// review notes.
			if(unLearnCountOfNoteBook > 0 || reviewCountOfNoteBook > 0){
				KbaseLearnReviewInfo info = new KbaseLearnReviewInfo();
				info.kbiid = 0;
				info.kbaseName = BookModel.instance().noteBook().name;
				info.bkid = BookModel.instance().noteBookId();
				info.learnCount = unLearnCountOfNoteBook;
				info.reviewCount = reviewCountOfNoteBook;
				info.time = 0;
				learnReviewInfo.add(info);
				// Type 0 or -1 is overwritten: 2 when unlearned notes exist, 1 when only reviews
				// do; for example, 0 unlearned and 3 reviews gives type 1.
				if(task.type == 0 || task.type == -1){
					if(unLearnCountOfNoteBook > 0){
						task.type = 2;
					}else{
						task.type = 1;
					}
				}
			}
			if (task.tasks != null && task.tasks.size() > 0) {
    			Iterator<Map.Entry<Integer, TaskItem>> iter = task.tasks.entrySet().iterator();
    			while (iter.hasNext()) {
    				Map.Entry<Integer, TaskItem> entry = iter.next();
    				int kbiid = entry.getKey();
    				Kbase kbase = KbaseModel.instance().getKbase(kbiid);
    				// Only knowledge bases that resolve, have a positive id and count as learned
    				// get an entry; the others in the task map are dropped.
    				if (kbase != null && kbase.id > 0 && KbaseModel.instance().isLearnedKbase(kbase.id)) {
	    				TaskItem item = entry.getValue();
	    				KbaseLearnReviewInfo info = new KbaseLearnReviewInfo();
	    				info.kbiid = kbiid;
	    				info.kbaseName = kbase.name;
	    				info.bkid = item.bkid;
	    				info.learnCount = item.learnCount;
	    				info.reviewCount = item.reviewCount;
	    				info.time = item.time;
	    				learnReviewInfo.add(info);
    				}
    			}
    			
			}
			
			// Compares entries by position on kbiid, learnCount and reviewCount; a change only in
			// name, bkid or time does not count.
			if (mReminderType != task.type || mLearnReviewInfo.size() != learnReviewInfo.size()) {
				changed = true;
			} else {
				for (int i = 0; i < learnReviewInfo.size() && !changed; i++) {
					KbaseLearnReviewInfo newInfo = learnReviewInfo.get(i);
					KbaseLearnReviewInfo oldInfo = mLearnReviewInfo.get(i);
					if (newInfo.kbiid != oldInfo.kbiid) {
						changed = true;
						break;
					}
					
					if (newInfo.learnCount != oldInfo.learnCount) {
						changed = true;
						break;
					}
					
					if (newInfo.reviewCount != oldInfo.reviewCount) {
						changed = true;
						break;
					}
				}
			}
			
			mReminderType = task.type;
			mLearnReviewInfo = learnReviewInfo;
			
			mLastLoadTime = ErUtil.adjustedNowUtc();
		} catch (Exception e) {
			Log.e("model", "ReminderModel.loadData exception:" + e.toString());
		}
		
		mIsLoading = false;
		
		return changed;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof PrefChangedNotify) {
			PrefChangedNotify notify = (PrefChangedNotify)data;
			if (notify.m_type == 1) {
				if (Database.instance().isOpen()) {
					load();
				}
			}
		} else if(data instanceof UserDataChangedNotify) {
			UserDataChangedNotify usernotify = (UserDataChangedNotify)data;
			if (usernotify != null) {
				if( usernotify.mType == UserDataChangedNotify.USER_STUDYSHEDULE_COUNT) {
					load();
				}
			}
		}else if (observable == MemModel.instance()) {
			MemsChangedNotify notify = (MemsChangedNotify)data;
			if (notify != null) {
				if (MemsChangedNotify.needRefresh(notify.m_type)) {
					load();
				}
			}
		}
	}
	
	/**
	 * Registers with Pref, MemModel and UserModel once; this class never removes those
	 * registrations.
	 */
	private ReminderModel() {
		mReminderType = 0;
		mIsLoading = false;
		
		Pref pref = Pref.instance();
		pref.addObserver(this);
		
		MemModel.instance().addObserver(this);
		UserModel.instance().addObserver(this);
		
		mLearnReviewInfo = new ArrayList<KbaseLearnReviewInfo>();
	}
	
	/**
	 * Runs loadData off the UI thread and reports to listeners in onPostExecute on the UI thread.
	 */
	class LoadReminderTask extends AsyncTask<Void, Void, Integer> {
		private boolean mDataChanged = false;
		
		@Override
		protected Integer doInBackground(Void... unused) {
			// Nothing changes this value, so onLoadFinished always receives 0.
			int error = 0;
						
			mDataChanged = loadData();
			
			return error;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (mListeners != null) {
				for (OnLoadListener listener : mListeners) {
					if (listener != null) {
						listener.onLoadFinished(result);
						// For each listener, onDataChanged follows onLoadFinished only when
						// loadData reported a change.
						if (mDataChanged) {
							listener.onDataChanged();
						}
					}
				}
			}
		}
	}
}
