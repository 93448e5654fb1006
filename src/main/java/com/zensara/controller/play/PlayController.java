/*
 * Steps through a list of records from one of three sources: notebook, book or knowledge base,
 * chosen by the book id passed to start223. It keeps the loaded list and a shuffled copy of its
 * ids, and the play mode in mSequence decides which of the two an index reads from. Every index
 * lookup through the public method moves the current position and, when online, queues voice and
 * picture downloads for up to five records ahead in the play direction. The single instance
 * registers as a sync listener when created, and removeService cancels pending record syncs and
 * unregisters it. start223 must run before getCount or getKrecordByindex can return records.
 */
package com.zensara.controller.play;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.KbaseKrecords;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NotebookKrecords;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordDetailModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayController implements
		DataSyncServiceController.DataSyncServiceListener {
	/**
	 * Single shared instance, created on the first call to instance().
	 */
	private static PlayController mPlayCongtroller = null;
	private String mBkid;
	private int mIndex;
	/**
	 * Loaded lists; only the one matching mListType is read, and it is replaced on each start223.
	 */
	private BookKrecords mBookKrecords = null;
	private KbaseKrecords mKbaseKrecords = null;
	private NotebookKrecords mNotebookKrecords = null;
	
	/**
	 * Shuffled copies allocated once here; start223 refills them with new id lists, so shuffling
	 * never reorders the loaded lists.
	 */
	private BookKrecords mShuffledBookKrecords = null;
	private KbaseKrecords mShuffledKbaseKrecords = null;
	private NotebookKrecords mShuffledNotebookKrecords = null;
	
	private String mQrycond = "";

	/**
	 * 2 is notebook, 1 is book, 0 is knowledge base; while it stays -1 before start223, getCount
	 * returns 0 and lookups return null.
	 */
	private int mListType = -1;
	/**
	 * Only shuffle (1) reads the shuffled copies; reverse (2) reads the original order and only
	 * changes the direction downloadVoices walks.
	 */
	private int mSequence = 0; //0 - sequence, 1 - shuffle, 2 - reverse
	
	private PlayController(){
        mShuffledBookKrecords = new BookKrecords();
		mShuffledKbaseKrecords = new KbaseKrecords();
		mShuffledNotebookKrecords = new NotebookKrecords();
		
		addListenService();
	}
	
	private void addListenService(){
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.addListener(this);
	}
	/**
	 * Cancels pending record syncs if a sync controller exists, then stops listening; the instance
	 * itself stays in place.
	 */
	public void removeService(){
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if (null != syncService.syncController){
			syncService.syncController.cancelSyncKreocrds();
		}
		syncService.removeListener(this);
	}

	public static PlayController instance(){
		if (null == mPlayCongtroller){
			mPlayCongtroller = new PlayController();
		}
		return mPlayCongtroller;
	}
	
	/**
	 * bkid must not be null: a non-empty id equal to the notebook id (ignoring case) selects type
	 * 2, any other non-empty id type 1, and an empty id type 0. kbiids is read only for type 0
	 * loaded from KrecordModel.
	 */
	public void start223(String bkid, ArrayList<Integer> kbiids, String qryCond, boolean playlistcontent){
		mIndex = 0;
		mBkid = bkid;
		mQrycond = qryCond;
		if (mBkid.length() > 0){
			if (0 == mBkid.compareToIgnoreCase(BookModel.instance().noteBookId())){
				mListType = 2;
			}else{
				mListType = 1;
			}
		}else{
			mListType = 0;
		}
        
        // With playlistcontent true the list is the one already held by KrecordDetailModel, taken
        // by reference; only the shuffled copy gets its own id list.
        if( playlistcontent == true ){
            if( mListType == 2 ){
                mNotebookKrecords = KrecordDetailModel.instance().mNotebookKrecords;
                
                mShuffledNotebookKrecords.needDownloadNum = mNotebookKrecords.needDownloadNum;
                mShuffledNotebookKrecords.ids =  new ArrayList<>(mNotebookKrecords.ids );
                
                Collections.shuffle(mShuffledNotebookKrecords.ids);
            }else if( mListType == 1 ){
                mBookKrecords = KrecordDetailModel.instance().mBookKrecords;
                
                mShuffledBookKrecords.pkid = mBookKrecords.pkid;
                mShuffledBookKrecords.bkid = mBookKrecords.bkid;
                mShuffledBookKrecords.order = mBookKrecords.order;
                mShuffledBookKrecords.ids = new ArrayList<>( mBookKrecords.ids );
               
                Collections.shuffle(mShuffledBookKrecords.ids);
            }else if(mListType == 0 ){
                mKbaseKrecords = KrecordDetailModel.instance().mKbaseKrecords;
                
                mShuffledKbaseKrecords.needDownloadNum = mKbaseKrecords.needDownloadNum;
                mShuffledKbaseKrecords.ids = new ArrayList<>( mKbaseKrecords.ids );
                
                Collections.shuffle(mShuffledKbaseKrecords.ids);
            }
        }else{
            if (mListType == 2){
                // Downloading during the load is requested only when online.
                boolean autoDownload = false || Pref.isOnline();
                mNotebookKrecords = NoteKrecordModel.instance().getKrecordIdsByCondition(0, 0, autoDownload, mQrycond);
                
                mShuffledNotebookKrecords.needDownloadNum = mNotebookKrecords.needDownloadNum;
                mShuffledNotebookKrecords.ids =  new ArrayList<>(mNotebookKrecords.ids );
                
                Collections.shuffle(mShuffledNotebookKrecords.ids);
                
            }else if (mListType == 1){
                mBookKrecords = KrecordModel.instance().getReviewBookKrecords(mBkid, 0, 0, mQrycond, 0, true) ;
                
                mShuffledBookKrecords.pkid = mBookKrecords.pkid;
                mShuffledBookKrecords.bkid = mBookKrecords.bkid;
                mShuffledBookKrecords.order = mBookKrecords.order;
                mShuffledBookKrecords.ids = new ArrayList<>( mBookKrecords.ids );
               
                Collections.shuffle(mShuffledBookKrecords.ids);
                
            }else if (mListType == 0){
                mKbaseKrecords = KrecordModel.instance().getKbaseKrecords(kbiids, 0, 0, mQrycond, true);
                
                mShuffledKbaseKrecords.needDownloadNum = mKbaseKrecords.needDownloadNum;
                mShuffledKbaseKrecords.ids = new ArrayList<>( mKbaseKrecords.ids );
                
                Collections.shuffle(mShuffledKbaseKrecords.ids);
            }
        }
		
        // Prefetch starts at index 0, since mIndex was just reset.
        downloadVoices();
	}
	
	/**
	 * mIndex is kept, and the prefetch runs again because the list read and the walk direction may
	 * have changed.
	 */
	public void setSequence(int sequence){
		mSequence = sequence;
        
        downloadVoices();
	}
	
	/**
	 * The shuffled copy always has the same size as the loaded list, so one count serves every
	 * play mode.
	 */
	public int getCount(){
		int rtv = 0;
		if (mListType == 2){
			rtv = mNotebookKrecords.ids.size();
		}else if (mListType == 1){
			rtv = mBookKrecords.ids.size();
		}else if (mListType == 0){
			rtv = mKbaseKrecords.ids.size();
		}
		
		return rtv;
	}
	
	/**
	 * index must be within 0 to getCount() - 1, or the list lookup throws; it becomes the position
	 * the prefetch window starts from.
	 */
	public Krecord getKrecordByindex(int index){
		mIndex = index;
        
        downloadVoices();
        
		return getKrecordByindexInternal(index);
	}
    
    /**
     * Reads a record without moving mIndex or prefetching, so downloadVoices can call it without
     * calling itself again.
     */
    private Krecord getKrecordByindexInternal(int index){
        Krecord krecord = null;
		if (mListType == 2){
			krecord = getNoteBookKrecord(index);
		}else if (mListType == 1){
			krecord = getBookKrecord(index);
		}else if (mListType == 0){
			krecord = getKbaseKrecord(index);
		}
        
        return krecord;
	}

	private Krecord getKbaseKrecord(int index){
		int location = 0;
        String bkid = "";
        String krid = "";
		if (mSequence != 1){
			location = mKbaseKrecords.ids.get(index).location;
			bkid = mKbaseKrecords.ids.get(index).bkid;
			krid = mKbaseKrecords.ids.get(index).krid;
		}else{
			location = mShuffledKbaseKrecords.ids.get(index).location;
			bkid = mShuffledKbaseKrecords.ids.get(index).bkid;
			krid = mShuffledKbaseKrecords.ids.get(index).krid;
		}
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if (null != syncService.syncController){
			List<String> bkids = new ArrayList<String>();
			List<String> krids = new ArrayList<String>();
			// A record stored below the cache level is synced on its own; if the sync call fails
			// it is loaded as offline instead. Without a sync controller the stored location is
			// used unchanged.
			if (location< Krecord.KR_LOC_CACHE){
				bkids.add(bkid);
				krids.add(krid);
				if (!syncService.syncController.syncKrecords(bkids, krids)){
					location = Krecord.KR_LOC_OFFLINE;
				}
			}
		}
		return KrecordModel.instance().getKrecord(bkid, krid, location);
	}
	
	private Krecord getBookKrecord(int index){
		int krecordId = 0;
		if (mSequence != 1){
			krecordId = mBookKrecords.ids.get(index).intValue();
		}else{
			krecordId = mShuffledBookKrecords.ids.get(index).intValue();
		}
		// The book and parent ids come from the loaded list; the shuffled copy carries the same
		// values.
		return KrecordModel.instance().getKrecord(mBookKrecords.pkid, mBookKrecords.bkid, krecordId);
	}
	
	/**
	 * Follows the same steps as getKbaseKrecord, but loads through NoteKrecordModel.
	 */
	private Krecord getNoteBookKrecord(int index){
		int location = 0;
        String bkid = "";
        String krid = "";
		if (mSequence != 1){
			location = mNotebookKrecords.ids.get(index).location;
			bkid = mNotebookKrecords.ids.get(index).bkid;
			krid = mNotebookKrecords.ids.get(index).krid;
		}else{
			location = mShuffledNotebookKrecords.ids.get(index).location;
			bkid = mShuffledNotebookKrecords.ids.get(index).bkid;
			krid = mShuffledNotebookKrecords.ids.get(index).krid;
		}
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if (null != syncService.syncController){
			List<String> bookIds = new ArrayList<String>();
			List<String> krecordIds = new ArrayList<String>();
			if (location < Krecord.KR_LOC_CACHE){
				bookIds.add(bkid);
				krecordIds.add(krid);
				if (!syncService.syncController.syncKrecords(bookIds, krecordIds)){
					location = Krecord.KR_LOC_OFFLINE;
				}
			}
		}
		return NoteKrecordModel.instance().getKrecord(bkid, krid, location);
	}

	/**
	 * Both listener callbacks do nothing.
	 */
	@Override
	public void onSyncServiceConnected() {
	}
	
	@Override
	public void onSyncNotify(SyncNotify notify) {
	}
    
    /**
     * Nothing is queued when offline; these lookups can also send sync requests for records not
     * yet cached.
     */
    private void downloadVoices(){
        if( Pref.isOnline() == false )
            return;
        
        ArrayList<Krecord> krecords = new ArrayList<Krecord>();
        
        final int maxCacheCount = 5;
        
        int total = getCount();
        // The window is five records, or the whole list when shorter.
        int downloadCount = total <= maxCacheCount ? total: maxCacheCount;
        
        // The walk wraps at both ends: with 8 records and mIndex 6 it visits 6, 7, 0, 1, 2; in
        // reverse mode it visits 6, 5, 4, 3, 2, and from mIndex 1 it visits 1, 0, 7, 6, 5.
        int i = mIndex;
        for (int c=0; c<downloadCount; c++) {
            Krecord krecord = getKrecordByindexInternal(i);
            if( krecord != null )
                krecords.add(krecord);
            
            if (mSequence != 2) {
                i++;
                if (i == total)
                    i = 0;
            } else {
                i--;
                if (i < 0)
                    i = total - 1;
            }
        }
        
        List<Krecord> krs = new ArrayList<Krecord>();
        
        for (i = 0; i < krecords.size(); i++) {
            Krecord kr = krecords.get(i);
            // A record is queued only if its id is positive, it has audio, its audio info is not
            // in the database and its local voice file does not exist.
            if (kr.id > 0) {
                if (!KrecordModel.instance().hasAudio(kr)) {
                    // ignore
                } else if (KrecordModel.instance().hasAudioInfoInDb(kr)) {
                    // ignore
                } else {
                    String file = StaticFileDownloader
                            .getVoiceFileLocalPath(kr);
                    if (FileUtil.fileExist(file)) {
                        // ignore
                    } else {
                        krs.add(kr);
                    }
                }
            }
        }
        
        // The same filtered list is used for pictures, so pictures are requested only for records
        // that also need voice.
        StaticFileDownloader.instance().downloadFiles(krs, StaticFileDownLoadNotify.VOICE_DOWNLOAD, true);
        StaticFileDownloader.instance().downloadFiles(krs, StaticFileDownLoadNotify.WPIC_DOWNLOAD, true);
    }
}
