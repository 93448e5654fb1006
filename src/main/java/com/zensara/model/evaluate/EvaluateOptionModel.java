/*
 * Holds the evaluation options of the current user, a knowledge base id and a question-count
 * index. Both are read from per-user preferences on construction and written back when changed.
 * The count index maps to 10, 50, 100, 200, 300, 400 or 500 questions, and any other index gives
 * 50. The selectable knowledge base list is filled by getKbasesString, so setKbaseId and
 * getKbaseIdIndex work on it only after that call.
 */
package com.zensara.model.evaluate;

import com.zensara.database.Database;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.kbase.Kbases;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class EvaluateOptionModel {
	
	public static final class EvaluateQuestionNum
    {
        public static final int EVALUATE_COUNT_10 = 0;
        public static final int EVALUATE_COUNT_50 = 1;
        public static final int EVALUATE_COUNT_100 = 2;
        public static final int EVALUATE_COUNT_200 = 3;
        public static final int EVALUATE_COUNT_300 = 4;
        public static final int EVALUATE_COUNT_400 = 5;
        public static final int EVALUATE_COUNT_500 = 6;
    }
	
    public EvaluateOptionModel(){
        Pref pref = Pref.instance();   
        mKbaseId = pref.getIntOfCurUser("evaluateOptionKbaseId", 0);
        mTotalCountIndex = pref.getIntOfCurUser("evaluateOptionTotalCount", 0);
        mTotalCount = getTotalCountByIndex(mTotalCountIndex);
    }
    
    public void setKbaseId(int index) {
    	// Takes a position in the list built by getKbasesString, not an id; a position at or past
    	// the list's end changes nothing. Before getKbasesString runs the list is empty, so the
    	// call is ignored.
    	if (index < mKbaseIds.size()) {
    		mKbaseId = mKbaseIds.get(index);
    		Pref pref = Pref.instance();
            pref.setIntOfCurUser("evaluateOptionKbaseId", mKbaseId);
		}
    }
    
    public int getKbiid() {
    	return 1;
    }
    
    /**
     * Finds the list position of the stored id. If the id is absent, the last position found,
     * initially 0, is returned unchanged.
     */
    public int getKbaseIdIndex() {
    	for (int i = 0; i < mKbaseIds.size(); ++i) {
			if (mKbaseIds.get(i) == mKbaseId) {
				mKbaseIdIndex = i;
				break;
			}
		}
    	return mKbaseIdIndex;
    }
    
    /**
     * Saves the index and recomputes the count; mTotalCountIndex itself is read from preferences
     * only on construction.
     */
    public void setTotalCountIndex(int index) {
    	Pref pref = Pref.instance();
        pref.setIntOfCurUser("evaluateOptionTotalCount", index);
        mTotalCount = getTotalCountByIndex(index);
    }
    
    /**
     * Example: index 3 gives 200, and an out-of-range stored index such as 9 falls to the default
     * 50.
     */
    public int getTotalCountByIndex(int index) { 
    	int count = 0;
    	switch (index) {
    	case EvaluateQuestionNum.EVALUATE_COUNT_10: {
    		count = 10;
    		break;
    	}
		case EvaluateQuestionNum.EVALUATE_COUNT_50: {
			count = 50;
    		break;
		}
		case EvaluateQuestionNum.EVALUATE_COUNT_100: {
			count = 100;
    		break;
			
		}
		case EvaluateQuestionNum.EVALUATE_COUNT_200: {
			count = 200;
    		break;
			
		}
		case EvaluateQuestionNum.EVALUATE_COUNT_300: {
			count = 300;
    		break;
			
		}
		case EvaluateQuestionNum.EVALUATE_COUNT_400: {
			count = 400;
    		break;
			
		}
		case EvaluateQuestionNum.EVALUATE_COUNT_500: {
			count = 500;
    		break;
			
		}
		default: {
			count = 50;
			break;
		}
		}
		return count;
    }
    
    public int getTotalCount() {
    	return mTotalCount;
    }
    
    public int getTotalCountIndex() {
    	
    	return mTotalCountIndex;
    }
    
    /**
     * Refreshes the id list, then builds names in list order, leaving out ids KbaseModel cannot
     * resolve. Positions in the result match positions in mKbaseIds only when every id resolves.
     */
    public Vector<String> getKbasesString() {
    	Vector<String> kbasesName = new Vector<String>();
        getEvaluateKbaseIds();
		if (mKbaseIds.size() > 0) {
			for (int i = 0; i < mKbaseIds.size(); ++i) {
				int kbid = mKbaseIds.get(i);
				Kbase kbase = KbaseModel.instance().getKbase(kbid);
				if (kbase != null) {
					kbasesName.add(kbase.name);
				}
			}
		}
		return kbasesName;
    }
 
    private void getEvaluateKbaseIds() {
        if (mKbaseIds != null) {
            mKbaseIds.clear();
        }

        Database db = Database.instance();
        Kbases kbases = db.Kbases();
        mKbaseIds = kbases.getEvaluateKbaseIds();
        mKbaseIds.clear();
        mKbaseIds.add(1);
    }
    
    private List<Integer> mKbaseIds= new ArrayList<Integer>();    
    private int mKbaseIdIndex;
    private int mKbaseId;
    private int mTotalCount;
    private int mTotalCountIndex;
}
