/*
 * Shared state and helpers for study screens that step through knowledge records. The record at
 * mCurIndex in mKrecords drives choice sampling for multiple-choice questions, sibling lookup and
 * the current knowledge base id. asyncSave buffers memorisation results. commitSave or resetMems
 * writes them in an AsyncTask, and resetMems can also reset learned state and call
 * notifyAfterLearned on the main thread.
 */
package com.zensara.model.base;

import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.Krecords;
import com.zensara.database.mems.MemorizeItem;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StudyBaseModel {
	protected ArrayList<Integer> mKbiids = null;
	protected int mChoiceCount = 30;
	
	protected String mBkid = "";
	protected int    mCurIndex = 0;
	protected int 	 mTotalCount = 0;
	protected List<Krecord> mKrecords = new ArrayList<Krecord>();
	protected List<Krecord> mChoiceKrecords = new ArrayList<Krecord>();
	
	/**
	 * Also drops buffered memorisation items without saving them.
	 */
	protected void reset(){
		mBkid = "";
		mCurIndex = 0;
		mTotalCount = 0;
		
		mMemCount = 0;
		mMemItems = null;
		
		mKrecords.clear();
		mChoiceKrecords.clear();
	}

	/**
	 * Grows with the record count and is capped at 50: 40 records give 30 + 8 = 38, and 100 or
	 * more give 50.
	 */
	private int getChoiceCount(){
		int count = 30 + mKrecords.size()/5;
		if(count > 50)
			count = 50;
		return count;
	}
	
	/**
	 * Rebuilds the choice pool from the current records, keeping those with a nonzero id whose
	 * knowledge base is of vocabulary type.
	 */
	public void createChoiceItems(){
		mChoiceKrecords.clear();

		mChoiceCount = getChoiceCount();
		for(int i = 0; i < mKrecords.size(); i++){
			Krecord kr = mKrecords.get(i);
			if(kr.id != 0){
				int kbiid = KrecordModel.instance().getKbiid(kr);
				if(Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY == KbaseModel.instance().getKbaseTypeById(kbiid)){
					mChoiceKrecords.add(kr);
				}
			}
		}
	}

	/**
	 * Picks up to count choice records whose refids differ from the current record's. With no
	 * records the result is empty.
	 */
	public List<Krecord> randomSampling(int count){
		List<Krecord> rtv = new ArrayList<Krecord>();
		
    	if(mCurIndex < 0 || mKrecords.size() <= 0)
    		return rtv;
        
    	Krecord curKr = mKrecords.get(mCurIndex);
		
		// srcItems is the same list as mChoiceKrecords, so the top-up below grows the stored pool
		// and later calls reuse it.
		List<Krecord> srcItems = mChoiceKrecords;

		int maxCount = getChoiceCount();
		if(srcItems.size() < maxCount){
			Krecords krecords = Database.instance().Krecords();
			//get random choices
            List<String> ignoreIds = new ArrayList<>();
            for(int i = 0; i < srcItems.size(); i++)
            	ignoreIds.add(srcItems.get(i).refid);
			String dictBkid = KbaseModel.instance().getDictBkid(curKr.kbiid);
			// Asks the database for just enough extra records, skipping refids already in the
			// pool, to reach the choice count.
			List<Krecord> ret = krecords.prepareChoiceItems(mBkid, curKr.kbiid, dictBkid, ignoreIds, maxCount - srcItems.size());
			srcItems.addAll(ret);
		}
		
        if(srcItems.size() > 0){
			List<String> refIds = new ArrayList<String>();
			refIds.add(curKr.refid);
            
            Random r = new Random();
            
            for(int i = 0; i < count; i++){
                int index = r.nextInt(srcItems.size());
                Krecord randKr = srcItems.get(index);

                // Each slot gets at most min(pool size, 10) redraws while its pick's refid is
                // taken. With a pool of 3, a slot whose three redraws run out is left empty, even
                // if the last redraw was unused.
                int tries = Math.min(srcItems.size(), 10);
                while(refIds.indexOf(randKr.refid) != -1 && tries > 0){
                    index = r.nextInt(srcItems.size());
                    randKr = srcItems.get(index);
                    tries--;
                }
                if(tries > 0){
                	refIds.add(randKr.refid);
                	rtv.add(randKr);
                }
            }
        }
        
		// A shortfall is filled straight from the database only when the pool holds fewer than
		// count records. It asks for count minus pool size, using the kbiid from getKbiid.
		if(rtv.size() < count){

			Krecords krecords = Database.instance().Krecords();
			
			//prepare items
            List<String> ignoreIds = new ArrayList<String>();
            for(int i = 0; i < srcItems.size(); i++){
            	ignoreIds.add(srcItems.get(i).refid);
            }
            
            if(count - srcItems.size() > 0){
                int kbiid = getKbiid();
                String dictBkid = KbaseModel.instance().getDictBkid(kbiid);
                List<Krecord> choiceItems = krecords.prepareChoiceItems(mBkid, kbiid, dictBkid, ignoreIds, count - srcItems.size());
                rtv.addAll(choiceItems);
            }
		}
		
		return rtv;
	}
	
	public List<Krecord> siblings(int count, boolean forward){
		List<Krecord> ret = new ArrayList<Krecord>();
		if(mCurIndex >= 0 && mKrecords.size() > 0){
			Krecord krecord = mKrecords.get(mCurIndex);
			// Delegates to KrecordModel with the current record's book id and record id; with no
			// records it returns an empty list.
			ret = KrecordModel.instance().getKrecordsOfSiblings(krecord.bkid, count, krecord.id, forward, true);
		}
		return ret;
	}
	
	public List<Krecord> getItems(){
		return mKrecords;
	}
	
	public Krecord getItem(){
		return getItem(mCurIndex);
	}
		
	public Krecord getItem(int index){
		Krecord rtv = null;
		if(index >= 0 && index < mKrecords.size())
			rtv = mKrecords.get(index);
		return rtv;
	}

	public void setKbiids(ArrayList<Integer> kbiids){
		mKbiids = kbiids;
	}
    
	public int getKbiid(){
		int kbiid = 0;
		if(mCurIndex >= 0 && mCurIndex < mKrecords.size())
			kbiid = KrecordModel.instance().getKbiid(mKrecords.get(mCurIndex));
		return kbiid;
	}
	
	public void setCurIndex(int index){
		mCurIndex = index;
	}
	
	public int  getCurIndex(){
		return mCurIndex;
	}
	
	public void setBkid(String bookId){
		mBkid = bookId;
	}
	
	public String getBkid(){
		return mBkid;
	}
	
	public void setTotalCount(int count){
		mTotalCount = count;
	}
	
	public int getTotalCount(){
		return mTotalCount;
	}
	
	public int getKrecordsSize(){
		int count = 0;
		if(mKrecords != null)
			count = mKrecords.size();
		return count;
	}

	
	/**
	 * mMemCount counts items buffered since the last resetMems. commitSave leaves it untouched, so
	 * a later resetMems still triggers a reset.
	 */
	protected int mMemCount;
	protected List<MemorizeItem> mMemItems;
	
	
	public void asyncSave(MemorizeItem mem){
		mMemCount++;
		if(mMemItems == null){
			mMemItems = new ArrayList<MemorizeItem>();
		}
		mMemItems.add(mem);
	}
	
	public void commitSave(){
		if(mMemItems != null){
			// The buffer goes to the task and the field is cleared, so new asyncSave calls start a
			// fresh list while the old one is written in the background.
			new SaveMemTask(mMemItems, false).execute();
			mMemItems = null;
		}
	}
	
	public void resetMems(boolean force){
		if(mMemItems != null){
			// Pending items are saved, and learned state is reset in the same task when anything
			// was recorded since the last reset or force is set. With nothing pending, the reset
			// runs alone under that condition.
			new SaveMemTask(mMemItems, (mMemCount > 0 || force) ? true : false).execute();
			mMemItems = null;
		}else if(mMemCount > 0 || force){
			new ResetMemTask().execute();
		}
		mMemCount = 0;
	}
	
	public void save(List<MemorizeItem> items){
		MemModel.instance().saveMems(items, true);
	}
    
    class ResetMemTask extends AsyncTask<Void, Void, Integer>{

		/**
		 * Runs on a worker thread; failures are logged and 0 is returned either way.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			try{
				MemModel.instance().resetAfterLearned();
			}catch(Exception ex){
				Log.e("model", "LearnBaseModel.saveTask exception:"+ex.toString() );
			}
			return error;
		}
    	
		/**
		 * Runs on the main thread after the reset attempt, even if it threw.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			MemModel.instance().notifyAfterLearned();
		}
    }

	class SaveMemTask extends AsyncTask<Void, Void, Integer>{
		
		private List<MemorizeItem> mItems;
		private boolean mResetMem;
		
		SaveMemTask(List<MemorizeItem> items, boolean resetMem){
			mItems = items;
			mResetMem = resetMem;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			if(mItems != null){
				try{
					Log.d(getClass().getSimpleName(), "begin save mems");
					MemModel.instance().saveMems(mItems, true);
					if(mResetMem)
						MemModel.instance().resetAfterLearned();
					Log.d(getClass().getSimpleName(), "end save mems");
				}catch(Exception ex){
					Log.e(getClass().getSimpleName(), "LearnBaseModel.saveTask exception:"+ex.toString() );
				}
			}
			return error;
		}
		
		/**
		 * Notifies only when this task was asked to reset.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if(mResetMem)
				MemModel.instance().notifyAfterLearned();
		}
		
	}

}
