/*
 * Downloads and installs voice packs one at a time. startDownload queues pack ids in mPkiids;
 * getNext moves the head into mCurPkid; getVoicePack either reuses a cached zip whose stored MD5
 * matches or fetches the zip from the static domain through one Downloader. On success,
 * unzipVoicePack hands the file to an AsyncTask that extracts it, marks the pack installed and
 * caches the zip and its MD5, while getNext moves straight on to the next pack. Failed downloads
 * are retried through checkUpdate, and every state change goes to observers as a
 * VoicePackDownloadNotify.
 */
package com.zensara.controller.downloader;

import android.os.AsyncTask;

import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.util.fileutil.MD5Util;
import com.zensara.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VoicePackDownloader extends Observable implements Observer {

	/**
	 * mTryNum counts failures, so a pack gets its first attempt plus three retries, and the fourth
	 * failure reports NOTIFY_DOWNLOAD_FAILED.
	 */
	private static final int MAX_TRY_NUM					= 3;
    public static final int NOTIFY_DOWNLOAD_WAITTING = 0;
    public static final int NOTIFY_DOWNLOAD_STARTED = 1;
    public static final int NOTIFY_DOWNLOAD_FINISHED = 2;
    public static final int NOTIFY_DOWNLOAD_FAILED 	= 3;
    public static final int NOTIFY_DOWNLOAD_CANCEL		= 4;
    public static final int NOTIFY_DOWNLOAD_PROGRESS = 5;
    
    public static final int NOTIFY_UNZIP_STARTED 		= 10;
    public static final int NOTIFY_UNZIP_FINISHED 	= 11;
    public static final int NOTIFY_UNZIP_FAILED 			= 12;
    public static final int NOTIFY_UNZIP_PROGRESS 		= 13;
	
	private static VoicePackDownloader gController = null;
	private Downloader mDownloader;
	/**
	 * Pending ids; the pack being processed has already been removed from this list by getNext.
	 */
	private List<Integer> mPkiids;
	/**
	 * A value of 0 means idle, and startDownload only calls getNext in that state.
	 */
	private int mCurPkid;
	/**
	 * Cached zip path chosen by getVoicePack; unzipVoicePack uses it once and clears it, otherwise
	 * it uses the downloader's save path.
	 */
	private String mFileFromCache;
	private int mTryNum = 0;
	
	private VoicePackDownloader() {
		mDownloader = new Downloader();
		mDownloader.addObserver(this);
		mPkiids = new ArrayList<Integer>();
	}
	
	public static VoicePackDownloader instance() {
		if (gController == null)
			gController = new VoicePackDownloader();
		return gController;
	}
	
	/**
	 * A duplicate pending id is ignored and returns false. When processing starts, the result
	 * comes from checkUpdate's MD5 comparison, not from whether a download began.
	 */
	public boolean startDownload(int pkiid) {
		boolean rtv = false;
		if (!mPkiids.contains(pkiid)) {
			mPkiids.add(pkiid);
			sendNotify(new VoicePackDownloadNotify(pkiid, VoicePackDownloader.NOTIFY_DOWNLOAD_WAITTING));
			if (mCurPkid == 0)
				rtv = getNext();
		}
		return rtv;
	}

	public boolean downloading(int pkiid) {
		return mPkiids.contains(pkiid);
	}
	
	/**
	 * A pending id is just removed. The current id stops the downloader, reports a cancel and
	 * moves to the next pack.
	 */
	public void stopDownload(int pkiid) {
		if (mPkiids.contains(pkiid)) {
			mPkiids.remove(Integer.valueOf(pkiid));
			sendNotify(new VoicePackDownloadNotify(pkiid, VoicePackDownloader.NOTIFY_DOWNLOAD_CANCEL));
		} else if (mCurPkid == pkiid) {
			mDownloader.stop();
			sendNotify(new VoicePackDownloadNotify(mCurPkid, VoicePackDownloader.NOTIFY_DOWNLOAD_CANCEL));
			getNext();
		}
	}
	
	/**
	 * Reads mCurPkid before getNext resets it. The task constructor sends UNZIP_STARTED;
	 * extraction then runs in the background while getNext starts the next pack. A run of cache
	 * hits is handled by getNext, getVoicePack and this method calling each other recursively.
	 */
	private void unzipVoicePack() {
		DownloadFileInfo fi = mDownloader.info(); 
		String fn;
		if (mFileFromCache == null) {
			fn =(fi.savePath + '/' + fi.fileName);
		} else {
			fn = mFileFromCache;
			mFileFromCache = null;
		}
		sendNotify(new VoicePackDownloadNotify(mCurPkid, VoicePackDownloader.NOTIFY_DOWNLOAD_FINISHED));
        new unzipVoicePackTask(mCurPkid, fn).execute();
        getNext();
	}
	
	@Override
	public void update(Observable observable, Object data) {
        if (observable == mDownloader) {
        	DownloadNotify obj = (DownloadNotify) data;
        	switch (obj.m_id) {
        	case Downloader.NOTIFY_DOWNLOAD_STARTED:
        		sendNotify(new VoicePackDownloadNotify(mCurPkid, VoicePackDownloader.NOTIFY_DOWNLOAD_STARTED));
        		break;
        	case Downloader.NOTIFY_DOWNLOAD_PROGRESS:
        		sendNotify(new VoicePackDownloadNotify(mCurPkid, VoicePackDownloader.NOTIFY_DOWNLOAD_PROGRESS, obj.m_progress));
        		break;
        	case Downloader.NOTIFY_DOWNLOAD_SUCCEED:
        		unzipVoicePack();
        		break;
        	// A retry calls checkUpdate, which runs getVoicePack again for the same mCurPkid and
        	// may pick up a cached zip instead.
        	case Downloader.NOTIFY_DOWNLOAD_FAILED:
        		mTryNum++;
        		if (mTryNum > VoicePackDownloader.MAX_TRY_NUM) {
            		sendNotify(new VoicePackDownloadNotify(mCurPkid, VoicePackDownloader.NOTIFY_DOWNLOAD_FAILED));
        			getNext();
        		} else {
        			checkUpdate();
        		}
           		break;
           		
    		default:
    			break;        	
        	}
        }
	}

	/**
	 * Resets the try count and the current id first, so an empty queue leaves the downloader idle
	 * with mCurPkid at 0.
	 */
	private boolean getNext() {
		boolean rtv = false;
		mTryNum = 0;
		mCurPkid = 0;
		if (mPkiids.size() == 0) {
			rtv = false;
		} else {
			mCurPkid = mPkiids.get(0);
			mPkiids.remove(0);
			rtv = checkUpdate();
		}
		return rtv;
	}

	/**
	 * A positive kbase id from isKbaseVoicePkid selects the kbase name: kbase 7 gives
	 * pack_kbase_7_voices.md5, otherwise pack 42 gives pack_42_voices.md5.
	 */
	private String md5FileName(int pkiid) {
		String md5FileName = "";
        int kbaseId = KbaseModel.instance().isKbaseVoicePkid(pkiid);
		if (kbaseId > 0)
			md5FileName = String.format("pack_kbase_%d_voices.md5", kbaseId);
		else
			md5FileName = String.format("pack_%d_voices.md5", pkiid);
		return md5FileName;
	}
	
	/**
	 * Uses the same naming rule as md5FileName with a .zip suffix, for example
	 * pack_kbase_7_voices.zip.
	 */
	private String packFileName(int pkiid) {
		String packFileName = "";
        
        int kbaseId = KbaseModel.instance().isKbaseVoicePkid(pkiid);
		if (kbaseId > 0)
			packFileName = String.format("pack_kbase_%d_voices.zip", kbaseId);
		else
			packFileName = String.format("pack_%d_voices.zip", pkiid);
		return packFileName;
	}
	
	/**
	 * Reads from md5sDirForWrite, while getMd5FromFile and saveMd5ToFile use md5DirForWrite.
	 */
	private String getAppVoicePackMd5(int pkiid) {
 		Pref pref = Pref.instance();
	    String fileName = String.format("%s/%s", pref.md5sDirForWrite(), md5FileName(pkiid));
	    return FileUtil.getContentOfFile(fileName);
	}
	
	/**
	 * Returns true only when the two stored MD5s match, ignoring case; getVoicePack runs either
	 * way.
	 */
	private boolean checkUpdate() {
		boolean rtv = true;
 		String packFileName = md5FileName(mCurPkid);
	    String md5sApp = getAppVoicePackMd5(mCurPkid);
		String md5sFile = getMd5FromFile(packFileName);
	    if (!md5sApp.equalsIgnoreCase(md5sFile))
	    	rtv = false;
	    getVoicePack();
		return rtv;
	}

	protected String getMd5InCache(String packFileName) {
		Pref pref = Pref.instance();
		String fileName = String.format("%s/%s", pref.getCommonPackCacheDir(), packFileName);
		return FileUtil.getContentOfFile(fileName);
	}
	
	/**
	 * The cached zip is reused only if it exists and either both stored MD5s are empty or the
	 * cached MD5 equals one of them. With both empty and the zip present, it is reused.
	 */
	private String getPackFromCache(int pkiid) {
		String packFile_in_cache = null;
		String packFileName = md5FileName(pkiid);
        String md5sApp = getAppVoicePackMd5(pkiid);
		String md5sFile = getMd5FromFile(packFileName);
		String md5sCache = getMd5InCache(packFileName);
		String packFile = packFileName(pkiid);
		packFile_in_cache = Pref.instance().getCommonPackCachePath(packFile);
		if (!(((md5sApp.length()==0 && md5sFile.length()==0) || md5sApp.equalsIgnoreCase(md5sCache) || md5sFile.equalsIgnoreCase(md5sCache)) && FileUtil.fileExist(packFile_in_cache))) {
			packFile_in_cache = null;
		}
		return packFile_in_cache;
	}
	
	/**
	 * Does nothing while idle. A cache hit skips the Downloader and unzips directly; otherwise the
	 * zip is saved in tempDir under its pack file name.
	 */
	private boolean getVoicePack() {
		boolean rtv = false;
		if (mCurPkid > 0) {
			mFileFromCache = getPackFromCache(mCurPkid);
			if (mFileFromCache == null) {
				String packFileName = packFileName(mCurPkid);
				String url = String.format("%s/books/packs/%s", Pref.instance().staticDomain(), packFileName);
				rtv = mDownloader.downloadFile(url, Pref.instance().tempDir(), packFileName);
			} else {
				unzipVoicePack();
			}
		}
	    return rtv;
	}
	
	/**
	 * setChanged is required because Observable only notifies after the changed flag is set.
	 */
	private void sendNotify(VoicePackDownloadNotify obj) {
        this.setChanged();
        this.notifyObservers(obj);
	}
	
	private String getMd5FromFile(String packFileName) {
 		Pref pref = Pref.instance();
		String fileName = String.format("%s/%s", pref.md5DirForWrite(), packFileName);
		return FileUtil.getContentOfFile(fileName);
	}
	
	private String saveMd5ToFile(String fileName, String md5sum) {
 		Pref pref = Pref.instance();
		String fullPath = String.format("%s/%s", pref.md5DirForWrite(), fileName);
	    FileUtil.saveContentToFile(fullPath, md5sum);
	    return fullPath;
	}
	
	/**
	 * Keeps its own pack id because mCurPkid changes as soon as getNext runs.
	 */
	class unzipVoicePackTask extends AsyncTask<Void, Void, Integer> {

		private String mPackFileName;
		private int mPkid;
		
		unzipVoicePackTask(int pkid, String fileName) {
			mPkid = pkid;
			mPackFileName = fileName;
			sendNotify(new VoicePackDownloadNotify(mPkid, VoicePackDownloader.NOTIFY_UNZIP_STARTED));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Returns 0 on success and -1 when unzipVoice failed, so onPostExecute reports the
			// matching result.
			return unzipVoice() ? 0 : -1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result >= 0)
				sendNotify(new VoicePackDownloadNotify(mPkid, VoicePackDownloader.NOTIFY_UNZIP_FINISHED));
			else
				sendNotify(new VoicePackDownloadNotify(mPkid, VoicePackDownloader.NOTIFY_UNZIP_FAILED));
		}

	    /**
	     * Extracts into the static cache's books/voices directory, skipping directory entries. The
	     * pack is marked installed only if no IOException occurred. On success the zip's MD5 is
	     * saved, and both the MD5 file and the zip are copied into the pack cache.
	     */
	    private boolean unzipVoice() {
	        InputStream is;
	        ZipInputStream zis;
			boolean successed = true;
	        String fileDir = Pref.instance().getCommonStaticCachePath("books/voices/");
	        try  {
	            is = new FileInputStream(mPackFileName);
	            zis = new ZipInputStream(new BufferedInputStream(is));          
	            ZipEntry ze;
	            try {
	                String basePath = new File(fileDir).getCanonicalPath() + File.separator;
	                byte[] buffer = new byte[8192];
	                while ((ze = zis.getNextEntry()) != null) {
	  
	                    String filename = ze.getName();
	  
	                    if (ze.isDirectory()) {
	                       continue;
	                    }

	                    String mp3FileName = fileDir + "/" + filename;

	                    // basePath ends with a separator, so entries such as "../x.mp3" or a
	                    // sibling "voices2" directory fail the prefix test and are skipped.
	                    if (!new File(mp3FileName).getCanonicalPath().startsWith(basePath)) {
	                        continue;
	                    }

	                    int pos = mp3FileName.lastIndexOf("/");
		                if (pos > 0) {
	                    	FileUtil.makeDirs(mp3FileName.substring(0, pos));
		                    BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(mp3FileName));
				                  
		                    int count;
		                    while ((count = zis.read(buffer)) != -1) {
										fout.write(buffer, 0, count);             
		                    }
		        
		                    fout.close();
		                }
	                }
	            }
	            finally {
	                zis.close();
	            }
	            is.close();
	            
	            Pref.instance().setVoicePackInstalled(mPkid, true);
	           
	        }
	        catch(IOException e)
	        {
	        	Log.e(getClass().getSimpleName(), "Error voice packs: ", e);
	        	successed = false;
	        }
	        
	        String packFileName = packFileName(mPkid);
			if (successed) {
				String md5sum = MD5Util.md5sum(mPackFileName);	            		
				String md5FileName = md5FileName(mPkid);
				String md5file = saveMd5ToFile(md5FileName, md5sum);
				String packFile = packFileName(mPkid);
				String cacheFile = Pref.instance().getCommonPackCachePath(md5FileName);
                FileUtil.copyFile(md5file, cacheFile);
                cacheFile = Pref.instance().getCommonPackCachePath(packFile);
				FileUtil.copyFile(mPackFileName, cacheFile);
			}
			// Deletes the source zip after either outcome unless it is itself the pack-cache copy,
			// which is kept for reuse.
			if (!mPackFileName.equals(Pref.instance().getCommonPackCachePath(packFileName))) {
				File f = new File(mPackFileName);
				f.delete();
			}
	        return successed;
	    }
	}	
	
}
