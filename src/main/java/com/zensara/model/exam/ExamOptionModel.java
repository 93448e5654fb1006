/*
 * Keeps exam options for one book: its id, the question type taken from that book, and two indexes
 * for question count and range. The indexes are stored in global preferences rather than per user.
 * The count index maps to 25, 50, 100, 150 or 200 questions, with 25 for any other index. The
 * range index is returned unchanged, in the form ExamModel.getExamRange maps.
 */
package com.zensara.model.exam;

import com.zensara.database.books.Book;
import com.zensara.model.books.BookModel;
import com.zensara.pref.Pref;

public class ExamOptionModel {

    public static final class ExamQuestionNum {
        public static final int EXAM_COUNT_25 = 0;
        public static final int EXAM_COUNT_50 = 1;
        public static final int EXAM_COUNT_100 = 2;
        public static final int EXAM_COUNT_150 = 3;
        public static final int EXAM_COUNT_200 = 4;
    }

    public ExamOptionModel(String bkid) {
        setBkid(bkid);
    }

    public String getBkid() {
        return mBookMongoId;
    }

    /**
     * Ignores null, empty or unchanged ids, so the type is refreshed only when the book actually
     * changes. An unknown book keeps the previous question type, which is 0 initially.
     */
    public void setBkid(String bkid) {
        if (bkid != null && bkid.length() > 0
                && (mBookMongoId == null || !mBookMongoId.equals(bkid))) {
            this.mBookMongoId = bkid;

            Book book = BookModel.instance().getBook(this.mBookMongoId);
            if (book != null) {
                this.mQuestionType = book.qType;
            }
        }
    }

    /**
     * Example: stored index 2 gives 100, and index 7 falls to the default 25.
     */
    public int getQuestionNum() {
        int questionNum = 0;
        switch (getQuestionNumIndex()) {
            case ExamQuestionNum.EXAM_COUNT_25: {
                questionNum = 25;
                break;
            }
            case ExamQuestionNum.EXAM_COUNT_50: {
                questionNum = 50;
                break;
            }
            case ExamQuestionNum.EXAM_COUNT_100: {
                questionNum = 100;
                break;
            }
            case ExamQuestionNum.EXAM_COUNT_150: {
                questionNum = 150;
                break;
            }
            case ExamQuestionNum.EXAM_COUNT_200: {
                questionNum = 200;
                break;
            }
            default: {
                questionNum = 25;
                break;
            }
        }
        return questionNum;
    }

    public int getQuestionNumIndex() {
        Pref pref = Pref.instance();
        int index = pref.getInt("examOptionQuestionNum", 0);

        return index;
    }

    public void setQuestionNumIndex(int index) {
        Pref pref = Pref.instance();
        pref.setInt("examOptionQuestionNum", index);
    }

    /**
     * ExamModel reads 0 as finished, 1 as learned and any other value as all records.
     */
    public int getQuestionRange() {
        Pref pref = Pref.instance();
        int index = pref.getInt("examOptionQuestionRange", 0);

        return index;
    }

    public void setQuestionRange(int index) {
        Pref pref = Pref.instance();
        pref.setInt("examOptionQuestionRange", index);
    }

    public int getQuestionType() {

        return this.mQuestionType;
    }

    private String mBookMongoId;
    private int mQuestionType;

}
