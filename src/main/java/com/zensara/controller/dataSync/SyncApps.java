/*
 * Downloads changed icons for the apps listed under the current easyrote record, one icon per
 * doSync round. Each app's expected checksum is read from the md5s directory and compared with the
 * last checksum recorded in the md5 directory, and ids that differ are queued in mItems. doSync
 * advances m_syncStep, so it must be called again once each HTTP request completes. A downloaded
 * icon is kept only if its checksum matches the expected one, and the queue is drained from the
 * head until resetApps reports the end.
 */
package com.zensara.controller.dataSync;

import android.content.Context;

import com.zensara.database.Database;
import com.zensara.database.bookapps.Bookapps;
import com.zensara.database.easyrote.EasyroteData;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.MD5Util;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SyncApps  extends SyncData {
	private static final int STEP_INIT = 0;
	private static final int STEP_DOWNLOAD_ICON = 1;	
	private static final int STEP_TREAT_ICON = 2;
	
	/**
	 * Selects which handler the next doSync call runs; a cancellation puts it back to STEP_INIT.
	 */
	private int m_syncStep = STEP_INIT;
	/**
	 * Queue of bookapp ids still to download; index 0 is the icon currently being fetched or
	 * checked.
	 */
	private List<String> 	mItems;
	
	public SyncApps(Context context,HttpTask client){
		super(context,client);
		mSyncType = SyncType.SYNC_APPS;
		mItems = new ArrayList<String>();
	}
	
	@Override
	public boolean init(){
		super.init();
		m_syncStep = STEP_INIT;
		return true;
	}
	
	@Override
	public void stop(){
		super.stop();
	}
	@Override
	public void doSync(){
		if (!mCancel){
			switch(m_syncStep){
			case STEP_INIT:
				getUpdatedItems();
				break;
			case STEP_DOWNLOAD_ICON:
				downloadIcon();
				break;
			case STEP_TREAT_ICON:
				treatIcon();
				break;
			default:
				break;
			}
		} 
		if (mCancel){
			m_syncStep = STEP_INIT;
		}
	}
	
	private void getUpdatedItems(){
		sendNotify(SyncStatus.SYNC_STARTED);
		Log.v(m_logTag,"get changed bookapp icons ..." );
        
		Database database = Database.instance();
		Bookapps books = database.getBookapps();
		EasyroteData data = database.easyrote().data();
		List<String> dbItems = books.getAppIds(data.bookapp_id);
        for (int i=0;i<dbItems.size();i++){
        	String id = dbItems.get(i);
        	String md5file = String.format("bookapp_%s.md5",id);
        	
        	String new_md5 = getAppMd5(md5file);
        	// A missing record reads as an empty string, which never equals a 32-character
        	// checksum, so an icon never fetched before is always queued.
        	String old_md5 = getMd5FromFile(md5file);
        	
        	// Ids whose expected checksum is absent or not exactly 32 characters are skipped
        	// rather than downloaded.
        	if (new_md5.length() != 32)
        		continue;
        	
        	if (old_md5.compareToIgnoreCase(new_md5) == 0){
        		//md5 did not changed, no need to download photo
        		continue;
        	}
        	
        	mItems.add(id);
        }

        downloadIcon();
	}
	private void downloadIcon(){
		if (mItems==null || mItems.size() == 0){
			resetApps();
			return;
        }
		String bookappId = mItems.get(0);
		sendNotify(SyncStatus.SYNC_STARTED,SyncType.SYNC_APPS, bookappId);
		Log.v(m_logTag,String.format("download bookapp icon %s...",bookappId) );
        
		// Set before the request so that the doSync following its completion runs treatIcon.
		m_syncStep = STEP_TREAT_ICON;
		String url = String.format("%s/books/bookapps/bookapp_%s.png",m_staticDomain,bookappId);

        mClient.setResumeFromBreakPoint(false);
        mClient.get(url,String.format("bookapp_%s.png",bookappId));
	}
	private void treatIcon(){
		String SourceFile = mClient.absoluteFilePath();
		String targetPath = String	.format("%s/%s", Pref.instance().appImgDirForWrite(), mClient.fileName());
        String bookappId = mItems.get(0);
        // Example: if the downloaded png hashes to the same value as bookapp_7.md5 in the md5s
        // directory, the icon is moved to the app image directory and that value is recorded, so
        // the next getUpdatedItems skips id 7.
        String new_md5 = MD5Util.md5sum(mClient.absoluteFilePath());
        String md5file = String.format("bookapp_%s.md5",bookappId);
        String old_md5 = getAppMd5(md5file);
        
        if (new_md5.compareToIgnoreCase(old_md5) == 0){
        	moveFileTo(SourceFile,targetPath);
			saveMd5ToFile(md5file, new_md5);
        }else{
        	File f = new File(SourceFile);
        	// A checksum mismatch discards the download, but the id is still dequeued below, so it
        	// is only queued again on a later sync.
        	f.delete();
        }
        
        //continue to download next file 
        if (mItems.size() > 0){
        	mItems.remove(0);
        }
        
        if (mItems.size() > 0){
        	downloadIcon();
        }else{
        	resetApps();
        }
	}
	
	/**
	 * Flags the bookapp table as changed, rearms the first step and reports completion; this also
	 * runs when nothing needed downloading.
	 */
	private void resetApps(){
		Database database = Database.instance();
        Bookapps books = database.getBookapps();
        books.setDataChanged(true);
        
		m_syncStep = STEP_INIT;
		sendNotify(SyncStatus.SYNC_FINISHED);
	}

}
