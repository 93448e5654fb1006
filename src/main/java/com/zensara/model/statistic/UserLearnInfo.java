/*
 * Process-wide singleton that caches the user's difficulty rank, difficulty index and study times
 * read from MemModel. It observes Pref and MemModel. A preference change of type 1 while the
 * database is open, or a mems change that needs a refresh, triggers load. load runs a background
 * task and then calls every added listener on the UI thread. The getters return whatever the last
 * load stored.
 */
package com.zensara.model.statistic;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.mems.HardRank;
import com.zensara.erielts.ErApplication;
import com.zensara.erielts.R;
import com.zensara.model.mems.MemModel;
import com.zensara.model.mems.MemsChangedNotify;
import com.zensara.pref.Pref;
import com.zensara.pref.PrefChangedNotify;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class UserLearnInfo implements Observer {
	private static UserLearnInfo g_userLearnInfo = null;
	
	private HardRank  m_hardRank  = new HardRank();
	private double    m_hardIndex = 0.0;
	private int       m_todayStudyTime = 0;
	private int       m_totalStudyTime = 0;
	
	public interface OnLoadListener {
		void onLoadFinished(int status);
	}
	
	private ArrayList<OnLoadListener>  mListeners;
	
	/**
	 * Subscribing here keeps the single instance observing both sources for the life of the
	 * process.
	 */
	private UserLearnInfo() {
		Pref pref = Pref.instance();
		pref.addObserver(this);
		
		MemModel memModel = MemModel.instance();
		memModel.addObserver(this);
	}
	
	public static UserLearnInfo instance()
	{
		if (null == g_userLearnInfo) {
			g_userLearnInfo = new UserLearnInfo();
		}
		
		return g_userLearnInfo;
	}
	
	public HardRank hardRank() {
		return m_hardRank;
	}
	
	public double hardIndex() {
		return m_hardIndex;
	}
	
	public String hardTip() {
		String tip = "";
		Context context = ErApplication.instance().getApplicationContext();
		// Bands: below 36.5 gives hard0, 36.5 to 37.0 inclusive gives hard1, above 37.0 and below
		// 39.0 gives hard2, and 39.0 or more gives hard3. For example, 38.2 gives hard2. NaN
		// matches no band, so the result is the empty string.
		if (m_hardIndex < 36.5) {
			tip = context.getString(R.string.block_evolution_hard0);
		}
		else if (m_hardIndex >= 36.5 && m_hardIndex <= 37.0) {
			tip = context.getString(R.string.block_evolution_hard1);
		}
		else if (m_hardIndex > 37.0 && m_hardIndex < 39.0) {
			tip = context.getString(R.string.block_evolution_hard2);
		}
		else if (m_hardIndex >= 39.0) {
			tip = context.getString(R.string.block_evolution_hard3);
		}
		
		return tip;
	}
	
	public int todayStudyTime() {
		return m_todayStudyTime;
	}
	
	public int totalStudyTime() {
		return m_totalStudyTime;
	}
	
	/**
	 * Adds rather than replaces, creating the list on first use; a listener added twice is called
	 * twice.
	 */
	public void setListener(OnLoadListener listener) {
		if (null == mListeners) {
			mListeners = new ArrayList<OnLoadListener>();
		}
		
		mListeners.add(listener);
	}
	
	public void load() {
		
		// Each call starts a new task, with no check for a load already running.
		new LoadUserLearnInfoTask().execute();
	}
	
	class LoadUserLearnInfoTask extends AsyncTask<Void, Void , Integer> {

		@Override
		protected Integer doInBackground(Void... arg0)  {
			int error = 0;
			loadData();
			return error;
		}
		
		@Override
		protected void onPostExecute(final Integer result) {
			if (null != mListeners) {
				for (OnLoadListener listener : mListeners) {
					// Listeners are not null-checked here, unlike in the statistics models.
					listener.onLoadFinished(result);
				}
			}	
		}
	}
	
	private void loadData() {
		try {
			Database database = Database.instance();
			// When the database is closed, the fields keep their earlier values.
			if (database.isOpen()) {
				m_hardRank       = MemModel.instance().hardrank();
				// The index is capped at 50.0, so hardTip never sees a larger value.
				m_hardIndex      = Math.min(50.0, MemModel.instance().hardIndex().hardValue);
				m_totalStudyTime = MemModel.instance().totalStudyTime();
				m_todayStudyTime = MemModel.instance().todayStudyTime();
			}
		} catch (Exception e) {
			Log.e("model", "UserLearnInfo.loadData exception:" + e.toString());
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof PrefChangedNotify) {
			PrefChangedNotify notify = (PrefChangedNotify)data;
			if (notify.m_type == 1) {
				Database database = Database.instance();
				if (database.isOpen()) {
					load();
				}
			}
		}
		else if (data instanceof MemsChangedNotify) {
			MemsChangedNotify notify = (MemsChangedNotify)data;
	
			// Change types that needRefresh rejects cause no reload.
			if (notify == null || !MemsChangedNotify.needRefresh(notify.m_type)) return;
			
			load();
		}
	}
}
