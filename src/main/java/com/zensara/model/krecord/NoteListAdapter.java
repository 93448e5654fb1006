/*
 * Feeds a list view with notebook records matched by a query condition. It holds only record ids
 * and fetches each record from NoteKrecordModel when a row is built. Ids arrive in pages of
 * mPageSize through background tasks, and each result is swapped in or appended on the UI thread,
 * followed by notifyDataSetChanged. When online, a load also fetches images and voice files for
 * the top rows and hands undownloaded records to the sync controller, after which
 * updateAfterSync() reloads the list. Checked rows are kept as positions in mSelectedItemList,
 * capped by mMaxCheckedItems.
 */
package com.zensara.model.krecord;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.downloader.ImageFileDownloader;
import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NotebookKrecords;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.view.booklist.CheckStatusListener;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.customview.CheckItemNotifyListener;
import com.zensara.view.question.QaPicView;

import java.util.ArrayList;
import java.util.List;

public class NoteListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Page of ids the list shows; its size is the row count returned by getCount().
	 */
	private NotebookKrecords mKrecords;
	/**
	 * Every matching id, replaced on each full load and cleared in place by emptyData.
	 */
	private NotebookKrecords mAllKrecords;
	/**
	 * Position picked with setSelected; -1 means none, and getSelectedItem returns null for it or
	 * any position at or past getCount().
	 */
	private int mSelected = -1;
	
	// 是否在数据同步后重新加载数据(重新加载获取最新的笔记本数据)
	private boolean mUpdateAfterSync = false;
	
	/**
	 * Number of ids fetched per page by both loadData and loadMoreData.
	 */
	private int mPageSize = 100;
	/**
	 * Passed unchanged to each NoteKrecordModel query; setQueryCondition only stores it, so it
	 * takes effect on the next load.
	 */
	private String mQryCond = new String();
	
	private boolean mReloading = false;	// 重新加载数据的task是否在执行
	private boolean mloading = false;  // 加载数据的task是否在执行
	private int mTotalCount = 0;
	
	private CheckItemNotifyListener mListener = null;
    /**
     * A negative value means no cap on checked rows; 0 refuses every check.
     */
    private int mMaxCheckedItems = -1;
    // 选择的题目队列
    private List<Integer> mSelectedItemList;
    
	/**
	 * Both constructors start a first full load at once, so the list fills only after the
	 * background query returns.
	 */
	public NoteListAdapter(Context context) {
		mContext = context;
		mSelectedItemList = new ArrayList<Integer>();
		new loadDataTask(false).execute();
	}
	public NoteListAdapter(Context context, String qrycond) {
		mContext = context;
		mSelectedItemList = new ArrayList<Integer>();
		mQryCond = qrycond;
		new loadDataTask(false).execute();
	}
	
	public void setListener(CheckItemNotifyListener listener)
	{
		mListener = listener;
	}
	
	public void loadMore() {
		// More is loaded only while fewer entries are loaded than the total count, and no load runs.
		if (!mloading && getCount() < mTotalCount) {
			new loadDataTask(true).execute();
		}
	}
	
	/**
	 * Does nothing until DownloadDataTask has handed records to the sync controller; nothing here
	 * clears the flag afterwards, so every later call reloads.
	 */
	public void updateAfterSync() {
		if (mUpdateAfterSync) {
			reload();
		}
	}
	
	public void emptySelectList()
	{
		mSelectedItemList.clear();
	}
	
	/**
	 * If a load is already running, the list is still emptied, and that running task's result
	 * fills it again; no second task starts.
	 */
	public void load()
	{
		emptyData();
		if (!mloading) {
			new loadDataTask(false).execute();
		}
	}
	
	/**
	 * Unlike load(), the reload task starts no downloads; it marks entries still below
	 * KR_LOC_CACHE as failed.
	 */
	private void reload()
	{
		emptyData();
		if (!mReloading) {
			new reloadDataTask().execute();
		}
	}
	
	/**
	 * The id lists are cleared in place rather than dropped, so getCount() gives 0 until the next
	 * load's result is set.
	 */
	public void emptyData() {
		mSelectedItemList.clear();
		if (null != mKrecords)
			mKrecords.ids.clear();
		if (null != mAllKrecords)
			mAllKrecords.ids.clear();
		notifyDataSetChanged();
	}

	public void setQueryCondition(String qrycond) {
		mQryCond = qrycond;
	}
	
	/**
	 * Returns null while nothing has loaded; within the loaded page the record is looked up from
	 * that page's own id entry.
	 */
	public Krecord getSelectKrecord(int pos) {
		Krecord kr = null;
		if (null != mKrecords) {
			if (pos >= 0 && pos < mKrecords.ids.size()) {
				kr = NoteKrecordModel.instance().getKrecord(mKrecords.ids.get(pos).bkid, mKrecords.ids.get(pos).krid, mKrecords.ids.get(pos).location);
			} else {
				boolean autoDownload = Pref.isOnline();
				// A position outside the loaded page fetches the single record at that position.
				NotebookKrecords krecords = NoteKrecordModel.instance().getKrecordIdsByCondition(pos, 1, autoDownload, mQryCond);
				if (null != krecords && krecords.ids.size() > 0) {
					kr = NoteKrecordModel.instance().getKrecord(krecords.ids.get(0).bkid, krecords.ids.get(0).krid, krecords.ids.get(0).location);
				}
			}
		}
		return kr;
	}
	
	public void cancelSelectItem()
	{
		if (mSelectedItemList != null 
				&& mSelectedItemList.size() > 0) {
			mSelectedItemList.clear();
			notifyDataSetChanged();
		}
	}
	
	public void setMaxCheckedItems(int max)
	{
		mMaxCheckedItems = max;
	}
	
	public List<Integer> getSelectItemIndexList()
	{
		return mSelectedItemList;
	}
	
	public int getCount() {
		int size = 0;
		if (null != mKrecords) {
			size = mKrecords.ids.size();
		}
		return size;
	}

	/**
	 * Out-of-range positions get an empty offline record instead of null, so getView always has a
	 * record to fill a row with.
	 */
	@Override
	public Object getItem(int position) {
		Krecord item = null;
		
		if (null == item) {
			item = new Krecord();
			item.question = "";
			item.answer = "";
			item.location = Krecord.KR_LOC_OFFLINE;
		}
		
		if (null != mKrecords && position >= 0 && position < mKrecords.ids.size()) {
			String bkid = mKrecords.ids.get(position).bkid;
			String krid = mKrecords.ids.get(position).krid;
			int loc = mKrecords.ids.get(position).location;
			item = NoteKrecordModel.instance().getKrecord(bkid, krid, loc);
			item.addNotebookTs = mKrecords.ids.get(position).addtime;
			// A record with no krid at a normal location has not been fetched: online it is marked
			// for download, offline as failed. The id entry is changed too, so later calls see the
			// new state.
			if (null == item.krid && loc == Krecord.KR_LOC_NORMAL) {
				if (Pref.isOnline()) {
					item.location = Krecord.KR_LOC_NEED_DOWNLOAD;
					mKrecords.ids.get(position).location = Krecord.KR_LOC_NEED_DOWNLOAD;
				} else {
					item.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
					mKrecords.ids.get(position).location = Krecord.KR_LOC_DOWNLOAD_FAILED;
				}
			}
			
		} else {
			Log.d("getItem", String.format("pos:%d; size:%d", position, null == mKrecords ? 0 : mKrecords.ids.size()));
		}
		return item;
	}
	
	public void setSelected(int sel) {
		mSelected = sel;
		this.notifyDataSetInvalidated();
	}
	
	public Krecord getSelectedItem() {
		Krecord ret = null;
		if (mSelected >= 0 && mSelected < getCount()) {
			ret = (Krecord) getItem(mSelected);
		}
		return ret;
	}

	 @Override
	 public long getItemId(int position) {
	  return position;
	 }

	 @Override
	 public View getView(final int position, View convertView, ViewGroup parent) 
	 {
		 Krecord item = (Krecord) getItem(position);
		 
		 KrecordListItem ret;
		 
		 // Only a freshly made row gets the check listener; a reused row keeps its own, which
		 // reads the adapter's fields and so stays valid.
		 if (null != convertView && convertView instanceof KrecordListItem) {
			 ret = (KrecordListItem) convertView;
		 } else {
		  ret = new KrecordListItem(mContext);
		  ret.setListener(new CheckStatusListener()
			{
				@Override
				public boolean onCheckStatus(boolean bcheck,
						Integer itempos) {
					boolean rtv = true;
					// A check beyond the cap is refused by returning false, while unchecking is
					// always let through. Example: with a cap of 3 and 3 checked, a fourth check
					// is refused, but clearing one is accepted.
					if (mMaxCheckedItems >= 0 && bcheck && mSelectedItemList.size() >= mMaxCheckedItems) {
					   // 达到最大选择量
					   if (mListener != null)
						 mListener.onMaxCheckedItemsReached();
					   rtv = false;
					} else {
					   // Positions are held as Integer objects, so the remove below drops the
					   // matching value rather than the element at that index, and the contains
					   // test keeps duplicates out.
					   if (bcheck) {
						 // 添加刚选中的题目到队列
						 if (!mSelectedItemList.contains(itempos))
						   mSelectedItemList.add(itempos);
					   } else {
						 // 从队列中移除反选的题目
						 if (mSelectedItemList.contains(itempos))
						   mSelectedItemList.remove(itempos);
					   }
					   // 通知监听者已经选中的题目数量
					   if (mListener != null)
						 mListener.setCheckItemCount(mSelectedItemList.size());
					}
					return rtv;
				}
				
				@Override
				public void onItemClick(KrecordListItem item) {
					// Forwarded to mListener, so setListener must be called before rows are
					// clicked.
					mListener.onItemClick(item);
				}

				@Override
				public void onMarkButtonClick(View buttonView,
						Handler messageHandler, Krecord kr) {
					mListener.onMarkButtonClick(buttonView, messageHandler, kr);
				}
			});
		 }
		 
		 // Row numbering shown to the user is 1-based.
		 item.ord = position + 1;
		 item.isNotebook = true;
		 // The int position is boxed here, so it matches the Integer values stored by the check
		 // listener.
		 ret.setKrecord(mContext, item, mSelectedItemList.contains(position));
		 return ret;
	 }

	 /**
	  * Covers positions from through end inclusive, stopping at the loaded size; the image
	  * downloader's waiting queue is cleared first.
	  */
	 public void getExtraData(int from, int end) {
		 ImageFileDownloader.instance().clearWaiting();
		 
		 if (null != mKrecords) {
			 List<Krecord> krs = new ArrayList<Krecord>();
			 for (int i = from; i <= end && i < mKrecords.ids.size(); i++) {
				 String bkid = mKrecords.ids.get(i).bkid;
				 String krid = mKrecords.ids.get(i).krid;
				 int loc = mKrecords.ids.get(i).location;
				 Krecord kr = NoteKrecordModel.instance().getKrecord(bkid, krid, loc);
				 
				 // Rows with qtype 1 load their picture through QaPicView; other rows are queued
				 // only when their audio info is not in the database and a non-empty local voice
				 // path has no file.
				 if (kr.qtype == 1) {
					 QaPicView.getImageForListType(mContext, kr);
				 } else {
					 if (!KrecordModel.instance().hasAudioInfoInDb(kr)) {
						 String filename = StaticFileDownloader.getVoiceFileLocalPath(kr);
						 if (filename.length() > 0 && !FileUtil.fileExist(filename)) {
							 krs.add(kr);
						 }
					 }
				 }
			 }
			 // The same collected records are requested for both voice files and WPIC files.
			 if (krs.size() > 0) {
				 StaticFileDownloader.instance().downloadFiles(
						 krs, 
						 StaticFileDownLoadNotify.VOICE_DOWNLOAD,
						 true);
				 StaticFileDownloader.instance().downloadFiles(
						 krs, 
						 StaticFileDownLoadNotify.WPIC_DOWNLOAD, 
						 true);
			 }
		 }
	 }
	 
	 public void setCurrentKrecordList() {
		 KrecordDetailModel.instance().setNotebookKrecords(mAllKrecords);
	 }
	 
	 class reloadDataTask extends AsyncTask<Void, Void, Integer> 
	 {
		 /**
		  * The flag is set in the constructor, on the calling thread before execute(), so reload()
		  * sees it at once.
		  */
		 reloadDataTask() {
			 mReloading = true;
		 }
		 
		 NotebookKrecords mLoaded;
		 @Override
		 protected Integer doInBackground(Void... arg0) {
			 mLoaded = loadData();
			 return 0;
		 }
		 
		 @Override
		 protected void onPostExecute(Integer result) {
			 mReloading = false;
			 mKrecords = mLoaded;
			 if (null != mListener)
				 mListener.loadDataFinish();
			 // Entries still below KR_LOC_CACHE are marked failed, so getItem and the rows treat
			 // them as failed rather than pending download.
			 if (null != mKrecords) {
				 for (int i = 0; i < mKrecords.ids.size(); i++) {
					 if (mKrecords.ids.get(i).location < Krecord.KR_LOC_CACHE) {
						 NotebookKrecords.Info info = mKrecords.ids.get(i);
						 info.location = Krecord.KR_LOC_DOWNLOAD_FAILED;
						 mKrecords.ids.set(i, info);
					 }
				 }
			 }
			 notifyDataSetChanged();
		 }
	 };
	 
	 class loadDataTask extends AsyncTask<Void, Void, Integer> 
	 {
		 boolean mLoadmore = false;
		 NotebookKrecords mLoaded;
		 loadDataTask(boolean loadmore) {
			 mLoadmore = loadmore;
			 mloading = true;
		 }
		 
		 @Override
		 protected Integer doInBackground(Void... arg0) {
			 // The list itself changes on the UI thread, in onPostExecute, where the list view hears
			 // of it.
			 if (mLoadmore) {
				 mLoaded = loadMoreData();
			 } else {
				 mLoaded = loadData();
			 }
			 return 0;
		 }
		 @Override
		 protected void onPostExecute(Integer result) {
			 // The flag is cleared once the entries are in, so load() and loadMore() start no
			 // second task while this one runs.
			 mloading = false;
			 // A full load replaces the page, and a load-more appends ids and adds its
			 // needDownloadNum; an empty or null extra page changes nothing.
			 if (!mLoadmore) {
				 mKrecords = mLoaded;
			 } else if (null != mLoaded && mLoaded.ids.size() > 0) {
				 mKrecords.ids.addAll(mLoaded.ids);
				 mKrecords.needDownloadNum += mLoaded.needDownloadNum;
			 }
			 if (null != mListener)
				 mListener.loadDataFinish();
			 boolean autodown = Pref.isOnline();
			 if (autodown) {
				 // Extra data covers positions 0 to 16, at most 17 rows.
				 getExtraData(0, 16);
				 // Once a sync has been started, later loads skip the download pass.
				 if (!mUpdateAfterSync)
					 new DownloadDataTask().execute();
			 }
			 notifyDataSetChanged();
		 }
	 }
	 
	 class DownloadDataTask extends AsyncTask<Void, Void, Integer> 
	 {
		 NotebookKrecords downloadKrecords;		
		 @Override
		 protected Integer doInBackground(Void... arg0) {
			 // A count of 0 is used, as in loadData, to fetch all matching ids, here with
			 // auto-download on whatever the online state.
			 downloadKrecords = NoteKrecordModel.instance().getKrecordIdsByCondition(0, 0, true, mQryCond);
			 return 0;
		 }
		 
		 @Override
		 protected void onPostExecute(Integer result) {
			 DataSyncServiceController controller = DataSyncServiceController.instance();
			 // Without a sync controller, nothing is collected or synced.
			 if (null != controller.syncController) {
				 int loc_thresh = Krecord.KR_LOC_CACHE;
				 List<String> bkids = new ArrayList<String>();
				 List<String> krids = new ArrayList<String>();
				 // Collects ids below KR_LOC_CACHE and normal-location ids whose record has no
				 // krid; book ids are deduplicated, record ids are not.
				 for (int i = 0; i < downloadKrecords.ids.size(); i++) {
					 int loc = downloadKrecords.ids.get(i).location;
					 if (loc < loc_thresh) {
						 if (!bkids.contains(downloadKrecords.ids.get(i).bkid))
							bkids.add(downloadKrecords.ids.get(i).bkid);
						 krids.add(downloadKrecords.ids.get(i).krid);
					 } else if (loc == Krecord.KR_LOC_NORMAL) {
						 String bkid = downloadKrecords.ids.get(i).bkid;
						 String krid = downloadKrecords.ids.get(i).krid;
						 Krecord kr = NoteKrecordModel.instance().getKrecord(bkid, krid, loc);
						 if (null == kr.krid) {
							 if (!bkids.contains(downloadKrecords.ids.get(i).bkid))
								 bkids.add(downloadKrecords.ids.get(i).bkid);
							 krids.add(downloadKrecords.ids.get(i).krid);
						 } 
					 }
				 }
				 if (bkids.size() > 0) {
					 // Either way the flag is set, so updateAfterSync() reloads later; when
					 // syncKrecords returns false, the reload also happens now.
					 if (controller.syncController.syncKrecords(bkids, krids)) {
						 mUpdateAfterSync = true;
					 } else {
						 mUpdateAfterSync = true;
						 reload();
					 }
				 }
			 }
		 }
	 };
	 
	 /**
	  * Runs on the background thread and sets mAllKrecords and mTotalCount itself, while the
	  * returned page is assigned in onPostExecute.
	  */
	 private NotebookKrecords loadData() {
		 boolean autodown = Pref.isOnline();
		 NotebookKrecords krecords = NoteKrecordModel.instance().getKrecordIdsByCondition(0, mPageSize, autodown, mQryCond);
		 // The second query, with a count of 0, gives the list whose size becomes mTotalCount and
		 // which is handed to the detail model; the list shows only the first mPageSize entries.
		 mAllKrecords = NoteKrecordModel.instance().getKrecordIdsByCondition(0, 0, autodown, mQryCond);
		 mTotalCount = mAllKrecords.ids.size();		 
		 setCurrentKrecordList();
		 return krecords;
	 }
	 private NotebookKrecords loadMoreData() { 
		 boolean autodown = Pref.isOnline();
		 // The offset is the loaded count, so the next page follows on: with 100 loaded and 250 in
		 // total, it asks for 100 ids from offset 100.
		 return NoteKrecordModel.instance().getKrecordIdsByCondition(getCount(), mPageSize, autodown, mQryCond);
	 }
}
