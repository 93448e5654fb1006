/*
 * Runs a multiple-choice exam on one book or notebook and scores it out of 100. It loads up to the
 * requested number of records and keeps, per question, a state, a user answer, a random
 * right-answer value and a cached sample list. The constructor only stores options and maps the
 * range index. loadKrecords must run before any per-question method, since those index the
 * parallel vectors with mCurIndex and only loading sizes them. After loading, mTotalCount is the
 * number of records actually drawn, which drives the skip count and the per-question score.
 */
package com.zensara.model.exam;

import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.exam.Exams;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NotebookKrecords;
import com.zensara.model.base.StudyBaseModel;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class ExamModel extends StudyBaseModel {
	  
    /**
     * Held in mUserAnswers for every question until setCurUserAnswer replaces it.
     */
    private static final int EXAM_USER_UNANSWERED = -1;
    private static final int EXAM_FULL_MARK = 100;
  
    /**
     * Values kept per question in mQuestionStates; passed, failed and skipped counts are all
     * derived by scanning them.
     */
    public static final class ExamQuestionState {
        public static final int EXAM_UNSTART = 0;
        public static final int EXAM_RIGHT = 1;
        public static final int EXAM_WRONG = 2;
    }

    public ExamModel(int questionNum, int questioinRange, int questionType,
            String bookMongoId) {
        super();

        mBkid = bookMongoId;

        mQuestionType = questionType;

        mTotalCount = questionNum;

        mExamRange = getExamRange(questioinRange);

        // The knowledge base id is looked up from the book, so mBkid must be set before this line.
        mKbiid = BookModel.instance().kbaseIdOfBook(this.mBkid);

    }

    public void loadKrecords() {
        getKrecords(this.mBkid, this.mKbiid, this.mExamRange, this.mTotalCount,
                this.mQuestionType);
    }

    /**
     * Index 0 limits questions to finished records and 1 to learned records; 2 or any other value
     * takes all records.
     */
    private Kbase.RANK_SCOPE getExamRange(int index) {
        Kbase.RANK_SCOPE examRange;

        switch (index) {
            case 0: {
                examRange = Kbase.RANK_SCOPE.RANK_SCOPE_FINISHED;
                break;
            }
            case 1: {
                examRange = Kbase.RANK_SCOPE.RANK_SCOPE_LEARNED;
                break;
            }
            case 2:
            default: {
                examRange = Kbase.RANK_SCOPE.RANK_SCOPE_ALL;
                break;
            }
        }

        return examRange;
    }

    /**
     * Clears every per-question vector and the records. mTotalCount stays at the last loaded size,
     * which a later loadKrecords then uses as its request limit.
     */
    @Override
    public void reset() {
        mCurIndex = 0;
        mExamScores = 0;

        mQuestionStates.clear();
        mUserAnswers.clear();
        mRightAnswers.clear();

        mSamples.clear();
        mKrecords.clear();
        mChoiceKrecords.clear();
    }

    /**
     * Each right answer is worth 100 divided by the question count, and the float product is
     * truncated. When all answers are right the score is set to exactly 100, since the float
     * product can fall just short and truncate to 99. Example: 30 questions with 29 right gives
     * (int)(3.333… * 29) = 96.
     */
    public int getExamScores() {
        int passedCount = getPassedCount();
        if (passedCount == this.mTotalCount) {
            this.mExamScores = ExamModel.EXAM_FULL_MARK;
        } else {
            this.mExamScores = (int) (this.mQuestionScores * passedCount);
        }


        return this.mExamScores;
    }

    /**
     * Marks the current question right, overwriting an earlier wrong mark, so a re-answered
     * question is counted only once.
     */
    public void setPassedCount() {
        if (mQuestionStates.elementAt(this.mCurIndex) != ExamQuestionState.EXAM_RIGHT) {
            mQuestionStates.setElementAt(ExamQuestionState.EXAM_RIGHT,
                    this.mCurIndex);
        }
    }

    public int getPassedCount() {
        int passedCount = 0;
        for (int i = 0; i < mQuestionStates.size(); ++i) {
            if (mQuestionStates.elementAt(i) == ExamQuestionState.EXAM_RIGHT) {
                ++passedCount;
            }
        }
        return passedCount;
    }

    public void setUnpassedCount() {
        if (mQuestionStates.elementAt(this.mCurIndex) != ExamQuestionState.EXAM_WRONG) {
            mQuestionStates.setElementAt(ExamQuestionState.EXAM_WRONG,
                    this.mCurIndex);
        }
    }

    public int getUnpassedCount() {
        int unpassedCount = 0;
        for (int i = 0; i < mQuestionStates.size(); ++i) {
            if (mQuestionStates.elementAt(i) == ExamQuestionState.EXAM_WRONG) {
                ++unpassedCount;
            }
        }
        return unpassedCount;
    }

    /**
     * Equals the number of questions still in EXAM_UNSTART.
     */
    public int getSkipCount() {
        int skipCount = mTotalCount - getPassedCount() - getUnpassedCount();
        return skipCount;
    }

    /**
     * Replaces the EXAM_USER_UNANSWERED placeholder at mCurIndex; loading must already have added
     * an entry there.
     */
    public void setCurUserAnswer(int userAnswer) {
        this.mUserAnswers.setElementAt(userAnswer, this.mCurIndex);
    }

    public int getCurUserAnswer() {
        return mUserAnswers.elementAt(this.mCurIndex);
    }

    public int getCurRightAnswer() {
        return mRightAnswers.elementAt(this.mCurIndex);
    }

    public Vector<Integer> getQuestionStates() {
        return mQuestionStates;
    }

    public int getCurQuestionState() {
        return mQuestionStates.elementAt(this.mCurIndex);
    }

    public void setQuestionRange(Kbase.RANK_SCOPE questionRange) {
        this.mExamRange = questionRange;
    }

    public void setQuestionType(int questionType) {
        this.mQuestionType = questionType;
    }

    /**
     * Caches the sample list per question so returning to a question shows the same choices. The
     * first call for an index draws from the base class and stores the result, so count matters
     * only on that call.
     */
    @Override
    public List<Krecord> randomSampling(int count) {
        List<Krecord> list = this.mSamples.get(this.mCurIndex);
        if (list == null) {
            list = super.randomSampling(count);
            this.mSamples.set(this.mCurIndex, list);
        }

        return list;
    }

    /**
     * mExamScores changes only inside getExamScores, so that must be called before saving.
     */
    public void saveHistory(long timeStamp, int costSecond) {

        Database db = Database.instance();
        Exams exams = db.Exams();
        exams.saveHistory(timeStamp, mKbiid, mBkid, mTotalCount, mExamScores,
                costSecond);

        UserModel userModel = UserModel.instance();
        userModel.onExamAdd();
    }

    private int mKbiid;
    private Kbase.RANK_SCOPE mExamRange;
    private int mQuestionType;
    private Vector<Integer> mQuestionStates = new Vector<Integer>();
    private Vector<Integer> mUserAnswers = new Vector<Integer>();
    private Vector<Integer> mRightAnswers = new Vector<Integer>();
    private float mQuestionScores;
    /**
     * One slot per question, null until randomSampling fills it.
     */
    private Vector<List<Krecord>> mSamples = new Vector<List<Krecord>>();
    private int mExamScores;

    /**
     * For a notebook, either all records or those at the chosen level are listed, the ids are
     * shuffled, and the first mTotalCount records are fetched and shuffled again. For a book,
     * non-poem knowledge bases are shuffled the same way. Poem ones keep the id order and are
     * finally sorted by ord. The records returned may be fewer than asked, or null, and the
     * question count is then reset to what came back.
     */
    private void getKrecords(String bkid, int kbiid,
            Kbase.RANK_SCOPE questionRange, int qFromCount, int qType) {
        if (BookModel.instance().isNotebook(bkid)) {
            NotebookKrecords studyInfo = null;

            if (mExamRange == Kbase.RANK_SCOPE.RANK_SCOPE_ALL) {
                studyInfo = NoteKrecordModel.instance().getKrecordsForLearn(0,
                        0, 0, false);
            } else {
                studyInfo = NoteKrecordModel.instance().getKrecordIdsByLevel(
                        this.mExamRange);
            }

            if (studyInfo != null) {
                // Shuffling the ids before taking the first mTotalCount makes the subset random;
                // the second shuffle randomizes the order of the fetched records.
                Collections.shuffle(studyInfo.ids);
                this.mKrecords = NoteKrecordModel.instance()
                        .getKrecordsByIds(studyInfo, 0, this.mTotalCount, false);
                if (mKrecords != null) {
                    Collections.shuffle(mKrecords);
                }
            }

            // Notebook entries with id 0 are replaced by full records. These come from the cache
            // when krid is set and location is at least KR_LOC_CACHE, and from the dictionary by
            // refid otherwise. The notebook's mem value is carried over.
            for (int i = 0; mKrecords != null && i < mKrecords.size(); ++i) {
                Krecord k = mKrecords.get(i);
                if (k.id == 0) {
                    Krecord krecord = null;
                    if (k.krid != null && k.krid.length() > 0) {
                        if (k.location >= Krecord.KR_LOC_CACHE) {
                            krecord = KrecordModel.instance().getKrecord(k.bkid,
                                    k.krid, k.location);
                        } else {
                            krecord = KrecordModel.instance()
                                    .getKrecordFromDict(kbiid, k.refid);
                        }
                    } else {
                        krecord = KrecordModel.instance().getKrecordFromDict(
                                kbiid, k.refid);
                    }

                    krecord.mem = k.mem;
                    this.mKrecords.set(i, krecord);
                }
            }
        } else {
            Kbase kbase = KbaseModel.instance().getKbase(this.mKbiid);
            boolean isPoem = KbaseModel.instance().isPoem(this.mKbiid);
            BookKrecords bookInfo = null;
            if (this.mExamRange == Kbase.RANK_SCOPE.RANK_SCOPE_ALL) {		
				if (isPoem) {
					bookInfo = KrecordModel
							.instance()
							.getBookKrecords(
									bkid,
									7, true);
				} else {
					bookInfo = KrecordModel.instance().getBookKrecords(bkid,
							3, true);
				}
            } else {
                bookInfo = KrecordModel.instance().getKrecordIdsByLevelKbase(
                        bkid, kbase, this.mExamRange);
            }

            if (bookInfo != null) {
                // Poem ids stay unshuffled, so the fetched subset follows the order the ids were
                // returned in.
                if (!isPoem) {
                    Collections.shuffle(bookInfo.ids);
                }
                this.mKrecords = KrecordModel.instance().getKrecordsByIds(
                        bookInfo, 0, this.mTotalCount, false,
                        3);
                if (mKrecords != null && !isPoem) {
                    Collections.shuffle(mKrecords);
                } else if (mKrecords != null) {
                    Collections.sort(mKrecords, new Comparator<Krecord>() {
                        @Override
                        public int compare(Krecord lhs, Krecord rhs) {
                            return lhs.ord < rhs.ord ? -1 : 1;
                        }
                    });
                }

            }
        }

        // A null result leaves zero questions, and downloads run only when records exist.
        if (mKrecords != null) {
            mTotalCount = mKrecords.size();
            downloadVoice();
        } else {
            mTotalCount = 0;
        }

        // Fills the parallel vectors so index i of each belongs to question i. The right-answer
        // value is a number below 100 taken mod 4, so it is always from 0 to 3.
        for (int i = 0; i < mTotalCount; ++i) {
            mQuestionStates.add(ExamQuestionState.EXAM_UNSTART);
            this.mUserAnswers.add(EXAM_USER_UNANSWERED);

            Random rad = new Random();
            this.mRightAnswers.add(rad.nextInt(100) % 4);
        }

        // setSize pads with nulls, giving randomSampling one empty cache slot per question.
        this.mSamples.setSize(mTotalCount);

        // With zero questions the per-question score is 0 rather than the result of dividing by
        // zero.
        if (mTotalCount > 0) {
            this.mQuestionScores = ((float) EXAM_FULL_MARK)
                    / ((float) this.mTotalCount);
        } else {
            this.mQuestionScores = 0;
        }
    }
    
    /**
     * Does nothing when offline. When the base voice pack is installed and mBkid is a regular book
     * whose knowledge base has pronounced other than 2, nothing is queued. Otherwise it collects
     * stored records that have no audio info in the database and no local voice file. That list is
     * requested for both VOICE_DOWNLOAD and WPIC_DOWNLOAD.
     */
    private void downloadVoice() {
        if (Pref.isOnline()) {
            int bvoicePkid = KbaseModel.instance().getBaseVoicePkid();
            if (Pref.instance().voicePackInstalled(bvoicePkid) && this.mBkid.length() > 0 && !BookModel.instance().isNotebook(this.mBkid)) {
                Book book = BookModel.instance().getBook(this.mBkid);
                Kbase kbase = KbaseModel.instance().getKbase(book.kbiid);
                if (kbase.pronounced != 2) {
                    return;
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

}
