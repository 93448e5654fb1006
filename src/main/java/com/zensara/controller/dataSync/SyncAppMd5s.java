/*
 * Downloads the zip of pack MD5s for the app's current data version in two doSync calls. The first
 * call sends a started notify, requests the zip through the shared HttpTask and moves to the save
 * step. When the controller sees the request succeed, it calls doSync again. That second call
 * stores the zip's own MD5, unpacks the zip into the md5s directory, returns to the first step and
 * sends a finished notify. init and cancellation both return it to the first step.
 */
package com.zensara.controller.dataSync;

import android.content.Context;

import com.zensara.pref.Pref;
import com.zensara.util.fileutil.MD5Util;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.log.Log;

//获取整个APP当前数据版本的所有题目包的MD5

public class SyncAppMd5s extends SyncData {
	private static final int STEP_INIT = 0; 
	private static final int STEP_SAVE_APPMD5S = 1;
	
	private int m_syncStep;  		// 同步的阶段
	
	public SyncAppMd5s(Context context, HttpTask client) {
		super(context, client);
		m_syncStep = STEP_INIT;
		mSyncType = SyncType.SYNC_APPMD5S;
	}

	@Override
	public boolean init() {
		super.init();
		m_syncStep = STEP_INIT;
		return true;
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void doSync() {
		if (!mCancel) {
			switch (m_syncStep){
			case STEP_INIT:
				getAppMd5s();
				break;
			case STEP_SAVE_APPMD5S:
				treatAppMd5s();
				break;
			}
		}
		if (mCancel) {
			m_syncStep = STEP_INIT;
		}
	}

	private void getAppMd5s() {
		sendNotify(SyncStatus.SYNC_STARTED);
		Log.v(m_logTag, "getting appmd5s zip file...");
		
		m_syncStep = STEP_SAVE_APPMD5S;

		String dataVersion = Pref.instance().getDataVersion();
		// For a data version of 3, this requests books/packs/md5_<appKey>_v3.zip and saves it as
		// md5sv3.zip, whose MD5 is later written to md5sv3.md5.
		String url = String.format("%s/books/packs/md5_%s_v%s.zip", m_staticDomain, m_appKey, dataVersion);
		mClient.get(url, String.format("md5sv%s.zip", dataVersion));
	}

	void treatAppMd5s() {
		String md5 = MD5Util.md5sum(mClient.absoluteFilePath());
		
		//保存zip文件的MD5码
		
		saveMd5ToFile(String.format("md5sv%s.md5", Pref.instance().getDataVersion()), md5);
		
		//解压zip文件到md5s目录
		Pref pref = Pref.instance();
		getResponseFileListFromZip(pref.md5sDirForWrite());
		
		// do next sync....
		m_syncStep = STEP_INIT;
		
		// sync finished
		sendNotify(SyncStatus.SYNC_FINISHED);
	}

}
