/*
 * Keeps the loaded list of packs in memory and tracks two download states for each one: the pack's
 * own content sync (syncFlag, progress) and its voice pack (voicePackSyncFlag, voicePackProgress).
 * initPackModel must run before the lookups, because they all read mPacks. It loads the packs from
 * the database and derives each voice state from the installed-pack prefs. It then re-applies the
 * need-update marks that release saved to a temp file, sorts by name, and registers for events
 * from the sync service and the voice downloader. Those events arrive through onSyncNotify and
 * update, rewrite the matching Pack, and notify observers with its pack id, or with 0 for
 * list-wide changes. The filter methods count packs, or index them, through id lists that are
 * rebuilt on each call.
 */
package com.zensara.model.books;

import android.text.TextUtils;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.dataSync.SyncStatus;
import com.zensara.controller.dataSync.SyncType;
import com.zensara.controller.downloader.VoicePackDownloadNotify;
import com.zensara.controller.downloader.VoicePackDownloader;
import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.books.Pack;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Singleton; observers receive an Integer pack id as the notify argument.
 */
public class PackModel extends Observable implements DataSyncServiceController.DataSyncServiceListener, Observer {
    public static int NOTIFY_DATA_CHANGED = 1;
	
	/**
	 * The order of these values matters: existPack tests syncFlag >= DOWNLOADED, needDownload
	 * tests <= NEED_DOWNLOAD (that is, need-download or failed), and startDownload accepts
	 * anything <= NEED_UPDATE.
	 */
	public static int SYNC_PACK_NEED_UPDATE = -1; // 已下载pack，但是pack更新
	public static int SYNC_PACK_NEED_DOWNLOAD = -2; // 未下载
	public static int SYNC_PACK_DOWNLOAD_FAILED = -3; // 下载失败
	public static int SYNC_PACK_DOWNLOADING = 0; // 正在同步
	public static int SYNC_PACK_DOWNLOADED = 1; // 下载完毕
	
	/**
	 * startDownloadVoice accepts any value <= NEED_DOWNLOAD, so both not-downloaded and failed
	 * packs can be started again.
	 */
	public static int SYNC_VOICE_NEED_DOWNLOAD = -1; // 未下载
	public static int SYNC_VOICE_DOWNLOAD_FAILED = -2; // 下载失败
	public static int SYNC_VOICE_DOWNLOADING = 0; // 正在同步
	public static int SYNC_VOICE_DEPEND_DOWNLOADING = 1; // 正在同步基础资源包
	public static int SYNC_VOICE_WAITTING = 2; // 等待下载
	public static int SYNC_VOICE_UNZIPING = 3; // 解压缩
	public static int SYNC_VOICE_DEPEND_UNZIPING = 4; // 基础资源包解压缩
	public static int SYNC_VOICE_DOWNLOADED = 5; // 下载完毕
	
	/**
	 * Filter codes read by getCountByFilter and getPackBySyncFlag; any other value is treated like
	 * ALL for counts.
	 */
	public static final int PACK_FILTER_ALL = 0;
	public static final int PACK_FILTER_IN_CLOUD = 1;  // 未下载
	public static final int PACK_FILTER_INSTALLED = 2; // 已下载
	public static final int PACK_FILTER_DICT = 3; // 字典

	private List<Pack> mPacks;
	private static PackModel g_model = null;
	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized PackModel instance() {
		if (g_model == null) {
			g_model = new PackModel();
		}
		
		return g_model;
	}
	
    // 初始化PackModel
	public void initPackModel() {
		// Saves the need-update marks of any earlier list and clears it before reloading, so
		// loadUpdateFlagFromFile below reads them back.
		release();
	    mPacks = Database.instance().Packs().packs(0);
	    for (int i = 0; i < mPacks.size(); ++i) {
	    	Pack p = mPacks.get(i);
	    	// A pack's own voice pack is looked up under its own pkid and its base voice pack
	    	// under voicePkid; if either is missing the state is NEED_DOWNLOAD, otherwise
	    	// DOWNLOADED, so any earlier in-progress state is dropped.
	    	if (p.hasVoicePack && !Pref.instance().voicePackInstalled(p.pkid)) {
	    		p.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
	    	} else if (p.voicePkid > 0 && !Pref.instance().voicePackInstalled(p.voicePkid)) {
	    		p.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
	    	} else {
	    		p.voicePackSyncFlag = SYNC_VOICE_DOWNLOADED;
	    	}
	    	mPacks.set(i, p);
	    }
	    
	    // Must come after mPacks is assigned, since setPackNeedUpdate searches it; only packs
	    // already at DOWNLOADED or higher take the mark.
	    loadUpdateFlagFromFile(); // 加载更新标记
	    
		sortPacks();
		addListenService();
	}

	public void release() {
		if (mPacks != null) {
			// Collects the ids of packs flagged needUpdate before the clear below discards them.
			List<Integer> needUpdatePkids = new ArrayList<Integer>(); 
			for (int i = 0; i < mPacks.size(); ++i) {
				Pack p = mPacks.get(i);
				if (p.needUpdate) {
					needUpdatePkids.add(p.pkid);
				}
			}
			
			saveUpdateFlagToFile(needUpdatePkids); // 保存更新标记
			// clear all packs.
			mPacks.clear();
		}
	}
	
	public boolean isPackExist(int packid) {
		return Database.instance().Packs().isPackExist(packid);
	}
	
	/**
	 * Counts as installed only when both the .dat and .rdb files for the base voice kbiid are
	 * present in the cache path.
	 */
	public boolean baseVoicePackInstalled() {
		boolean installed = false;
		int kbiid = KbaseModel.instance().getBaseVoiceKbiid();
		String voicepack = Pref.instance().getCommonStaticCachePath(String.format("books/voices/pack_kbase_%d_voices.dat", kbiid));
		File f = new File(voicepack);
		if (f.exists()) {
			voicepack = Pref.instance().getCommonStaticCachePath(String.format("books/voices/pack_kbase_%d_voices.rdb", kbiid));
			f = new File(voicepack);
			if (f.exists()) {
				installed = true;
			}
		}
		
		return installed;
	}
	
	/**
	 * Returns an empty string, not null, for an id that is not in the list.
	 */
	public String packNameById(int pkid) {
		Pack p = getPackById(pkid);
		if (p != null) {
			return p.name;
		}
		return "";
	}
	
	/**
	 * Linear scan over the loaded list; returns null when no pack has that id.
	 */
	public Pack getPackById(int pkid) {
		for (int i = 0; i < mPacks.size(); ++i) {
			Pack p = mPacks.get(i);
			if (p.pkid == pkid) {
				return p;
			}
		}
		
		return null;
	}


	/**
	 * Tries the book's primary pkid first, then each id in b.pkids in order, returning the first
	 * pack found; a null book or no match gives null.
	 */
	public Pack packByBook(Book b) {
		if (b != null) {
			// try get pkid
			int pkid = b.pkid;
			for (int i = 0; i < mPacks.size(); ++i) {
				Pack p = mPacks.get(i);
				if (p.pkid == pkid) {
					return p;
				}
			}
			
			// fall back to the book's other pack ids
			if (b.pkids != null) {
				for (int i = 0; i < b.pkids.size(); ++i) {
					int packId = b.pkids.get(i);
					Pack p = getPackById(packId);
					if (p != null) {
					    return p;
					}
				}
			}
		}
		
		return null;
	}
	
	// exists: downloaded, or installed but needing an update.
	public boolean existPack(Pack p) {
		return ( (p.syncFlag >= SYNC_PACK_DOWNLOADED) || p.needUpdate );
	}
	
	/**
	 * Reads syncFlag, not the needUpdate field: while an update downloads, syncFlag is DOWNLOADING
	 * but needUpdate stays true until DOWNLOADED clears it.
	 */
	public boolean needUpdate(Pack p) {
		return (p.syncFlag == SYNC_PACK_NEED_UPDATE);
	}
	
	public boolean needDownload(Pack p) {
		return (p.syncFlag <= SYNC_PACK_NEED_DOWNLOAD);
	}
	
	public boolean isPackDownloading(Pack p) {
		return (p.syncFlag == SYNC_PACK_DOWNLOADING);
	}

	public boolean needDownloadVoice(Pack p) {
		return (p.voicePackSyncFlag != SYNC_VOICE_DOWNLOADED);
	}
	
	/**
	 * Builds HTML-style text: the description, a blank-line break when it is non-empty, a count
	 * line formatted with books0_count and books_count, then one line per book name. A JSON parse
	 * or read error is printed, and the text built so far is returned.
	 */
	public String descOfPack(Pack p) {
		String desc = p.desc;
		if (!TextUtils.isEmpty(p.desc)) {
		}
		desc += "";
		
		String format = "%s";
		desc = String.format(format,desc);

		String packFmt = Pref.instance().getPackBookListStr();
		String s = String.format(packFmt, p.books0_count, p.books_count);
		if (desc.length() > 0) {
			desc += "<br><br>\n";
		}
		desc = desc + s + "：<br>\n";
		JsonFactory jsonfmt = new MappingJsonFactory();
		try {
			// p.books is read as a JSON array of objects, each with a "name" field.
			JsonParser jp = jsonfmt.createJsonParser(p.books);
			JsonToken current = jp.nextToken();
			if (current == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					// readValueAs consumes the whole object, so the loop's next nextToken lands on
					// the next element or on END_ARRAY.
					ObjectNode node = jp.readValueAs(ObjectNode.class);
					if (node != null) {
					    desc += node.get("name").getTextValue() + "<br>\n";
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return desc;
	}

	public int packCount() {
		return mPacks.size();
	}
	
	public int installedCount() {
		int installed = 0;
		for (int i = 0; i < mPacks.size(); ++i) {
			Pack p = mPacks.get(i);
			if (existPack(p)) {
				installed ++;
			}
		}
		
		return installed;
	}
	
	public int unInstalledCount() {
		// Every pack for which existPack is false, including failed and never-downloaded ones.
		return packCount() - installedCount();
	}
	
	public int getDictCount() {
		int dictCount = 0;
		
		// The loop breaks at the first match, so the result is 0 or 1.
		int dictPackId = BookModel.instance().getDictPkid();
		for (int i = 0; i < mPacks.size(); ++i) {
			Pack p = mPacks.get(i);
			if (p.pkid == dictPackId) {
				dictCount++;
				break;
			}
		}
		
		return dictCount;
	}
	
	public int getCountByFilter(int filter) {
		if (filter == PACK_FILTER_INSTALLED) return installedCount();
		else if (filter == PACK_FILTER_IN_CLOUD) return unInstalledCount();
		else if (filter == PACK_FILTER_DICT) return getDictCount();
		else return packCount();
	}
	
	public Pack getPack(int index) {
		return mPacks.get(index);
	}
	
	/**
	 * The index refers to the filtered id list, rebuilt here on each call, so it must be below
	 * getCountByFilter for the same filter or List.get throws. An unknown filter returns null. For
	 * DICT, the second entry is the voice pack id, resolved through getPackById like the first.
	 */
	public Pack getPackBySyncFlag(int index, int filter) {
		Pack origpack = null;
		int pkid = 0;
		if (filter == PACK_FILTER_ALL) {
			origpack = mPacks.get(index);
		} else if (filter == PACK_FILTER_INSTALLED) {
			pkid = getInstalledPkids().get(index);
			origpack = getPackById(pkid);
		} else if (filter == PACK_FILTER_IN_CLOUD) {
			pkid = getInCloudPkids().get(index);
			origpack = getPackById(pkid);
		} else if (filter == PACK_FILTER_DICT) {
			pkid = getDictPkids().get(index);
			origpack = getPackById(pkid);
		}

		return origpack;
	}
	
	public List<Integer> getInstalledPkids() {
		List<Integer> installedPkids = new ArrayList<Integer>();
		for (int i = 0; i < mPacks.size(); ++i) {
			Pack p = mPacks.get(i);
			if (existPack(p)) {
				installedPkids.add(p.pkid);
			}
		}
		
		return installedPkids;
	}

	public List<Integer> getInCloudPkids() {
		List<Integer> inCloudPkids = new ArrayList<Integer>();
		for (int i = 0; i < mPacks.size(); ++i) {
			Pack p = mPacks.get(i);
			if (!existPack(p)) {
				inCloudPkids.add(p.pkid);
			}
		}
		
		return inCloudPkids;
	}
	
	/**
	 * Adds the dictionary pack's id, followed by its voicePkid when hasVoicePack is set.
	 */
	public List<Integer> getDictPkids() {
		List<Integer> inDictPkids = new ArrayList<Integer>();
		
		int dictPackId = BookModel.instance().getDictPkid();
		for (int i = 0; i < mPacks.size(); ++i) {
			Pack p = mPacks.get(i);
			if (p.pkid == dictPackId) {
				inDictPkids.add(p.pkid);
				if (p.hasVoicePack) {
					inDictPkids.add(p.voicePkid);
				}
			}
		}
		
		return inDictPkids;
	}
	
	// 开始下载
	public boolean startDownload(int pkid) {
		boolean waitting = false;
		DataSyncServiceController con = DataSyncServiceController.instance();
		if (con.syncController != null) {
			Pack p = PackModel.instance().getPackById(pkid);
			if (p != null && p.syncFlag <= SYNC_PACK_NEED_UPDATE) {
				if (p.needUpdate) {
					p.syncFlag = SYNC_PACK_NEED_UPDATE;
				} else {
					p.syncFlag = SYNC_PACK_NEED_DOWNLOAD;
				}
				waitting = con.syncController.syncPack(pkid);
			}
		}
		if (!waitting) {
			// setPackDownloadProgress changes the flag to FAILED only from DOWNLOADING, but it
			// still zeroes progress and notifies.
			setPackDownloadProgress(pkid, SYNC_PACK_DOWNLOAD_FAILED, 0);
		}
		return waitting;
	}
	
	// 取消下载
	public void cancelDownload(int pkid) {
		DataSyncServiceController con = DataSyncServiceController.instance();
		if (con.syncController != null) {
			Pack p = PackModel.instance().getPackById(pkid);
			// Only a running download below 100% is cancelled, and the pack's state is restored
			// before the controller is told to cancel.
			if (p != null && p.syncFlag == SYNC_PACK_DOWNLOADING 
					&& p.progress < 100) {
				if (p.needUpdate) {
					p.syncFlag = SYNC_PACK_NEED_UPDATE;
				} else {
					p.syncFlag = SYNC_PACK_NEED_DOWNLOAD;
				}
				con.syncController.cancelSyncPack(pkid);
			}
		}
	}
	
	/**
	 * Two stages: the base voice pack (voicePkid) is started first, then the pack's own voice pack
	 * under pkid. Example: with base 7 and the own pack both missing, the flag becomes
	 * DEPEND_DOWNLOADING, 7 is started, and the own pack is started only if 7 was accepted. The
	 * result comes from the last start call; when nothing is missing, it is true and no download
	 * starts.
	 */
	public boolean startDownloadVoice(int pkid) {
		boolean waitting = false;
		Pack p = getPackById(pkid);
		if (p.voicePackSyncFlag <= SYNC_VOICE_NEED_DOWNLOAD) {
			if (p.voicePkid > 0 && !Pref.instance().voicePackInstalled(p.voicePkid)) {
				p.voicePackSyncFlag = SYNC_VOICE_DEPEND_DOWNLOADING;
				waitting = VoicePackDownloader.instance().startDownload(p.voicePkid);
				if (!waitting) {
					p.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
				}
			} else {
				p.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
				waitting = true;
			}
			if (waitting && p.hasVoicePack && !Pref.instance().voicePackInstalled(p.pkid)) {
				waitting = VoicePackDownloader.instance().startDownload(pkid);
			}
		}
		
		return waitting;
	}
	
	/**
	 * Stops the own download, and the base one if it is not installed yet; the flag is left for
	 * the NOTIFY_DOWNLOAD_CANCEL case in onVoiceDownloadUpdate to change.
	 */
	public void stopDownloadVoice(int pkid) {
		Pack p = getPackById(pkid);
		if (p.voicePackSyncFlag != SYNC_VOICE_NEED_DOWNLOAD) {
			VoicePackDownloader.instance().stopDownload(pkid);
		    if (p.voicePkid > 0 && !Pref.instance().voicePackInstalled(p.voicePkid)) {
		    	VoicePackDownloader.instance().stopDownload(p.voicePkid);
		    }
		}
	}
	
	/**
	 * Rechecks only packs at NEED_DOWNLOAD, moving those whose voice packs are now all installed
	 * to DOWNLOADED; every other state is kept.
	 */
	public void resetAfterBaseVoiceDownloaded() {
		for (int i = 0; i < mPacks.size(); ++i) {
	    	Pack p = mPacks.get(i);
	    	if (p.voicePackSyncFlag == SYNC_VOICE_NEED_DOWNLOAD) {
		    	if (p.hasVoicePack && !Pref.instance().voicePackInstalled(p.pkid)) {
		    		p.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
		    	} else if (p.voicePkid > 0 && !Pref.instance().voicePackInstalled(p.voicePkid)) {
		    		p.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
		    	} else {
		    		p.voicePackSyncFlag = SYNC_VOICE_DOWNLOADED;
		    	}
	    	}
	    	mPacks.set(i, p);
	    }
	}

	/*
	 * need update pack flag
	 */
	private void saveUpdateFlagToFile(List<Integer> pkids) {
        // An empty list empties the file, so marks from an earlier save are not read again on the
        // next load.
        String f = Pref.instance().tempDir() + "/pack_need_update.txt";
        // Ids are joined by commas, so [3, 12] is written as "3,12", the form
        // loadUpdateFlagFromFile splits.
        if (pkids.size() != 0) {
	        StringBuilder data = new StringBuilder();
	        for (int i = 0; i < pkids.size(); ++i) {
	        	if (i > 0) {
	        		data.append(",");
	        	}
	        	data.append(pkids.get(i));
	        }
	        FileUtil.saveContentToFile(f, data.toString());
        } else {
	        FileUtil.saveContentToFile(f, "");
        }
	}
	
	private void loadUpdateFlagFromFile() {
        String f = Pref.instance().tempDir() + "/pack_need_update.txt";
        String data = FileUtil.getContentOfFile(f);
        // The file is expected to hold only comma-separated integers, as written by
        // saveUpdateFlagToFile.
        if (data.length() > 0) {
        	String[] ids = data.split(",");
            for (int i = 0; i < ids.length; ++i) {
        		int packId = Integer.parseInt(ids[i]);
        		// Ids that are not in the list, or whose pack is not downloaded, are ignored by
        		// setPackNeedUpdate.
        		setPackNeedUpdate(packId);
            }
        }
	}
	
	/**
	 * Private so that instances come only from instance().
	 */
	private PackModel() {
	}
	
	// 按名称排序
	private void sortPacks() {
		// Compares names with the collation rules for the Chinese locale rather than by raw char
		// values.
		final Collator cmp = Collator.getInstance(Locale.CHINA);
		Collections.sort(mPacks, new Comparator<Pack>(){

			@Override
			public int compare(Pack lhs, Pack rhs) {
				String lh = lhs.name;
				String rh = rhs.name;
				return cmp.compare(lh,  rh);
			}
			
		});
	}

	protected void sendNotify(int pkid) {
		// Without setChanged, Observable would skip the notifyObservers call.
		setChanged();
        notifyObservers(Integer.valueOf(pkid));
    }

	// 添加监听
	private void addListenService() {
		DataSyncServiceController con = DataSyncServiceController.instance();
		con.addListener(this);
		VoicePackDownloader.instance().addObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only voice downloader events are handled. A pack matches as dependent when its voicePkid
		// equals the event id and its voice download is in progress, and otherwise as owner when
		// its pkid equals the id. One event can therefore update several packs that share a base
		// voice pack.
		if (observable == VoicePackDownloader.instance()) {
			VoicePackDownloadNotify voiceNotifyObject = (VoicePackDownloadNotify)data;
			int pkid = voiceNotifyObject.m_pkid;
			for (int i = 0; i < mPacks.size(); ++i) {
				Pack p = mPacks.get(i);
				boolean dependVoicePack = false;
				if (p.voicePkid == pkid && p.voicePackSyncFlag != SYNC_VOICE_NEED_DOWNLOAD && p.voicePackSyncFlag != SYNC_VOICE_DOWNLOADED) {
					dependVoicePack = true;
				} else if (p.pkid == pkid) {
					pkid = p.pkid;
					dependVoicePack = false;
				} else {
					continue;
				}
				onVoiceDownloadUpdate(p, dependVoicePack, voiceNotifyObject);				
			}
		}
	}
	
	/**
	 * Maps a downloader event to a voice state and progress, then writes them onto this pack under
	 * p.pkid, not under the event id. setVoicePackDownloadProgress notifies once, and sendNotify
	 * at the end notifies again. An unknown type changes nothing but still notifies.
	 */
	private void onVoiceDownloadUpdate(Pack p, boolean dependVoicePack, VoicePackDownloadNotify voiceNotifyObject) {
		int pkid = p.pkid;
		int voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
		int progress = voiceNotifyObject.m_progress;
		switch (voiceNotifyObject.m_notifyType) {
		case VoicePackDownloader.NOTIFY_DOWNLOAD_WAITTING:
			voicePackSyncFlag = SYNC_VOICE_WAITTING;
			progress = 0;
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		case VoicePackDownloader.NOTIFY_DOWNLOAD_STARTED:
			voicePackSyncFlag = dependVoicePack ? SYNC_VOICE_DEPEND_DOWNLOADING : SYNC_VOICE_DOWNLOADING;
			progress = 0;
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		case VoicePackDownloader.NOTIFY_DOWNLOAD_FINISHED:
			// A finished download stays in a downloading state at 100; the pack reaches DOWNLOADED
			// only on NOTIFY_UNZIP_FINISHED.
			voicePackSyncFlag = dependVoicePack ? SYNC_VOICE_DEPEND_DOWNLOADING : SYNC_VOICE_DOWNLOADING;
			progress = 100;
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		case VoicePackDownloader.NOTIFY_DOWNLOAD_FAILED:
			// When the base download fails while the pack's own voice pack is still missing, the
			// pack is put in DOWNLOADING at 0 rather than FAILED, leaving the own pack's later
			// events to set its final state.
			if (dependVoicePack) {
				if (p.hasVoicePack && !Pref.instance().voicePackInstalled(p.pkid)) {
					voicePackSyncFlag = SYNC_VOICE_DOWNLOADING;
					progress = 0;
				} else {
					voicePackSyncFlag = SYNC_VOICE_DOWNLOAD_FAILED;
					progress = 0;
				}
			} else {
				voicePackSyncFlag = SYNC_VOICE_DOWNLOAD_FAILED;
				progress = 0;
			}
			
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		case VoicePackDownloader.NOTIFY_DOWNLOAD_CANCEL:
			voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
			progress = 0;
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		case VoicePackDownloader.NOTIFY_DOWNLOAD_PROGRESS: // depend pack maps to 0-90, own pack to 90-100
			voicePackSyncFlag = dependVoicePack ? SYNC_VOICE_DEPEND_DOWNLOADING : SYNC_VOICE_DOWNLOADING;
			// Worked numbers: a dependent progress of 50 gives 45 and 100 gives 90; an own
			// progress of 0 gives 90, 50 gives 95, and 100 gives 100.
			progress = dependVoicePack ? progress * 9 / 10 : progress / 10 + 90;
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		
		case VoicePackDownloader.NOTIFY_UNZIP_STARTED:
			voicePackSyncFlag = dependVoicePack ? SYNC_VOICE_DEPEND_UNZIPING : SYNC_VOICE_UNZIPING;
			progress = 0;
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		case VoicePackDownloader.NOTIFY_UNZIP_FINISHED:
			progress = 0;
			// When the depend pack finishes unzipping, the pack counts as DOWNLOADED if it has no
			// own voice pack or that pack is already installed; otherwise it stays in the depend
			// state at 90 while its own download, which fills 90-100, is still due.
			if (dependVoicePack) {
				if (!p.hasVoicePack || Pref.instance().voicePackInstalled(p.pkid)) {
					voicePackSyncFlag = SYNC_VOICE_DOWNLOADED;
				} else {
				    voicePackSyncFlag = SYNC_VOICE_DEPEND_UNZIPING;
				    progress = 90;
				}
			} else {
				voicePackSyncFlag = SYNC_VOICE_DOWNLOADED;
			}
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		case VoicePackDownloader.NOTIFY_UNZIP_FAILED:
			progress = 0;
			// Same split as a download failure: the pack is marked failed when it has no own
			// voice pack or that pack is already installed.
			if (dependVoicePack) {
				if (!p.hasVoicePack || Pref.instance().voicePackInstalled(p.pkid)) {
					voicePackSyncFlag = SYNC_VOICE_DOWNLOAD_FAILED;
				} else {
					voicePackSyncFlag = SYNC_VOICE_DOWNLOADING;
				}
			} else {
				voicePackSyncFlag = SYNC_VOICE_DOWNLOAD_FAILED;
			}
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		case VoicePackDownloader.NOTIFY_UNZIP_PROGRESS:
			// Unzip progress is passed through unscaled, unlike download progress.
			voicePackSyncFlag = dependVoicePack ? SYNC_VOICE_DEPEND_UNZIPING : SYNC_VOICE_UNZIPING;
			setVoicePackDownloadProgress(pkid, voicePackSyncFlag, progress);
			break;
		}
		
		sendNotify(pkid);
	}
	
	
	/**
	 * Marks only packs already at DOWNLOADED or higher, and stops at the first pack with that id;
	 * packs not yet downloaded keep their state.
	 */
	private void setPackNeedUpdate(int pkid) {
		for (int i = 0; i < mPacks.size(); ++i) {
			Pack p = mPacks.get(i);
			if (p.pkid == pkid) {
				if (p.syncFlag >= SYNC_PACK_DOWNLOADED) {
					p.syncFlag = SYNC_PACK_NEED_UPDATE;
					p.needUpdate = true;
				    mPacks.set(i, p);
				}
				break;
			}
		}
	}
	
	/** 
	 * 处理packs更新信息
	 */
	private void onPacksUpdate(SyncNotify syncNotify) {
		// The changed ids arrive as strings and are parsed as integers; a single list-wide notify
		// with 0 follows all the marks.
		if (syncNotify.mChangedIds != null && syncNotify.mChangedIds.size() > 0) {
			for (int i = 0; i < syncNotify.mChangedIds.size(); ++i) {
				int pkid = Integer.parseInt(syncNotify.mChangedIds.get(i));
				setPackNeedUpdate(pkid);
			}
			
			sendNotify(0);
		}
	}
	
	@Override
	public void onSyncServiceConnected() {
	}

	@Override
	public void onSyncNotify(SyncNotify syncNotify) {
		// A finished SYNC_PACKMD5S run carries changed pack ids; SYNC_PACK events carry one pack
		// id in m_id, where an empty id becomes 0 and the events below skip it.
		if (syncNotify.m_type == SyncType.SYNC_PACKMD5S) {
			if (syncNotify.m_status == SyncStatus.SYNC_FINISHED) {
				onPacksUpdate(syncNotify);
			}
		} else if (syncNotify.m_type == SyncType.SYNC_PACK) {
			int pkid;
			if (syncNotify.m_id.length() == 0) { pkid = 0; } else { pkid = Integer.parseInt(syncNotify.m_id); }
			if (syncNotify.m_status == SyncStatus.SYNC_STARTED) {
			}  else if (syncNotify.m_status == SyncStatus.SYNC_WAITING) {
				if (pkid > 0) {
				    // A queued pack is shown as DOWNLOADING with progress -1, which tells it apart
				    // from a running download at 0 or more.
				    setPackDownloadProgress(pkid, SYNC_PACK_DOWNLOADING, -1);
				}
			} else if (syncNotify.m_status == SyncStatus.SYNC_RUNING) {
				if (pkid > 0) {
				     setPackDownloadProgress(pkid, SYNC_PACK_DOWNLOADING, syncNotify.m_progress);
				}
			} else if (syncNotify.m_status == SyncStatus.SYNC_FINISHED) {
				if (pkid > 0) {
					// add package to exist packs.
					Database.instance().Packs().addExitPackIds(pkid);
					setPackDownloadProgress(pkid, SYNC_PACK_DOWNLOADED, 0);
				}
			} else if (syncNotify.m_status == SyncStatus.SYNC_FAILED) {
				if (pkid > 0) {
					setPackDownloadProgress(pkid, SYNC_PACK_DOWNLOAD_FAILED, 0);
				}
			}
			
			// After a finish, the per-pack notify sent by setPackDownloadProgress is followed by a
			// re-sort and a list-wide notify with 0.
			if (pkid > 0 && syncNotify.m_status == SyncStatus.SYNC_FINISHED) {
				sortPacks(); // sort
				sendNotify(0); // send notification
			}
		}
	}

	/**
	 * DOWNLOADED also clears needUpdate. Progress is written and a notify is sent even when a
	 * FAILED flag is not applied, and an id that is not in the list does nothing.
	 */
	private void setPackDownloadProgress(int pkid, int flag, int progress) {
		for (int i = 0; i < mPacks.size(); ++i) {
			Pack p = mPacks.get(i);
			if (p.pkid == pkid) {
				if (SYNC_PACK_DOWNLOADED == flag) {
					p.needUpdate = false;
				}
				
				if (SYNC_PACK_DOWNLOAD_FAILED == flag) {
					// only a pack that is downloading can be marked as failed
				    if (p.syncFlag == SYNC_PACK_DOWNLOADING) {
				        p.syncFlag = flag;
				    }
				} else {
				    p.syncFlag = flag;
				}
				
				p.progress = progress;
				mPacks.set(i, p);
				
				sendNotify(pkid);
				break;
			}
		}
	}
    
	/**
	 * Writes the flag and progress with no state check, then notifies observers with this pack id.
	 */
	private void setVoicePackDownloadProgress(int pkid, int flag, int progress) {
		for (int i = 0; i < mPacks.size(); ++i) {
			Pack p = mPacks.get(i);
			if (p.pkid == pkid) {
				p.voicePackSyncFlag = flag;
				p.voicePackProgress = progress;
				mPacks.set(i, p);
				
				sendNotify(pkid);
				break;
			}
		}
	}
}
