/*
 * Checks which word packs have a changed MD5 and reports their ids. The caller passes pack ids to
 * getAllPackMd5 and then calls doSync. For each id, doSync compares the value from getAppMd5 with
 * the value from getMd5FromFile, both for "pack_<id>.md5". It sends the differing ids in one
 * SYNC_FINISHED notify and then clears the id list.
 */
package com.zensara.controller.dataSync;

import android.content.Context;

import com.zensara.util.httpclient.HttpTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责词库包md5的检查
 * 
 */
public class SyncPackMd5s extends SyncData {

	private static final int STEP_INIT = 0;
	
	private int mSyncStep = STEP_INIT;
	
	private List<Integer>	mGetMd5Ids;
	
	public SyncPackMd5s(Context ctx, HttpTask client) {
		super(ctx, client);
		mSyncType = SyncType.SYNC_PACKMD5S;
	}
	@Override
	public boolean init() {
		super.init();
		mSyncStep = STEP_INIT;
		return true;
	}
	/**
	 * 设置需要检查md5的packid.
	 */
	public boolean getAllPackMd5(List<Integer> pkids) {
		mGetMd5Ids = pkids;
		return true;
	}
	
	public void doSync() {
		if (!mCancel) {
			switch (mSyncStep) {
			case STEP_INIT:
				sendNotify(SyncStatus.SYNC_STARTED);
				getAllMd5s();
				break;
			default:
				break;
			}
		}
		
		if (mCancel) {
			mSyncStep = STEP_INIT;
		}
	}
	
	private void  getAllMd5s() {
		SyncNotify notify = new SyncNotify(SyncStatus.SYNC_FINISHED, SyncType.SYNC_PACKMD5S);
		
		notify.mChangedIds = new ArrayList<String>();
		// 逐一检查每个包的md5值是否有更新
		if (mGetMd5Ids != null && mGetMd5Ids.size() > 0) {
			for (int i = 0; i < mGetMd5Ids.size(); i++) {
				
				int pkid = mGetMd5Ids.get(i);
				
				// For example, pkid 12 gives "pack_12.md5", which is the key for both MD5 lookups
				// below.
				String md5file = String.format("pack_%d.md5", pkid);
				
				String md5 = getAppMd5(md5file);
				
				String oldMd5Data = this.getMd5FromFile(md5file);
				
				boolean forceUpdate = false;
				
				// Only a 32-character value is treated as a new MD5, and the case-insensitive
				// compare means that a difference in hex letter case alone is not reported.
				if (forceUpdate || (md5.length() == 32 && md5.compareToIgnoreCase(oldMd5Data) != 0)) {
					notify.mChangedIds.add("" + pkid);
				}
			}
		}

		sendNotify(notify);
		// After clearing, a later run reports no ids until getAllPackMd5 is called again.
		mGetMd5Ids = null;
	}
	
}
