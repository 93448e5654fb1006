/*
 * Downloads content packs one after another from a queue of pack ids, reusing a cached zip when
 * the stored MD5 checks match. Each pack is unzipped in the background, the MD5 of its unpacked
 * database is saved, and the md5 file and the zip are copied into the shared pack cache. Notices
 * are sent per pack (waiting, started, running with progress, finished, failed) and per batch
 * (SYNC_PACKS started and finished). In doSync, the init step announces the batch and starts the
 * head pack, and the pack step handles the downloaded or cached zip.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.util.fileutil.MD5Util;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SyncPack extends SyncData {

	private int mSyncStep = STEP_INIT;
	private static final int STEP_INIT = 0;
	private static final int STEP_PACK = 1;
	
	/**
	 * Queue of pack ids without duplicates; the head is the pack being handled and is removed in
	 * getNext or on cancel.
	 */
	private List<Integer> mPkids;
	/**
	 * Set to 0 by getNext until the next pack is taken from the queue.
	 */
	private int mCurPkid;
	/**
	 * Non-null means treatPack should use this cached zip instead of the downloaded file;
	 * treatPack clears it after use.
	 */
	private String mFileFromCache;
	
	public SyncPack(Context context, HttpTask client) {
		super(context, client);
		mSyncType = SyncType.SYNC_PACK;
		mPkids = new ArrayList<Integer>();
	}

	@Override
	public boolean init(){
		super.init();
		mSyncStep = STEP_INIT;
		return true;
	}

	// 增加一个同步任务，加入到下载队列中
	public boolean addDownload(int pkid){
		// Non-positive and already queued ids are ignored, yet true is still returned; queuing
		// does not start a download.
		if (pkid > 0){
			if (!mPkids.contains(pkid)){
				mPkids.add(pkid);
				sendNotify(SyncStatus.SYNC_WAITING, SyncType.SYNC_PACK, "" + pkid);
			}
		}
		return true;
	}
	
	// 取消一个同步任务，可能是正在下载，也可能在队列中
	public void cancelDownloadPack(int pkid){
		Log.v(getClass().getSimpleName(), "cancel download:" + pkid);
		if (mPkids.contains(pkid)){
			// Integer.valueOf makes this remove(Object) rather than remove by index.
			mPkids.remove(Integer.valueOf(pkid));
			sendNotify(SyncStatus.SYNC_FAILED, SyncType.SYNC_PACK, "" + pkid);
		}
		// For the current pack, the transfer is cancelled and, with its id already removed, getMd5
		// starts the new head.
		if (mCurPkid == pkid){
			mClient.cancel();
			if (mPkids.size() > 0)
				getMd5();
			else
				sendNotify(SyncStatus.SYNC_FINISHED, SyncType.SYNC_PACKS, "0");
		}
	}

	@Override
	public void onTaskProgress(int progress){
		// Progress is reported only in the pack step, value 1.
		if (mSyncStep == 1){
			sendNotify(SyncStatus.SYNC_RUNING, SyncType.SYNC_PACK, "" + mCurPkid, progress);
		}
	}
	
	@Override
	public void doSync(){
		if (!mCancel){
			switch (mSyncStep){
				case STEP_INIT:
					// 第一次开始，通知外界，开始同步了
					sendNotify(SyncStatus.SYNC_STARTED, SyncType.SYNC_PACKS, "0");

					// 获取下个任务
					getMd5();
					break;
				case STEP_PACK:
					treatPack();
					break;
				default:
					break;
			}
		}
		
		if (mCancel)
			mSyncStep = STEP_INIT;
	}

	@Override
	public void onSyncFailed(){
		mError = SyncError.ERROR_NETWORK;
		sendNotify(SyncStatus.SYNC_FAILED, SyncType.SYNC_PACK, "" + mCurPkid);
		doParseError();
	}
	
	// 获取MD5，开始同步
	private void getMd5() {
		if (mPkids.size() != 0){
			mCurPkid = mPkids.get(0);

			sendNotify(SyncStatus.SYNC_STARTED, SyncType.SYNC_PACK, "" + mCurPkid);
		}

		String md5file = String.format("pack_%d.md5", mCurPkid);
		String rdbfilePath = Pref.instance().krecordsDatabaseDir() 
								+ String.format("pack_%d.rdb", mCurPkid);
		
		mMd5Data = getAppMd5(md5file);
		String oldMd5Data = getMd5FromFile(md5file);
		
		if (false && FileUtil.fileExist(rdbfilePath) 
				&& mMd5Data.length() == 32 
				&& mMd5Data.compareToIgnoreCase(oldMd5Data) == 0){
			sendNotify(SyncStatus.SYNC_FINISHED, SyncType.SYNC_PACK, "" + mCurPkid);
			getNext();
		}
		else
			getPack();
	}
	
	/**
	 * Returns the cached zip path only if the cache's MD5 equals, case-insensitively, either the
	 * app's or the currently stored MD5 and the zip exists; otherwise null.
	 */
	private String getPackFromCache(int packid){
		String rtv = null;
		String md5file = String.format("pack_%d.md5", packid);
		String appMD5 = getAppMd5(md5file);
		String curMD5 = getMd5FromFile(md5file);
		String md5InCache = getMd5InCache(md5file);
		String zipfile = String.format("pack_%d.zip", packid);
		String zipfileInCache = Pref.instance().getCommonPackCachePath(zipfile);
		if ((appMD5.equalsIgnoreCase(md5InCache)
				|| curMD5.equalsIgnoreCase(md5InCache))
				&& FileUtil.fileExist(zipfileInCache)){
			rtv = zipfileInCache;
		}
		return rtv;
	}
	
	// 开始下载pack
	private void getPack(){
		int state = SyncPack.STEP_PACK;
		// The step is set first so that the direct doSync call for a cached zip goes straight to
		// treatPack.
		mSyncStep = state;
		
		mFileFromCache = getPackFromCache(mCurPkid);
		if (mFileFromCache == null){
			String packfile = String.format("pack_%d.zip", mCurPkid);
			String url = String.format("%s/books/packs/%s", m_staticDomain, packfile);
			// Resume is enabled for pack downloads and disabled again after the last pack in
			// getNext.
			mClient.setResumeFromBreakPoint(true);
			mClient.get(url, packfile);
		}
		else
			doSync();
	}
	
	// 进行下一个pack同步
	private void getNext(){
		// Drops the finished head, then starts the next pack or announces the batch finished.
		mCurPkid = 0;
		
		if (mPkids.size() > 0)
			mPkids.remove(0);

		if (mPkids.size() > 0)
			getMd5();
		else{
			mClient.setResumeFromBreakPoint(false);
			sendNotify(SyncStatus.SYNC_FINISHED, SyncType.SYNC_PACKS, "0");
		}
	}
	
	// 处理pack包：解压并保存MD5
	private void treatPack(){
		String filePath = "";

		if (mFileFromCache == null)
			filePath = mClient.absoluteFilePath();
		else{
			filePath = mFileFromCache;
			mFileFromCache = null;
		}
			
		// The unzip runs in the background while getNext starts the next pack at once, so the task
		// keeps its own copies of the id and path.
		new unzipPackTask(mCurPkid, filePath).execute();
		
		getNext();
	}
	
	class unzipPackTask extends AsyncTask<Void, Void, Integer>{
		int mPkid;
		String mFilePath;

		unzipPackTask(int pkid, String filePath){
			mPkid = pkid;
			mFilePath = filePath;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int rtv = 0;

			// A failed unzip yields -1 and skips the MD5 and cache copies.
			if (!Database.instance().unzipPackFile(mFilePath)){
				rtv = -1;
			}
			
			String packfile = String.format("pack_%d.zip", mPkid);
			
			if (rtv != -1){
				String tmp_path = Pref.instance().krecordsDatabaseDir();
				String rdbfile = String.format("pack_%d.rdb", mPkid);
				String rdbfilePath = tmp_path + "/" + rdbfile;
				String md5 = MD5Util.md5sum(rdbfilePath);
				String md5file = String.format("pack_%d.md5", mPkid);
				String md5Tmp = saveMd5ToFile(md5file, md5);
				
				// Both copies go to the shared cache so getPackFromCache can reuse the pack later.
				FileUtil.copyFile(md5Tmp, Pref.instance().getCommonPackCachePath(md5file));
				FileUtil.copyFile(mFilePath, Pref.instance().getCommonPackCachePath(packfile));
			}
			
			// The source zip is deleted even after a failed unzip, unless it is the cache copy
			// itself.
			if (!mFilePath.equals(Pref.instance().getCommonPackCachePath(packfile))){
				File file = new File(mFilePath);
				file.delete();
			}
			
			return rtv;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result >= 0)
				sendNotify(SyncStatus.SYNC_FINISHED, SyncType.SYNC_PACK, "" + mPkid);
			else
				sendNotify(SyncStatus.SYNC_FAILED, SyncType.SYNC_PACK, "" + mPkid);
		}
	}
}
