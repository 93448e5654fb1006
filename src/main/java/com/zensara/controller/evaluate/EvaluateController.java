/*
 * Runs one vocabulary evaluation session on top of an EvaluateModel. The two-argument constructor
 * builds the model and starts a background load of records and choice items. When the load ends,
 * observers get NOTIFY_DATALOADED on the UI thread. Callers then read the current item, record a
 * pass or a wrong answer, and step forward with next() until isEvaluateFinished() is true.
 * restart() resets the model and loads again. The no-argument constructor leaves the model null,
 * so every other method needs the two-argument constructor first.
 */
package com.zensara.controller.evaluate;

import android.net.Uri;
import android.os.AsyncTask;

import com.zensara.database.krecord.Krecord;
import com.zensara.model.evaluate.EvaluateModel;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.List;
import java.util.Observable;

/* [ Evaluate controller class ] */

public class EvaluateController extends Observable
{
	private int mKbaseId = 0;
	private EvaluateModel mEvaluateModel = null;
	
	public static final int NOTIFY_DATALOADED = 0;
	
	class LoadDataTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) {
			// Always returns 0, because loadData catches its own exceptions; observers are told
			// the data loaded even when loading failed.
			int error = 0;
			loadData();
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Observable.notifyObservers does nothing unless the changed flag is set first.
			setChanged();
			notifyObservers(NOTIFY_DATALOADED);
		}
		
	}
	
	public EvaluateController ()
	{
		
	}
	
	public EvaluateController (int kbaseId, int totalCouont)
	{
		mKbaseId = kbaseId;
		mEvaluateModel = new EvaluateModel(kbaseId, totalCouont);
		new LoadDataTask().execute();
	}
	
	public void restart ()
	{
		mEvaluateModel.reset();
		new LoadDataTask().execute();
	}
	
	public int getCurIndex()
	{
		return mEvaluateModel.getCurIndex();
	}
	
	public int getEvaluateCount()
	{
		return	mEvaluateModel.getKrecordsSize();
	}
	
	public int getSkipCount ()
	{
		return mEvaluateModel.getSkipCount();
	}
	
	public int getPassedCount ()
	{
		return mEvaluateModel.getPassedCount();
	}
	
	public int getUnpassedCount()
	{
		return mEvaluateModel.getUnpassedCount();
	}
	
	public Krecord getCurrentItem ()
	{
		return mEvaluateModel.getItem();
	}
	
	public List<Krecord> randomSampling(int samplingCount)
	{
		return mEvaluateModel.randomSampling(samplingCount);
	}
	
	public void setPassed()
	{
		// A pass updates the score through countScores and then the passed count; setWrong only
		// raises the unpassed count and leaves the score alone.
		mEvaluateModel.countScores();
		mEvaluateModel.setPassedCount(mEvaluateModel.getPassedCount() + 1);
	}
	
	public void setWrong()
	{
		mEvaluateModel.setUnpassedCount(mEvaluateModel.getUnpassedCount() + 1);
	}
	
	public int getScores()
	{
		return mEvaluateModel.getScores();
	}
	
	public boolean next ()
	{
		// Moves only while a next record exists: with 5 records and index 4, the new index 5 is
		// not below 5, so it returns false and the index stays at 4.
		int nIndex = mEvaluateModel.getCurIndex() + 1;
		boolean bRet = false;
		if (nIndex < mEvaluateModel.getKrecordsSize())	{
			bRet = true;
			mEvaluateModel.setCurIndex(nIndex);
		}
		return bRet;
	}
	
	public boolean isEvaluateFinished()
	{
		// Compares against the total count given to the constructor, not the number of loaded
		// records; with a total of 10 it is finished at index 9.
		return ((mEvaluateModel.getCurIndex() + 1) == mEvaluateModel.getTotalCount());
	}
	
	public void saveHistory(long takeTimeLocal, int correctScore)
	{
		mEvaluateModel.saveHistory(takeTimeLocal, correctScore);
	}
	
	public Uri getHistoryUri ()
	{
		Pref pref = Pref.instance();
		String domain = pref.mobileServerDomain();
		// The domain is joined with no separator, so it must end with a slash; with kbase id 7 the
		// path is the domain followed by estvocab/history/7.
		String path = String.format("%sestvocab/history/%s", domain, mKbaseId);
		Uri uri = Uri.parse(path);
		return uri;
	}
	
	private void loadData ()
	{
		try {
			// Choice items are built after the records load, since they come from the loaded
			// records.
			mEvaluateModel.loadKrecords();
			mEvaluateModel.createChoiceItems();
		}
		catch (Exception e)
		{
			Log.e("learnCtrl", "EvaluateController.loadData() exception:" + e.toString());
		}
	}
}
