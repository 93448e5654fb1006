/*
 * Loads word counts per rank for a knowledge base chosen by id, and derives the total, learned and
 * ignored counts from the same query. load first reads from cache on the calling thread, then
 * starts a background LoadTask in the requested cache mode. reload changes the id and starts a
 * task unless one is already running. When a task ends, every added listener is called on the UI
 * thread.
 */
package com.zensara.model.statistic;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.zensara.database.mems.RankCountInfo;
import com.zensara.model.mems.MemModel;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

@SuppressLint("UseSparseArrays")
public class KbaseAchievModel implements StatisticModel {
	public static int LEARN_RANK_KNOWN		= 0;
	public static int LEARN_RANK_FINISHED   = 1;
	
	private int 	mKbiid = 0;
	private boolean mReadCacheOnly = false;
	
	private int mTotalCount        = 0;
	private int mIgnoreCount	   = 0;
	private int mLearnedTotalCount = 0;
	private SparseArray<RankCountInfo> mBarValues;
	private ArrayList<StatisticLoadListener> mListeners;
	
	private boolean mLoading   = false;
	private boolean mReloading = false;
	
	public KbaseAchievModel(int kbid) 
	{		
		mKbiid   = kbid;
		mBarValues = new SparseArray<RankCountInfo>();
		// Fills slots 0 to 7 except 4; slot 4 is never filled, here or in loadData.
		for (int i = 0; i < 8; i++) {
			if (i != 4) {
				mBarValues.put(i, new RankCountInfo());
			}
		}
		
		mListeners = new ArrayList<StatisticLoadListener>();
	}
	
	public void load(boolean readCacheOnly) {
		
		// Forces a cache-only synchronous read, then restores the caller's mode, which the
		// background task reads from this shared field.
		mReadCacheOnly = true;
		loadData();
		
		mReadCacheOnly = readCacheOnly;
		if (!mLoading) {
			new LoadTask().execute();
		}
	}
	
	public void  reload(int kbaseId, boolean readCacheOnly) {
		mKbiid = kbaseId;
		mReadCacheOnly = readCacheOnly;
		if (!mReloading) new LoadTask().execute();
	}
	
	@Override
	public int getRankCount() {
		return 5;
	}

	@Override
	public int getTotal() {
		return mTotalCount;
	}
	
	public int getLearnedTotal() {
		return mLearnedTotalCount;
	}
	
	@Override
	public SparseArray<RankCountInfo> getRankInfos() {
		return mBarValues;
	}
	
	/**
	 * 监听器
	 */
	
	public void addListener(StatisticLoadListener listener) {
		mListeners.add(listener);
	}
	
	/**
	 * 获取数据...
	 */
	private boolean loadData() 
	{
		boolean retval = false;
		// Reset first; mTotalCount is only assigned after the query succeeds, so a failure leaves
		// all three at zero.
		mTotalCount        = 0;
		mLearnedTotalCount = 0;
		mIgnoreCount	   = 0;
		try {
			Map<Integer,RankCountInfo> barValues = MemModel.instance().kbaseRankCount(mKbiid, mReadCacheOnly);
			Iterator<Entry<Integer,RankCountInfo>> iter = barValues.entrySet().iterator();
			RankCountInfo info;
			int total = 0;
			while (iter.hasNext()) {
				Entry<Integer,RankCountInfo> entry = iter.next();
				info = entry.getValue();
				int rank = entry.getKey();
				if (rank == 255) {
					total = info.count;
				} 
				else if (rank > 0 && rank != 2) {
					mLearnedTotalCount += info.count;
				}
				else if (rank == -1) {
					mIgnoreCount = info.count;
				}
			}
			
			// Levels 5, 4, 3 and 1 fill bars 0 to 3, and the flag keys -2, -1, 255, -100 and -200
			// fill slots 5 to 9.
			mBarValues.put(LEARN_RANK_KNOWN,	barValues.get(5));
			mBarValues.put(LEARN_RANK_FINISHED,	barValues.get(4));
			mBarValues.put(2,	barValues.get(3));
			mBarValues.put(3,	barValues.get(1));
			mBarValues.put(5,	barValues.get(-2));
			mBarValues.put(6,	barValues.get(-1));
			mBarValues.put(7,	barValues.get(255));
			mBarValues.put(8, barValues.get(-100));
			mBarValues.put(9, barValues.get(-200));
			
			mTotalCount = total;
		} catch( Exception e ) {
			Log.e("model", "KbaseStatisticModel.loadData exception:" + e.toString());
		}
		
		return retval;
	}
	
	class LoadTask extends AsyncTask<Void, Void , Integer> {
		
		LoadTask() {
			// Both flags are set on the calling thread before execute, so load and reload see a
			// running task at once.
			mLoading   = true;
			mReloading = true;
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) 
		{
			int error = 0;
			loadData();
			return error;
		}
		
		@Override
		protected void onPostExecute(final Integer result) {
			mLoading   = false;
			mReloading = false;
			
			for (StatisticLoadListener listener : mListeners) {
				if (listener != null) listener.onLoadFinished(result);
			}
		}
	}
}
