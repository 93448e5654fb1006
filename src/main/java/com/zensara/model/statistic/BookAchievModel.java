/*
 * Loads one book's word counts per learning rank for a statistics chart and keeps them in a sparse
 * array keyed by bar index. load finds the book and fills the counts from cache at once on the
 * calling thread. It then either starts a background LoadTask for a full read or calls the
 * listener with status 0 straight away. mLoading keeps a second task from starting while one is
 * running, and onPostExecute clears it and tells the listener on the UI thread.
 */
package com.zensara.model.statistic;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.zensara.database.books.Book;
import com.zensara.database.mems.RankCountInfo;
import com.zensara.model.books.BookModel;
import com.zensara.model.mems.MemModel;
import com.zensara.util.log.Log;

import java.util.Map;

public class BookAchievModel implements StatisticModel {
	public static int RANK_COUNT	= 6;
	public static int INDEX_KNOWN	= 0;
	public static int INDEX_FINISHED= 1;
	public static int INDEX_ALMOST	= 2;
	public static int INDEX_LEARNING= 3;
	public static int INDEX_UNLEARN	= 4;
	public static int INDEX_EMPHASIS= 5;
	public static int INDEX_IGNORE	= 6;
	public static int INDEX_ALL		= 7;
	public static int INDEX_UNKNOWN	= 8;
	public static int INDEX_REMEMBER= 9;
	
	private StatisticLoadListener    mListener = null;
	
	private String mBkid  		     = "";
	private Book   mBook    		 = null;
	private boolean mLoading 		 = false;
	private SparseArray<RankCountInfo> mBarValues = new SparseArray<RankCountInfo>();
	
	/**
	 * Pre-fills slots 0 to RANK_COUNT-1 with empty infos so getCount returns 0 for them before the
	 * first load.
	 */
	public BookAchievModel() {
		for (int i = 0; i < RANK_COUNT; i++) {
			mBarValues.put(i, new RankCountInfo());
		}
	}
	
	/**
	 * When no book matches bkid, nothing is loaded and the listener is not called.
	 */
	public void load(String bkid, boolean readCacheOnly)
	{
		mBkid = bkid;
		mBook = BookModel.instance().getBook(mBkid);
		if (mBook != null) {
			// The cache read comes first so the chart has values while the full read runs.
			loadData(true);
			
			if (!readCacheOnly) {
				if (!mLoading)  new LoadTask(readCacheOnly).execute();
			}
			else {
				if (mListener != null) {
					mListener.onLoadFinished(0);
				}
			}
		}
	}
	
	public int getRankCount() {
		return RANK_COUNT;
	}

	/**
	 * A slot holds null when the source map lacked its key, because loadData stores whatever get
	 * returns; that case yields 0 here.
	 */
	public int getCount(int index) {
		if (index >= 0 || index < mBarValues.size()) {
			RankCountInfo info = mBarValues.get(index);
			return info != null ? mBarValues.get(index).count : 0;
		}
		
		return 0;
	}
	
	public StatisticLoadListener getListener() 
	{
		return mListener;
	}
	
	public void setListener(StatisticLoadListener listener) {
		mListener = listener;
	}
	
	/**
	 * Runs both on the caller's thread and in LoadTask's background thread; synchronized on this
	 * makes the two reads take turns.
	 */
	synchronized private boolean loadData(Boolean readCacheOnly) {
		boolean retval = false;
		try {
			// keys: learn levels 5..0, flags -2/-1/-100/-200, 255 for all
			Map<Integer,RankCountInfo> barValues = MemModel.instance().bookRankCount(mBkid, mBook.kbiid, readCacheOnly);
			// Learn levels 5, 4, 3, 1 and 0 become indices 0 to 4, and level 2 is not copied. If
			// the query throws, the earlier slot values are kept.
			mBarValues.put(INDEX_KNOWN, 	barValues.get(5));
			mBarValues.put(INDEX_FINISHED,	barValues.get(4));
			mBarValues.put(INDEX_ALMOST,	barValues.get(3));
			mBarValues.put(INDEX_LEARNING,	barValues.get(1));
			mBarValues.put(INDEX_UNLEARN,	barValues.get(0));
			mBarValues.put(INDEX_EMPHASIS,	barValues.get(-2));
			mBarValues.put(INDEX_IGNORE,	barValues.get(-1));
			mBarValues.put(INDEX_ALL,		barValues.get(255));
			mBarValues.put(INDEX_UNKNOWN,	barValues.get(-100));
			mBarValues.put(INDEX_REMEMBER,	barValues.get(-200));
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "loadData exception:" + e.toString());
		}
		
		return retval;
	}
	
    public int getAllStudingCount() 
    {   	    	
    	// Sums the first four ranks and leaves out unlearned words; counts of 10, 20, 30 and 40
    	// give 100.
    	return (getCount(INDEX_KNOWN) + getCount(INDEX_FINISHED) + getCount(INDEX_ALMOST) + getCount(INDEX_LEARNING));
    }
    
    public int getAllFinishedCount() {
    	return (getCount(INDEX_KNOWN) + getCount(INDEX_FINISHED));
    }
    
    @Override
	public int getTotal() {
		return getCount(INDEX_ALL);
	}

    @Override
	public SparseArray<RankCountInfo> getRankInfos() {
		return mBarValues;
	}
    
	class LoadTask extends AsyncTask<Void, Void , Integer> {
		Boolean mReadCacheOnly = false;
		
		LoadTask(Boolean readCacheOnly) {
			mReadCacheOnly = readCacheOnly;
			// Set in the constructor, so on the calling thread before execute, so an immediate
			// second load call already sees it.
			mLoading = true;
		}
		
		@Override
		protected Integer doInBackground(Void... arg0)  {
			int error = 0;
			loadData(mReadCacheOnly);
			return error;
		}
		
		@Override
		protected void onPostExecute(final Integer result) {
			mLoading = false;
			
			if (mListener != null) {
				mListener.onLoadFinished(result);
			}
		}
	}
}
