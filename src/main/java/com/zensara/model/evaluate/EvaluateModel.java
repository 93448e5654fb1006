/*
 * Builds a vocabulary evaluation from the books that Krecords lists for a knowledge base id. It
 * draws a fixed share of the requested questions from each of the first four books and scores each
 * answered item by how large its book is relative to its share. The constructor fetches the book
 * ids and their item totals, then loadKrecords fills and shuffles the inherited mKrecords list and
 * queues missing voice files. countScores needs mCurIndex on a loaded item, because it divides by
 * the per-book load counts that only loading fills. reset clears those counts and the records so
 * another loadKrecords starts from four fresh shares.
 */
package com.zensara.model.evaluate;

import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.evaluate.Estvocabs;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.Krecords;
import com.zensara.model.base.StudyBaseModel;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class EvaluateModel extends StudyBaseModel {

	/**
	 * Positions in mBkids and in the parallel count vectors; only these four positions receive a
	 * share of questions or a score weight.
	 */
	public static final class EvaluateBookIndex {
		public static final int E_FIRST_BOOK = 0; 
		public static final int E_SECOND_BOOK = 1; 
		public static final int E_THIRD_BOOK = 2;
		public static final int E_FOURTH_BOOK = 3;
	}
	
	public EvaluateModel() {
		
		super();
	}
	
    /**
     * init runs first so totals and vectors from earlier state are cleared; mTotalOrg keeps the
     * requested count because loading later overwrites mTotalCount with the number actually drawn.
     */
    public EvaluateModel(int kbiid, int totalCount){
        init();
        mKbiid = kbiid;
        mTotalCount = totalCount;

        mTotalOrg = mTotalCount;
        getBookIds();
        // With three or more books the third one becomes mBkid, the book whose knowledge base
        // downloadVoice checks for pronunciation.
        if (mBkids.size() > EvaluateBookIndex.E_THIRD_BOOK) {
            this.mBkid = mBkids.elementAt(EvaluateBookIndex.E_THIRD_BOOK);
        }
        // A book not found by BookModel adds a total of 0, so mBookTotalCounts stays aligned
        // with mBkids.
        getBookCounts();
    }

    public void loadKrecords(){
        getMoreKrecords();
    }

	@Override
	public void reset(){
		mCurIndex = 0;
		mEvaluateCount = 0;
		mPassedCount = 0;
		mUnpassedCount = 0;
 
		mChoiceKrecords.clear();
		
		mBookLoadCounts.clear();
		mKrecords.clear();
	}
   
	public int getTotalOrg() {
		return mTotalOrg;
	}
	
	public void setPassedCount(int passedCount) {
		mPassedCount = passedCount;
	}
	
	public int getPassedCount() {
		return mPassedCount;
	}
	
	public void setUnpassedCount(int unpassedCount) {
		mUnpassedCount = unpassedCount;
	}
	
	public int getUnpassedCount() {
		return mUnpassedCount;
	}
	
	/**
	 * After loading, mTotalCount is the number of records drawn rather than the number requested,
	 * so this counts drawn items neither passed nor failed.
	 */
	public int getSkipCount() {
		int skipCount = mTotalCount - mPassedCount - mUnpassedCount;
		return skipCount;
	}
	
	public int getScores() {
		return mEvaluateCount;
	}
	/**
	 * Adds the weight of the current item's book to the running score and returns the new total.
	 * The weight is the book's item total divided by how many items were drawn from it, and the
	 * fourth book gets an extra factor of 3/2. Example: a first book with 1000 items and 5 drawn
	 * adds 200, and a fourth book with 2000 items and 10 drawn adds 2000*3/(10*2) = 300. A book at
	 * position four or later, or one not found (i ends at mBkids.size()), matches no case and adds
	 * 0.
	 */
	public int countScores(){
        String bookId = mKrecords.get(mCurIndex).bkid;
        int evaluateCount = 0;
        int i = 0;
        for (; i < mBkids.size(); ++i) {
            if (mBkids.elementAt(i).compareTo(bookId) == 0) {
                break;
            }
        }
        switch (i) {
            case EvaluateBookIndex.E_FIRST_BOOK:
                evaluateCount = mBookTotalCounts.elementAt(EvaluateBookIndex.E_FIRST_BOOK) / mBookLoadCounts.elementAt(EvaluateBookIndex.E_FIRST_BOOK);
                break;
            case EvaluateBookIndex.E_SECOND_BOOK:
                evaluateCount = mBookTotalCounts.elementAt(EvaluateBookIndex.E_SECOND_BOOK) / mBookLoadCounts.elementAt(EvaluateBookIndex.E_SECOND_BOOK);
                break;
            case EvaluateBookIndex.E_THIRD_BOOK:
                evaluateCount = mBookTotalCounts.elementAt(EvaluateBookIndex.E_THIRD_BOOK) / mBookLoadCounts.elementAt(EvaluateBookIndex.E_THIRD_BOOK);
                break;
            case EvaluateBookIndex.E_FOURTH_BOOK:
                evaluateCount = (mBookTotalCounts.elementAt(EvaluateBookIndex.E_FOURTH_BOOK) * 3) / (mBookLoadCounts.elementAt(EvaluateBookIndex.E_FOURTH_BOOK) * 2);
                break;

        }
        mEvaluateCount += evaluateCount;
        return mEvaluateCount;
    }
	
	/**
	 * Stores the passed count and the score accumulated by countScores for one finished
	 * evaluation, then notifies the user model.
	 */
	public void saveHistory(long timeStamp, int costSecond) {
		
		Database db = Database.instance();
		Estvocabs estvocabs = db.Estvocabs();
	    estvocabs.saveHistory(timeStamp, mKbiid, mPassedCount, mEvaluateCount, costSecond);
		
        UserModel userModel = UserModel.instance();
        userModel.onEvaluateAdd();
	}

	/**
	 * mBkids is emptied here and then replaced by getBookIds in the constructor.
	 */
	public void init() {
		
		mBkid = "";
		mKbiid = 0;
		mCurIndex = 0;
		mEvaluateCount = 0;
		mPassedCount = 0;
		mUnpassedCount = 0;
		mTotalCount = 0;
		mKrecords.clear();
		mChoiceKrecords.clear();
		
		mBkids.clear();
		mBookLoadCounts.clear();
		mBookTotalCounts.clear();
	}
	
	private void getBookIds(){
		Database db = Database.instance();
		Krecords krecords = db.Krecords();
		mBkids = krecords.getEstvocabBkidsByKBiid(mKbiid);
	}
	
	/**
	 * Appends one total per book id in order, with 0 for ids BookModel does not know, so index i
	 * here always matches index i of mBkids.
	 */
	private void getBookCounts() {
		for (int i = 0; i < mBkids.size(); ++i) {
			Book book = BookModel.instance().getBook(mBkids.elementAt(i));
			mBookTotalCounts.add(book != null ? book.itemCount : 0);
			
		}
	}
	
	/**
	 * With fewer than four book ids nothing is loaded and mTotalCount keeps its earlier value.
	 */
	private void getMoreKrecords() {
		if (mBkids.size() < 4) {
			return;
		}

        int firstBookLcount = 0;
        int secondBookLcount = 0;
        int thirdBookLCount = 0;
        int forthBookLCount = 0;
        // Restarts from the requested count because an earlier load replaced mTotalCount with the
        // number of records actually drawn.
        mTotalCount = mTotalOrg;
{
        	// Splits the total into 10%, 30% and 40%, with the fourth book taking the rest.
        	// Integer division rounds each share down, and the fourth share absorbs the rounding.
        	// For 50 the shares are 5, 15, 20 and 10; for 25 they are 2, 7, 10 and 6.
        	firstBookLcount = mTotalCount/10;
        	secondBookLcount = mTotalCount * 3/10;
        	thirdBookLCount = mTotalCount * 4/10;
        	forthBookLCount = mTotalCount - firstBookLcount - secondBookLcount - thirdBookLCount;
        }

        mBookLoadCounts.add(firstBookLcount);
        mBookLoadCounts.add(secondBookLcount);
        mBookLoadCounts.add(thirdBookLCount);
        mBookLoadCounts.add(forthBookLCount); 
        
        // Only the first four books are drawn from. A share of 0 or an unknown book adds no
        // records, so the list can be shorter than requested.
        for (int i = 0; i < mBkids.size() && i < mBookLoadCounts.size(); ++i) {
        	int count = mBookLoadCounts.elementAt(i);
        	if (count != 0) {
                Book book = BookModel.instance().getBook(mBkids.elementAt(i));
                if (book != null) {
                    List<Krecord> krecords = Database.instance().Krecords().getKrecordsOfRandedOrder(book, count, true);
                    mKrecords.addAll(krecords);
                }
			}
        }
        // Records were appended book by book, so the shuffle mixes the books; mTotalCount then
        // becomes the real count.
        Collections.shuffle(mKrecords);
        mTotalCount = mKrecords.size();
        downloadVoice();
	}
	
    /**
     * Does nothing when offline. When the base voice pack is installed and mBkid names a regular
     * book whose knowledge base has pronounced other than 2, nothing is queued. Otherwise it
     * collects stored records (id > 0) that have no audio info in the database and whose local
     * voice path is non-empty but not on disk. That list is requested for both the VOICE_DOWNLOAD
     * and WPIC_DOWNLOAD kinds.
     */
    private void downloadVoice() {
        if (Pref.isOnline()) {
            int bvoicePkid = KbaseModel.instance().getBaseVoicePkid();
            if (Pref.instance().voicePackInstalled(bvoicePkid) && this.mBkid.length() > 0 && !BookModel.instance().isNotebook(this.mBkid)) {
                Book book = BookModel.instance().getBook(this.mBkid);
                if (book != null) {
                    Kbase kbase = KbaseModel.instance().getKbase(book.kbiid);
                    if (kbase.pronounced != 2) {
                        return;
                    }
                }
            }

            ArrayList<Krecord> krs = new ArrayList<Krecord>();
            for (int i = 0; i < mKrecords.size(); i++) {
                Krecord kr = mKrecords.get(i);
                if (kr.id > 0) {
                    if (KrecordModel.instance().hasAudioInfoInDb(kr)) {
                        continue;
                    }
                    String fileName = StaticFileDownloader.getVoiceFileLocalPath(kr);
                    if (fileName.length() == 0 || FileUtil.fileExist(fileName)) {
                        continue;
                    }

                    krs.add(kr);
                }
            }
            StaticFileDownloader.instance().downloadFiles(krs, StaticFileDownLoadNotify.VOICE_DOWNLOAD, true);
            StaticFileDownloader.instance().downloadFiles(krs, StaticFileDownLoadNotify.WPIC_DOWNLOAD, true);
        }
    }

	private int mKbiid;
   
	private int mPassedCount;
    private int mUnpassedCount;
	private int mEvaluateCount;
	private int mTotalOrg;
	
	/**
	 * Book ids in the order Krecords returns them; a book's position decides its share and its
	 * weight.
	 */
	private Vector<String> mBkids = new Vector<String>();
	/**
	 * Records drawn per book, filled by getMoreKrecords; countScores divides by these.
	 */
	private Vector<Integer> mBookLoadCounts = new Vector<Integer>();
    private Vector<Integer> mBookTotalCounts = new Vector<Integer>();
}
