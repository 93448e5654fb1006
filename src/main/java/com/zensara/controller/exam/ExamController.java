/*
 * Runs an exam session on top of an ExamModel, built from the question count, range, type and book
 * id. The constructor and restart() load records and choice items in the background, then notify
 * NOTIFY_DATALOADED. The previous and next methods move the current index. When the user tries to
 * step past the first or last question, they notify NOTIFY_FIRSTITEM or NOTIFY_LASTITEM instead.
 * onRight and onWrong update the pass counts and store the current user answer, which the model
 * keeps for each question.
 */
package com.zensara.controller.exam;

import android.net.Uri;
import android.os.AsyncTask;

import com.zensara.model.exam.ExamModel;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.util.Observable;

public class ExamController extends Observable
{
	// user has not select anything
	private static final int USER_UNSELECT_INDEX = 100;
	private ExamModel mExamModel = null;
	
	public final static int NOTIFY_DATALOADED = 0;
	public final static int NOTIFY_FIRSTITEM = 1;
	public final static int NOTIFY_LASTITEM = 2;
	
	class LoadDataTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) {
			// loadData swallows its exceptions, so this result is always 0 and observers are
			// notified either way.
			int error = 0;
			loadData();
			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			setChanged();
			notifyObservers(NOTIFY_DATALOADED);	
		}
	}
	
	public ExamController()
	{
		
	}
	
	public ExamController (int questionNum, int questioinRange, int questionType, String bookMongoId)
	{
		mExamModel = new ExamModel(questionNum, questioinRange, questionType, bookMongoId);
		new LoadDataTask().execute();
	}

	public ExamModel getExamModel() {
		return mExamModel;
	}

	public void restart ()
	{
		mExamModel.reset();
		new LoadDataTask().execute();
	}
	
	public boolean previousBtnClicked ()//返回上一题
	{
		boolean bRet = true;
		int nIndex = mExamModel.getCurIndex();
		// At index 0 the index does not move; the method returns false and tells observers the
		// first item was reached.
		if (nIndex > 0) {
			mExamModel.setCurIndex(nIndex-1);
		}
		else if (nIndex == 0) {
			bRet = false;
			setChanged();
			notifyObservers(NOTIFY_FIRSTITEM);
		}
		return bRet;
	}
	
	public boolean nextBtnClicked ()//进入下一题
	{
		boolean bRet = true;
		int nIndex = mExamModel.getCurIndex();
		// With 5 records, index 3 moves to 4, while index 4 returns false and notifies
		// NOTIFY_LASTITEM without moving.
		if (nIndex+1 < mExamModel.getKrecordsSize()) {
			mExamModel.setCurIndex(nIndex+1);
		} else if (nIndex+1 == mExamModel.getKrecordsSize()) {
			bRet = false;
			setChanged();
			notifyObservers(NOTIFY_LASTITEM);
		}
		return bRet;
	}
	
	public boolean moveTo (int nIndex)//为了更快到达用户想要到的考题
	{
		// Accepts any index below the record count except the current one: with 5 records and
		// current index 2, moveTo(4) moves, while moveTo(2) and moveTo(5) return false.
		boolean bRet = ((nIndex + 1 <= mExamModel.getKrecordsSize() && nIndex != mExamModel.getCurIndex()));
		if (bRet) {
			mExamModel.setCurIndex(nIndex);
		}
		return bRet;
	}
	
	public int getExamCount()
	{
		return mExamModel.getKrecordsSize();
	}
	
	public int getSkipCount()
	{
		return mExamModel.getSkipCount();
	}
	
	public int getExamScores() {
		return mExamModel.getExamScores();
	}

	public int getPassedCount()
	{
		return mExamModel.getPassedCount();
	}
	
	public int getUnpassedCount()
	{
		return mExamModel.getUnpassedCount();
	}

	public int getCurIndex()
	{
		return mExamModel.getCurIndex();
	}
		
	public void onRight()//right choice
	{
		// Outcomes count only while the current index is below the model's total count.
		if (mExamModel.getCurIndex() < mExamModel.getTotalCount()) {
			mExamModel.setPassedCount();
			// A right answer stores the correct answer id as the user's choice, while a wrong one
			// stores the sentinel 100 for "nothing selected".
			mExamModel.setCurUserAnswer(mExamModel.getCurRightAnswer());
		}
	}
	
	public void onWrong()// wrong choice
	{
		if (mExamModel.getCurIndex() < mExamModel.getTotalCount()) {
			mExamModel.setUnpassedCount();
			mExamModel.setCurUserAnswer(USER_UNSELECT_INDEX);
		}
	}
	
	public void setCurUserAnswer (int answerId)
	{
		mExamModel.setCurUserAnswer(answerId);
	}
	
	public int getCurUserAnswer()
	{
		return mExamModel.getCurUserAnswer();
	}
	
	public void setPassed()//公用事件，不存记录记住和不记住的人数，只存passcount
	{
		// Unlike onRight, only the count changes here; the stored user answer and the index guard
		// are left out.
		mExamModel.setPassedCount();
	}
	
	public void setWrong()
	{
		mExamModel.setUnpassedCount();
	}
	
	// record exam history
	public void saveHistory (long takeTimeLocal, int correctScore)
	{
		mExamModel.saveHistory(takeTimeLocal, correctScore);
	}
	
	public Uri getHistoryUri ()
	{
		Pref pref = Pref.instance();
		String domain = pref.mobileServerDomain();
		// The history path uses the book id held by the model: the domain followed by
		// exam/history/ and that id.
		String path = String.format("%sexam/history/%s", domain, mExamModel.getBkid());
		Uri uri = Uri.parse(path);
		return uri;
	}
	
	private void loadData ()
	{
		try {
			// Choice items are created only after the records they draw on have loaded.
			mExamModel.loadKrecords();
			mExamModel.createChoiceItems();
		}
		catch (Exception e)
		{
			Log.e("learnCtrl", "ExamController.loadData() exception:" + e.toString());
		}
	}
}
