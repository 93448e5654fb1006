/*
 * Groups integer codes as constants in nested classes: query filters, question types, book types,
 * record list scopes, learning ranks and time-trend buttons, plus study limits. QType also
 * classifies its codes through three static predicates that callers use instead of comparing raw
 * values.
 */
package com.zensara.database.base;

public final class EasyRoteBaseDef {

    public static final class DataBaseQuery {
        public static final int BOOK_FILTER_ALL = 0;
        public static final int BOOK_FILTER_FAV = 1;
        public static final int BOOK_FILTER_USED = 2;

    }

    public static final class QType {
        /**
         * BEGIN and AUTO share -1, below every real question type, while END (0x11) is one above
         * the largest listed code, EXAM_CHOICE.
         */
        public static final int BEGIN = -1;
        public static final int AUTO = -1;
        public static final int NORMAL = 0x0000;    // normal question
        public static final int PIC = 0x0001;

        public static final int FILL_BLANK = 0x0002;
        public static final int CHOICE = 0x0003;
        public static final int BLANK_CHOICE = 0x0005;
        /**
         * Codes are not declared in numeric order: RECITE is 4 while BLANK_CHOICE is 5, and values
         * 0x7 to 0xC are not assigned.
         */
        public static final int RECITE = 0x0004;
        public static final int LISTENING = 0x0006;           // listening

        public static final int LISTENING_CHOICE = 0x000D;          // listening choice
        public static final int LISTENING_CHOICE_PIC = 0x000E;      // listening choice, choice is pic
        public static final int EXAM_CHOICE_PIC = 0x000F;		    // exam pic
        public static final int EXAM_CHOICE = 0x0010;		        // exam choice

        public static final int END = 0x0011;

        /**
         * True for exactly six codes, including the exam and listening variants; plain LISTENING
         * (0x6), FILL_BLANK, PIC and RECITE return false.
         */
        public static boolean isChoice(int type) {
            return ((CHOICE == type) || (BLANK_CHOICE == type)
                    || (type == EXAM_CHOICE) || (type == EXAM_CHOICE_PIC)
                    || (type == LISTENING_CHOICE) || (type == LISTENING_CHOICE_PIC));
        }

        /**
         * PIC counts as a picture type without being a choice, while the two choice-picture codes
         * are both; for example isPic(0x0E) and isChoice(0x0E) are both true.
         */
        public static boolean isPic(int type) {
            return ((PIC == type) || (EXAM_CHOICE_PIC == type) || (LISTENING_CHOICE_PIC == type));
        }

        /**
         * Only the two listening-choice codes match, so LISTENING itself (0x6) returns false here.
         */
        public static boolean isListening(int type) {
            return (LISTENING_CHOICE == type) || (LISTENING_CHOICE_PIC == type);
        }
    }

    public static final class BookType {

        public static final int BOOK_TYPE_BEGIN 		= (-1);
        public static final int NORMAL = 0;
        public static final int HAS_CHAPTER = 1;
        public static final int COLLECTION = 2;
        public static final int CHAPTER = 3;
        public static final int DICT = 4;
        public static final int ROOT = 5;
        public static final int NOTEBOOK = 6;
        public static final int MARK = 7;
        public static final int WITHOUT_QUESTION = 8;
        public static final int END = 9;
        /**
         * CHAPTERCOLLECTION is 10, past END (9), so a range from BOOK_TYPE_BEGIN to END does not
         * contain it.
         */
        public static final int CHAPTERCOLLECTION = 10;



    }


    public static final class KrecordListType {
        public static final int KBASE = 0; // task in knowledge base
        public static final int BOOK = 1;  // task in book
        public static final int NOTEBOOK = 2; // task in notebook
    }

    public static final class Krank {
        /**
         * Negative ranks mark records outside normal study; rank 2 is unassigned between WORKING
         * and ALMOST, and MASTERED equals MAX_STUDY_RANK.
         */
        public static final int TAKEN = -200;
        public static final int UNKNOWN = -100;
        public static final int IGNORED = -1;

        public static final int UNLEARN = 0;
        public static final int WORKING = 1;
        public static final int ALMOST = 3;
        public static final int DONE = 4;
        public static final int MASTERED = 5;
        public static final int DF = -2;
        /**
         * ALL is 255, far above every rank value, so it cannot collide with a real rank.
         */
        public static final int ALL = 0x00FF;
    }

    public static final class ChoiceTimeTrend {
        public static final int BTN_ID_TODAY = 0;
        public static final int BTN_ID_TWODAY = 1;
        public static final int BTN_ID_WEEK = 2;
        public static final int BTN_ID_MONTH = 3;
        public static final int BTN_ID_HALFYEAR = 4;
        public static final int BTN_ID_YEAR = 5;
        public static final int BTN_ID_TWOYEAR = 6;
    }

    public static final int MAX_STUDY_LEVEL = 15;
    public static final int MAX_STUDY_RANK = 5;
    public static final int MAX_STUDY_DIFFICULTY = 15;


}
