/*
 * Queues requests for link data keyed by book ids and record ids, posts them one at a time, and
 * imports each response into the record cache on a background task. doSync is a two-step state
 * machine. In the init step it notifies observers that the sync started and posts the head of the
 * queue. The next call, made in the download step, starts the import. reset then sends the
 * finished notice with the changed ids, drops the head, and either posts the next request or
 * returns to the init step.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class SyncKrecords extends SyncData {
	
	/**
	 * Selects what the next doSync does: STEP_KRECORD_DOWNLOAD means a post for the queue head is
	 * outstanding and its response still has to be imported.
	 */
	private int mSyncStep = STEP_INIT;
	private static final int STEP_INIT = 0;
	private static final int STEP_KRECORD_DOWNLOAD = 1;
	
	/**
	 * FIFO of prepared requests; the head stays in the list while it is in flight and is removed
	 * only in reset, after its import ends.
	 */
	private List<RequestParams> mReqList;
	/**
	 * Refilled by updateCache on each import and handed to observers as is, so a later import
	 * clears the same list an observer may still hold.
	 */
	private List<String> mKrids = new ArrayList<String>();

	public SyncKrecords(Context context, HttpTask client){
		super(context, client);
		mSyncType = SyncType.SYNC_KRECORDS;
		mReqList = new ArrayList<RequestParams>();
	}

	@Override
	public boolean init(){
		super.init();
		mSyncStep = STEP_INIT;
		return true;
	}
	
	@Override
	public void stop(){
		// Pending requests are dropped, so nothing queued is posted after a stop.
		mReqList.clear();
		super.stop();
	}
	
	/**
	 * Queues one request only when both lists are non-empty and returns whether it did; it does
	 * not start the sync. Null or empty book ids are skipped but keep their index, e.g. ["7", "",
	 * "9"] gives books[0]=7 and books[2]=9.
	 */
	boolean downloadKrecords(List<String> bkids, List<String> krids){
		boolean rtv = false;
		if (bkids.size() > 0 && krids.size() > 0){
			rtv = true;
			RequestParams rp = getRequestParams();
			rp.put("get_ord_field", "1");
			
			for (int i = 0; i < bkids.size(); ++i){
				String data = bkids.get(i);
				if (data != null && data.length() > 0){
					rp.put(String.format("books[%d]", i), String.format("%s", bkids.get(i)));
				}
			}
			for (int j = 0; j < krids.size(); ++j)
				rp.put(String.format("krecords[%d]", j), String.format("%s", krids.get(j)));
			
			mReqList.add(rp);			
		}
		return rtv;
	}
	
	@Override
	public void doSync(){
		if (!mCancel){
			switch (mSyncStep){
				case STEP_INIT:
					SyncNotify notify = new SyncNotify(SyncStatus.SYNC_STARTED, mSyncType);
					notifyObservers(notify);
					
					// With an empty queue nothing is posted and the step stays at init, so no
					// finished notice follows.
					begDownloadKrecords();
					break;
				case STEP_KRECORD_DOWNLOAD:
					treatRecv();
					break;
				default:
					break;
			}
		}
		// Any cancel, including one raised during this call, sends the machine back to init so the
		// next sync starts over.
		if (mCancel)
			mSyncStep = STEP_INIT;
	}
	
	void begDownloadKrecords(){
		if (mReqList.size() > 0){
			// The step is set before the post so the following doSync imports the reply.
			mSyncStep = STEP_KRECORD_DOWNLOAD;
			RequestParams rp = mReqList.get(0);
			
			// The path is appended to m_serverDomain with no separator added.
			String url = String.format("%ssync4/linkData", m_serverDomain);
			mClient.setResumeFromBreakPoint(false);
			mClient.post(url, rp);
		}
	}
	
	void treatRecv(){
		new ImportKrecordsTask().execute();
	}
	
	void reset(){
		// The changed flag is set before observers are notified.
		setChanged();
		
		SyncNotify notify = new SyncNotify(SyncStatus.SYNC_FINISHED, mSyncType);
		notify.mChangedIds = mKrids;
		notifyObservers(notify);

		if (mReqList.size() > 0)
			mReqList.remove(0);

		// next queued request
		if (mReqList.size() > 0)
			begDownloadKrecords();
		else
			mSyncStep = STEP_INIT;
	}
	
	class ImportKrecordsTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			int rtv = 0;
			try{
				String data = getResponseString();
				// A reply may end in "{error:N}". Everything after the tag, with '}' removed, is
				// parsed as the code, e.g. "...{error:5}" gives 5, and the data is cut before the
				// tag. A non-numeric code throws and becomes ERROR_DATA.
				int pos = data.indexOf("{error:");
				if (pos >= 0){
					String tmp = data.substring(pos + "{error:".length());
					tmp = tmp.replace("}", "");
					if (tmp.length() > 0){
						rtv = Integer.parseInt(tmp);
						data = data.substring(0, pos);
					}
				}
				
				// A nonzero server code is returned unchanged and nothing is imported.
				if (rtv == 0){
					mKrids.clear();
					rtv = Database.instance().Krecords().updateCache(data, mKrids);
				}
			} catch (Exception e) {
				rtv = SyncError.ERROR_DATA;
			}
			return rtv;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Any non-negative result, including a positive server code, counts as done and
			// advances the queue. Negative results go to error handling.
			if (result >= 0)
				reset();
			else{
				doParseError();
			}
		}
	}
}
