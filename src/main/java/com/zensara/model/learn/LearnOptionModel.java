/*
 * Holds the counts behind one book's study options. setBkid loads the book's total, unlearned and
 * review counts, and may rebuild the record caches on a background task. The study option settings
 * are stored per current user in preferences.
 */
package com.zensara.model.learn;

import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

public class LearnOptionModel {
	private int mKbiid = 0;
	private String mBkid = "";
	private int mTotalCount = 0;
	private int mReviewCount = 0;
	private int mUnLearnedCount = 0;
	
	private void loadData() {
		Book book = BookModel.instance().getBook(mBkid);
		// If the book is not found, the counts keep their previous values even though mBkid
		// already holds the new id.
		if (book != null) {
			mKbiid = book.kbiid;
			// The total leaves out the book's decoration items.
			mTotalCount = book.itemCount - Database.instance().Mems().getDecorationCountOfBook(book);
			mUnLearnedCount = MemModel.instance().krecordsCountOfUnLearned(mBkid);
			mReviewCount = MemModel.instance().krecordsCountOfReview(mBkid);

			// Caches are rebuilt unless the default study option is 3; when study_item_order is 3
			// they are rebuilt anyway.
			if (getDefaultStudyOption() != 3 || UserModel.instance().userPref().study_item_order == 3)
				new MakeCacheTask().execute();
		}
	}
	public void setBkid(String bookId){
		// bookId must not be null. Passing the same id returns early, so the counts are not
		// reloaded.
		if (bookId.equals(mBkid)) return;
		mBkid = bookId;
		loadData();
	}
	
	public String getCurBookMongoId(){
		return mBkid;
	}
	public String getBookName() {
		return BookModel.instance().bookNameById(mBkid);
	}
	
	public int getUnLearnedCount() {
		return mUnLearnedCount;
	}
	
	public int getReviewCount() {
		return mReviewCount;
	}

	public int getTotalCount() {
		return mTotalCount;
	}
	
	public int getDefaultStudyOption(){
		// Defaults to 0 when the user has no saved option.
		return Pref.instance().getIntOfCurUser("study_option", 0);
	}
	
	public void setDefaultStudyOption(int option){
		Pref.instance().setIntOfCurUser("study_option", option);
	}
	
	public int getDefaultStudyCountOption(){
		// Defaults to 1 when the user has no saved option.
		return Pref.instance().getIntOfCurUser("study_count_option", 1);
	}
	
	public void setDefaultStudyCountOption(int option){
		Pref.instance().setIntOfCurUser("study_count_option", option);
	}

    class MakeCacheTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Reads mBkid and mKbiid when it runs, so it uses whichever book is set at that moment.
         * Both caches are cleared first, so the queries that follow refill them for this book,
         * with new items ordered by the book's study order.
         */
        protected Integer doInBackground(Void... voids) {
            int error = 0;
            KrecordModel.instance().clearCacheUnLearnedBookKrecords();
            KrecordModel.instance().clearCacheReviewBookKrecords();
            KrecordModel.instance().getKrecordIdsOfReview(mBkid);
            int studyOrder = StudyModel.getStudyOrderOfNewItemOption(mKbiid);
            KrecordModel.instance().getUnLearnedBookKrecords(mBkid, studyOrder);
            KrecordModel.instance().getBookKrecords(mBkid, studyOrder, true);

            return error;
        }

        protected void onPostExecute(Integer error) {
        }
    }
}
