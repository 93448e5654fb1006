/*
 * Queues voice (mp3) and word-picture (jpg) downloads for Krecord entries and runs them one at a
 * time through a single Downloader. Each finished or failed result goes on to this object's own
 * observers as a StaticFileDownLoadNotify. downloadFile and downloadFiles build a relative path
 * for each record, skip empty paths and duplicates, append Items to mDownloadQueue and call
 * startDownload. update calls startDownload after every result, so the queue keeps moving. One
 * relative path decides both the server address, prefixed by a random load-balance server or the
 * static domain, and the local cache file it is saved to.
 */
package com.zensara.controller.downloader;

import android.util.Log;

import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class StaticFileDownloader extends Observable implements Observer {
	/**
	 * Created on the first instance() call and reused after that.
	 */
	static private StaticFileDownloader mStaticFileDownloader = null;
	/**
	 * Read once in the constructor through loadBalanceInfo. When true, startDownload picks a base
	 * address from mStaticServers instead of the static domain.
	 */
	private boolean mNeedSupportLoadBalance = false;
	private Downloader mDownloader = new Downloader(); 
    /**
     * Pending items in FIFO order. startDownload removes the head and keeps it in mItem while it
     * downloads.
     */
    private ArrayList<Item> mDownloadQueue;
    /**
     * The item handed to mDownloader. startDownload sets it to null when it finds the queue empty,
     * and update reports a result only while it is set.
     */
    private Item mItem;
	private List<String> mStaticServers;
    
	/**
	 * url is the lowercased relative path (such as /books/voices/...) with no host; notifyType is
	 * VOICE_DOWNLOAD or WPIC_DOWNLOAD and is echoed back in the notification.
	 */
	private final class Item {
		String url;
		Krecord kr;
		int notifyType;
		
		Item(String aUrl, Krecord aKr, int aNotifyType) {
			url = aUrl;
			kr = aKr;
			notifyType = aNotifyType;
		}
	};
    
	/**
	 * Registers for downloader events before any item can be queued, so no result is missed.
	 */
	private StaticFileDownloader() {
		mDownloader.addObserver(this);
		mDownloadQueue = new ArrayList<Item>();
		loadBalanceInfo();
	}
	
	public static StaticFileDownloader instance() {
		if (mStaticFileDownloader == null)
			mStaticFileDownloader = new StaticFileDownloader();
		return mStaticFileDownloader;
	}

	@Override
	public void update(Observable observable, Object data) {
		
        // Only finished and failed events matter here; both report the current item, with success
        // true only for a finished one, and then start the next item so the queue keeps draining
        // after a failure.
        if (observable == mDownloader) {
        	DownloadNotify obj = (DownloadNotify) data;
        	switch (obj.m_id) {
        	case Downloader.NOTIFY_DOWNLOAD_SUCCEED:
        	case Downloader.NOTIFY_DOWNLOAD_FAILED:
        		if (mItem != null) {
        			this.setChanged();
                    this.notifyObservers(new StaticFileDownLoadNotify(mItem.notifyType, mItem.kr, -1, obj.m_id==Downloader.NOTIFY_DOWNLOAD_SUCCEED));
        		}
           		startDownload();
        		break;
        		
    		default:
    			break;        	
        	}
        }
	}
	
	/**
	 * Creates the parent directory as a side effect, so callers that only check whether the file
	 * exists still get the directory made.
	 */
	static public String getVoiceFileLocalPath(Krecord kr) {
		String url = getVoiceFileUrl(kr);
		String path = getCacheLocalPath(url);
		String tmp = path.substring(0, path.lastIndexOf('/'));
		if (!FileUtil.fileExist(tmp))
			FileUtil.makeDirs(tmp);
		return path;
	}
	
	static public String getWpicFileLocalPath(Krecord kr) {
		String url = getWpicFileUrl(kr);
		String path = getCacheLocalPath(url);
		String tmp = path.substring(0, path.lastIndexOf('/'));
		if (!FileUtil.fileExist(tmp))
			FileUtil.makeDirs(tmp);
		return path;
	}
	
	/**
	 * Drops every pending item as well as the running transfer; mItem itself is not reset here.
	 */
	public void cancelAll() {
		if (mDownloader.isDownloading())
			mDownloader.stop();
		mDownloadQueue.clear();
	}
	
	/**
	 * Queues at most one item for kr. The condition reduces to "not ifNotExist, or the cached file
	 * is missing", and the existence check goes through getVoiceFileLocalPath, which also creates
	 * the directory.
	 */
	public void downloadFile(Krecord kr, int downloadType, boolean ifNotExist) {
		
    	if (!mDownloader.isOnline())
    		return;

		if (downloadType == StaticFileDownLoadNotify.VOICE_DOWNLOAD && 
			(!ifNotExist || (ifNotExist && !FileUtil.fileExist(StaticFileDownloader.getVoiceFileLocalPath(kr))))) {
			String url = getVoiceFileUrl(kr);
			if (url.length() > 0 && !isInQueue(url)) {
				mDownloadQueue.add(new Item(url, kr, StaticFileDownLoadNotify.VOICE_DOWNLOAD));
				
                Log.d(getClass().getSimpleName(), String.format("**** VOICE download %s", url));
			}
		}
		if (downloadType == StaticFileDownLoadNotify.WPIC_DOWNLOAD && 
			(!ifNotExist || (ifNotExist && !FileUtil.fileExist(StaticFileDownloader.getWpicFileLocalPath(kr))))) {
			String url = getWpicFileUrl(kr);
			if (url.length() > 0 && !isInQueue(url)) {
				mDownloadQueue.add(new Item(url, kr, StaticFileDownLoadNotify.WPIC_DOWNLOAD));
				
                Log.d(getClass().getSimpleName(), String.format("**** WPIC download %s", url));
			}
		}
		startDownload();
	}
	
	/**
	 * While an item is in flight, only mItem's url is compared; the pending queue is scanned only
	 * when mItem is null.
	 */
	private Boolean isInQueue(String url) {
		Boolean rtv = false;
		if (mItem == null) {
			for (Item item : mDownloadQueue) {
				if (item.url.equals(url)) {
					rtv = true;
					break;
				}
			}
		} else {
			if (mItem.url.equals(url))
				rtv = true;
		}
		return rtv;
	}
	
	/**
	 * Does the same as downloadFile for every record but calls startDownload once at the end. A
	 * null or empty list, or being offline, queues nothing.
	 */
	public void downloadFiles(List<Krecord> kr_list, int downloadType, boolean ifNotExist) {
		
    	if (kr_list == null || kr_list.size() == 0)
    		return;
    	
    	if (!mDownloader.isOnline())
    		return;

		for (Krecord kr : kr_list) {
		
			if (downloadType == StaticFileDownLoadNotify.VOICE_DOWNLOAD && 
				(!ifNotExist || (ifNotExist && !FileUtil.fileExist(StaticFileDownloader.getVoiceFileLocalPath(kr))))) {
				String url = getVoiceFileUrl(kr);
				if (url.length() > 0 && !isInQueue(url)) {
					mDownloadQueue.add(new Item(url, kr, StaticFileDownLoadNotify.VOICE_DOWNLOAD));
					Log.d(getClass().getSimpleName(), String.format("ADD to download %s", url));
				}
			}
			if (downloadType == StaticFileDownLoadNotify.WPIC_DOWNLOAD && 
				(!ifNotExist || (ifNotExist && !FileUtil.fileExist(StaticFileDownloader.getWpicFileLocalPath(kr))))) {
				String url = getWpicFileUrl(kr);
				if (url.length() > 0 && !isInQueue(url)) {
					mDownloadQueue.add(new Item(url, kr, StaticFileDownLoadNotify.WPIC_DOWNLOAD));
					Log.d(getClass().getSimpleName(), String.format("ADD to download %s", url));
				}
			}
		}
		startDownload();
	}
	
	/**
	 * If the downloader is busy, the head stays queued and update starts it later. Otherwise the
	 * head is dequeued. With two load-balance servers, nextInt(2) returns 0 or 1, and that
	 * server's string is prefixed to the relative path.
	 */
	private void startDownload() {
		if (mDownloadQueue.size() == 0) {
			mItem = null;
			return;
		}
		if (mDownloader.isDownloading())
			return;
		
		mItem = mDownloadQueue.get(0);
		String url = mDownloadQueue.get(0).url;
		mDownloadQueue.remove(0);
		
		if (mNeedSupportLoadBalance) {
			Random rand=new Random();
			int i=rand.nextInt(mStaticServers.size());
			url = mStaticServers.get(i) + url;
		} else {
			url = Pref.instance().staticDomain() + url;
		}
		// The local file is derived from the relative mItem.url, not the prefixed url, so it lands
		// in the same cache place whichever server serves it.
		String fileName = getCacheLocalPath(mItem.url);
		int pos = fileName.lastIndexOf('/');
		String path   = fileName.substring(0, pos);
		String filename = fileName.substring(pos+1);
		if (!FileUtil.fileExist(path))
			FileUtil.makeDirs(path);

		mDownloader.downloadFile(url, path, filename);
	}
	
	/**
	 * Uses the answer instead of the question when kbase.pronounced is 2. Each run of spaces,
	 * punctuation, quotes, brackets, braces, asterisks or slashes becomes one underscore, so
	 * "What's up?" becomes "what_s_up_".
	 */
	static private String getVoicePicFileName(Krecord kr, Kbase kbase) {
		String text = kr.question;
		if (kbase != null && kbase.pronounced == 2)
			text = kr.answer;
		String tmp = text.replaceAll("[ \\-,.?!:;'\"!\\`\\(\\)\\[\\]{}\\*\\/]+", "_");
		return tmp.trim().toLowerCase();
	}
	
	/**
	 * If encoding throws, the text is returned unchanged.
	 */
	static private String encodeUrl(String text) {
		String tmp = text;
		try {
			tmp = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmp;
	}
	
	static private String decodeUrl(String text) {
		String tmp = text;
		try {
			tmp = URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmp;
	}
	
	/**
	 * Produces 32 lowercase hex characters, padding each byte to two digits (0x0a gives "0a").
	 * Returns "" if MD5 is unavailable.
	 */
	static private String getMd5(String word) {
		String md5word = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(word.getBytes());
			byte[] byteDigest = md5.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < byteDigest.length; i++) {
				String tmp = Integer.toHexString(0xFF & byteDigest[i]);
				while (tmp.length() < 2)
					tmp = "0" + tmp;
				hexString.append(tmp);
			}
			md5word = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5word;
	}
	
	/**
	 * Returns "" when the record has no kbiid. For a record with media, the name is taken from the
	 * question's audio markup, or from the answer's markup if the question's name is not an .mp3.
	 * For a record without media, only language kbases produce a name. The whole result is
	 * lowercased, percent escapes included.
	 */
	static private String getVoiceFileUrl(Krecord kr) {
		String addr = "";
		int kbiid = KrecordModel.instance().getKbiid(kr);
		if (kbiid == 0)
			return addr;
		boolean hasMedia = KrecordModel.instance().mediaFilesAttached(kr);
		if (hasMedia) {
			if (kr.bkid != null) {
				String name = kr.question.replace("[[audio(", "").replace(")]]", "");
				if (!name.endsWith(".mp3")) {
					name = kr.answer.replace("[[audio(", "").replace(")]]", "");
				}
				addr= String.format("/books/bks/%s/%s", kr.isLink() ? kr.linkBkid:kr.bkid, name);
			}
		} else {
			Kbase kbase = KbaseModel.instance().getKbase(kbiid);
			String name = "";
			if (kbase != null && kbase.isLanguage())
				name = getVoicePicFileName(kr, kbase);
						
			if (name.length() > 0) {
				// The English kbase id, compared with this record's kbase to choose the
				// first-character subdirectory layout.
				int codeKbid = KbaseModel.instance().getKbiidByLangCode("en", 1);
				if (kbase != null && kbase.id == codeKbid) {
					// single 3 layer directory
					addr = String.format("/books/voices/%d/voice/%c/%s.mp3", kbase.id, name.charAt(0), name);
				} else if (kr.qtype == 6) {   //krs 通过krid 生成
					addr = String.format("/books/voices/krs/%s.mp3",kr.isLink() ? kr.linkid: kr.krid);
				}else {
					// multiple 2 layer directory
					String tmp = name;
					tmp = encodeUrl(tmp);
					// The encoded name is cut at 64 characters and the MD5 of the full encoded
					// name is appended. An 80-character name becomes 64 + 1 + 32 = 97 characters.
					if (tmp.length() > 64) {
						tmp = tmp.substring(0, 64) + "_" + getMd5(tmp);
					}
					if (kbase != null) {
						addr = String.format("/books/voices/%d/voice/%s.mp3", kbase.id, tmp);
					}
				}
			}
		}
		
		return addr.toLowerCase();
	}
	
	/**
	 * Only vocabulary kbases produce a name.
	 */
	static private String getWpicFileUrl(Krecord kr) {
		String addr = "";
		int kbiid = KrecordModel.instance().getKbiid(kr);
		if (kbiid == 0)
			return addr;
		Kbase.KBASE_TYPE kbase_type;
		Kbase kbase = KbaseModel.instance().getKbase(kbiid);
		kbase_type = KbaseModel.instance().getKbaseTypeById(kbiid);
		
		String name = "";
		if (kbase_type == Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY)
			name = getVoicePicFileName(kr, kbase);
		if (name.length() > 0) {
			String tmp = name;
			// Unlike the voice path, here the raw name is cut before encoding and the MD5 is taken
			// of the raw name. A 70-character name becomes encode(first 64) + "_" + md5(name).
			if  (tmp.length() > 64) {
				tmp = encodeUrl(tmp.substring(0, 64)) + "_" + getMd5(name);
			} else {
				tmp = encodeUrl(tmp);
			}
			
			addr = String.format("/books/bks/wordpicture/%d/images/%s.jpg", kbiid, tmp);
		}
		
		return addr.toLowerCase();
	}
	
	/**
	 * Decodes the percent escapes so the file on disk uses the original characters of the name.
	 */
	static private String getCacheLocalPath(String url) {
		return Pref.instance().getCommonStaticCachePath(decodeUrl(url));
	}
	
	private void loadBalanceInfo() {
		mNeedSupportLoadBalance = Pref.instance().supportLoadBalance();
		if (mNeedSupportLoadBalance) {
			mStaticServers = Pref.instance().voiceServerList();
		}
	}
}
