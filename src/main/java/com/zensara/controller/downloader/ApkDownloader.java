/*
 * Runs the app update in two stages. checkUpdate fetches a small key=value text through a private
 * Downloader; when that succeeds, checkUpdateText parses it and announces NOTIFY_HAS_UPDATE if its
 * version beats the installed versionCode. startDownload then fetches the APK while holding a
 * partial wake lock. m_downloadType records the active stage, so update() can keep text-stage
 * events internal and turn APK-stage events into ApkDownloadNotify objects. setContext must be
 * called before the check finishes or the download starts, because the version lookup and the wake
 * lock both use the context.
 */
package com.zensara.controller.downloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.fileutil.FileUtil;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * @brief 检测新版本并下载安装包
 * 
 * 此类通过读取特定的更新描述文件(android_update.txt)来识别是否有新版本并下载apk
 *
 */

public class ApkDownloader extends Observable implements Observer
{
	public static final int NOTIFY_HAS_UPDATE = 1;				///< 有新版本
	public static final int NOTIFY_DOWNLOAD_STARTED = 2;		///< 开始下载
	public static final int NOTIFY_DOWNLOAD_FINISHED = 3;		///< 下载完成
	public static final int NOTIFY_DOWNLOAD_FAILED = 4;			///< 下载失败
	public static final int NOTIFY_DOWNLOAD_PROGRESS = 5;		///< 下载进度
	public static final int NOTIFY_DOWNLOAD_NOSPACE = 6;		///< 空间不足
	
	/**
	 * Stage markers stored in m_downloadType. They decide how update() handles each Downloader
	 * event.
	 */
	private static final int DOWNLOAD_TXT = 1;
	private static final int DOWNLOAD_APK = 2;
	private static final int MIN_APK_SPACE = 180;
	
	private Downloader 			m_downloader;
	private int					m_downloadType;		///< 当前下载类型
	/**
	 * Starts at 1 until a parsed version= line replaces it.
	 */
	private int					m_apkVersion;
	private String				m_apkUrl;
	private String				m_apkDesc;
	/**
	 * hasSpace() sets this flag, and apkSaveDir() reads it to choose between the SD directory and
	 * tempDir.
	 */
	private boolean				m_saveSd;

	private PowerManager.WakeLock m_wakeLock;
	
	private Context				m_context;
	
	private static ApkDownloader	g_controller = null;
	
	private ApkDownloader()
	{
		m_downloadType = DOWNLOAD_TXT;
		m_apkVersion = 1;
		m_apkUrl = "";
		m_apkDesc = "";
		m_saveSd = true;
		m_context = null;
		
		m_downloader = new Downloader();
		m_downloader.addObserver(this);
	}
	
	public static ApkDownloader instance()
	{
		if (g_controller == null) {
			g_controller = new ApkDownloader();
		}
		return g_controller;
	}
	
	public void setContext(Context aContext)
	{
		m_context = aContext;
	}
	/// 检测当前是否有新版本
	public void checkUpdate()
	{
		// Marks the text stage, so the success event runs checkUpdateText instead of announcing a
		// finished APK.
		m_downloadType = DOWNLOAD_TXT;
		
		// Example: app key "demo" gives "demo-android_update.txt", which is saved into tempDir at
		// the same path checkUpdateText reads.
		String updateName = Pref.instance().getAppKey() + "-" + "android_update.txt";
		String urlStr = Pref.instance().serverDomain() + "download/" + updateName;
		
		// If the Downloader is busy, the request is dropped and no notification follows.
		m_downloader.downloadFile(urlStr, Pref.instance().tempDir(), updateName);
	}
	
	public int newApkVersion()
	{
		return m_apkVersion;
	}
	
	public String newApkDesc()
	{
		return m_apkDesc;
	}
	
	public String apkFileName()
	{
		return apkSaveDir() + "/" + Pref.instance().getAppKey() + ".apk";
	}
	
	/** 有新的安装包时，开始下载
	 * @return 是否可以开始下载
	 */
	public boolean startDownload()
	{
		boolean ret = false;
		
		// Any earlier APK is deleted first, so its space is freed before the space check.
		removeOldApk();
		
		// When space is short, observers get NOTIFY_DOWNLOAD_NOSPACE and false is returned without
		// touching the Downloader.
		if (!hasSpace())
		{
			ApkDownloadNotify notify = new ApkDownloadNotify(NOTIFY_DOWNLOAD_NOSPACE);
			sendNotify(notify);
     		return ret;
		}
		
		// An empty URL means no update text has supplied one, so nothing starts and false is
		// returned.
		if (m_apkUrl.length() > 0)
		{
            try
            {
                // Any failure here, including a null context, is only logged, and the download
                // proceeds without a wake lock.
                PowerManager pn = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
                m_wakeLock = pn.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "easyrote");
                m_wakeLock.acquire();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
			m_downloadType = DOWNLOAD_APK;
			// Returns false when the Downloader is already busy with another file.
			ret = m_downloader.downloadFile(m_apkUrl, apkSaveDir(), Pref.instance().getAppKey() + ".apk");
		}
		
		return ret;
	}
	
	public void stopDownload()
	{
		// Only the APK stage can be stopped, and m_downloadType is not reset here.
		if (m_downloadType == DOWNLOAD_APK)
		{
            if(m_wakeLock!=null)
            {
                m_wakeLock.release();
                m_wakeLock = null;
            }
            
			m_downloader.stop();
		}
	}
	
	public void checkUpdateText()
	{
		// Each line is tested for version=, url= and desc= in that order, so a line counts only
		// for the first key it contains. Example: "version=5" sets m_apkVersion to 5.
		String updateStr = FileUtil.getContentOfFile(Pref.instance().tempDir() + "/" + Pref.instance().getAppKey() + "-android_update.txt");
		String[] lines = updateStr.split("\n");
		for (int i = 0; i < lines.length; ++i)
		{
			String aLine = lines[i];
			if (aLine.contains("version=")) {
				String verStr = aLine.replace("version=", "").trim();
				if (verStr.length() > 0) {
					try
					{
						// A non-numeric value is logged and the previous version is kept.
						m_apkVersion = Integer.parseInt(verStr);
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (aLine.contains("url=")) {
				m_apkUrl = aLine.replace("url=", "").trim();
			}
			else if (aLine.contains("desc=")) {
				m_apkDesc = aLine.replace("desc=", "").trim();
			}
		}
		
		try
		{
			// 下载完比较版本
			PackageInfo pi = m_context.getPackageManager().getPackageInfo(m_context.getClass().getPackage().getName(), 0);
			int curVersion = pi.versionCode;
			// Example: file version 5 against installed versionCode 4 announces an update. A
			// versionCode of 5 or more deletes any leftover APK instead.
			if (m_apkVersion > curVersion)
			{
				ApkDownloadNotify notify = new ApkDownloadNotify(NOTIFY_HAS_UPDATE);
				sendNotify(notify);
			}
			else
			{
				removeOldApk();
			}
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

	@Override
	public void update(Observable observable, Object data)
	{
		if (observable == m_downloader)
		{
			DownloadNotify downloadNotify = (DownloadNotify)data;
			switch (downloadNotify.m_id)
			{
			// Text-stage progress, start and failure events are swallowed, so observers only ever
			// see the APK stage.
			case Downloader.NOTIFY_DOWNLOAD_PROGRESS:
				if (m_downloadType == DOWNLOAD_APK)
				{
					ApkDownloadNotify notify = new ApkDownloadNotify(NOTIFY_DOWNLOAD_PROGRESS, downloadNotify.m_progress);
					sendNotify(notify);
				}
				break;
				
			case Downloader.NOTIFY_DOWNLOAD_SUCCEED:
				if (m_downloadType == DOWNLOAD_TXT)
				{
					checkUpdateText();
				}
				else if (m_downloadType == DOWNLOAD_APK)
				{
					// Observers hear about the finished APK before the wake lock is released. The
					// field is cleared even if the release throws.
					ApkDownloadNotify notify = new ApkDownloadNotify(NOTIFY_DOWNLOAD_FINISHED);
					sendNotify(notify);
                    if(m_wakeLock!=null)
                    {
                    	try
						{
                    		m_wakeLock.release();
                    	}
                    	catch(Exception e)
                    	{
                    		e.printStackTrace();
                    	}
                        m_wakeLock = null;
                    }
				}
				break;
				
			case Downloader.NOTIFY_DOWNLOAD_FAILED:
				if (m_downloadType == DOWNLOAD_APK)
				{
					ApkDownloadNotify notify = new ApkDownloadNotify(NOTIFY_DOWNLOAD_FAILED);
					sendNotify(notify);
                    if(m_wakeLock!=null)
                    {
                    	try
						{
                    		m_wakeLock.release();
                    	}
                    	catch(Exception e)
                    	{
                    		e.printStackTrace();
                    	}
                        m_wakeLock = null;
                    }
				}
				break;
				
			case Downloader.NOTIFY_DOWNLOAD_STARTED:
				if (m_downloadType == DOWNLOAD_APK)
				{
					ApkDownloadNotify notify = new ApkDownloadNotify(NOTIFY_DOWNLOAD_STARTED);
					sendNotify(notify);
				}
				break;
				
			default:
				break;
			}
		}
		
		
	}
	
	private void sendNotify(ApkDownloadNotify aNotify)
	{
		// setChanged is required first, or Observable.notifyObservers delivers nothing.
		setChanged();
		notifyObservers(aNotify);
	}
	
	private String apkSaveDir()
	{
		return m_saveSd ? Pref.instance().appSdCardDir() : Pref.instance().tempDir();
	}
	
	/**
	 * When an SD card is present, only its free space counts, and a pass selects the SD directory.
	 * Without a card, internal space decides and a pass selects tempDir. A failed check leaves
	 * m_saveSd unchanged.
	 */
	boolean hasSpace()
	{
		boolean ret = true;
		
		boolean hasSd = DeviceInfo.hasSdCard();
		
		long sdSpace = DeviceInfo.availableSdSpace();
		long size = DeviceInfo.availableSpace();
		if (hasSd)
		{
			if (sdSpace < (long)MIN_APK_SPACE)
			{
				ret = false;
			}
			else
			{
				m_saveSd = true;
			}
		}
		else
		{
			if (size < (long)MIN_APK_SPACE)
			{
				ret = false;
			}
			else
			{
				m_saveSd = false;
			}
		}

		return ret;
	}
	
	/**
	 * Deletes the SD copy if it exists, otherwise the temp copy, so one call removes at most one
	 * file.
	 */
	void removeOldApk()
	{
		File tmp = new File(Pref.instance().appSdCardDir() + "/" + Pref.instance().getAppKey() + ".apk");
		if (tmp.exists())
		{
			tmp.delete();
		}
		else
		{
			File tmp1 = new File(Pref.instance().tempDir() + "/" + Pref.instance().getAppKey() + ".apk");
			if (tmp1.exists())
			{
				tmp1.delete();
			}
		}
	}
}
