/*
 * Wraps HttpTask to fetch one file at a time and republishes its callbacks as DownloadNotify
 * events. downloadFile creates a fresh HttpTask, records the request in mDownloadFileInfo and sets
 * mAction. onTaskFinished clears mAction and drops the task before notifying, so observers may
 * start the next download from inside their callback.
 */
package com.zensara.controller.downloader;

import android.util.Log;

import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.HttpTaskListener;

import java.util.Observable;

/**
 * @brief 下载器
 * 
 * 普通下载，支持自动检测http重定向
 * 
 * 检测新版本需要下载特定的txt文件来识别，这个txt的内容建议如下
 * 
 * <p><br>
version=5<br>
url=http://downloads.example/android_update/app/app-5.apk<br>
desc=1.fix bugs<br>
 * </p>
 * 
 */

public class Downloader extends Observable implements HttpTaskListener
{
	public static final int NOTIFY_DOWNLOAD_STARTED = 0;		///< 开始下载
	public static final int NOTIFY_DOWNLOAD_PROGRESS = 1;		///< 下载进度
	public static final int NOTIFY_DOWNLOAD_SUCCEED = 2;		///< 下载成功
	public static final int NOTIFY_DOWNLOAD_FAILED = 3;		///< 下载失败
	
	public static final int ACT_NONE = 0;
	public static final int ACT_DOWNLOAD_FILE = 1;

	private HttpTask 				mTask;
	/**
	 * ACT_NONE means idle. Any other value makes downloadFile refuse new requests.
	 */
	private int 					mAction = ACT_NONE;
	private int 					mProgress = 0;
	private DownloadFileInfo 	mDownloadFileInfo = new DownloadFileInfo();
	
	/**
	 * 初始化
	 */
	private void initHttpTask()
	{
		mTask = new HttpTask(Pref.instance().tempDir(), this);
		// Example: app key "demo", version "2.1" and device text "X" give the user agent
		// "er.demo/2.1(X)".
		mTask.setUserAgent(String.format("er.%s/%s(%s)", Pref.instance().getAppKey(),
				Pref.instance().appVersion(), DeviceInfo.deviceDesc()));
	}
	
	/**
	 * 手动释放
	 */
	private void releaseHttpTask()
	{
		mTask.releaseTaskListener();
		mTask = null;
	}

	
	public boolean isOnline()
	{
		return Pref.isOnline();
	}
	
	/**
	 * 下载
	 * @param aUrl 下载地址
	 * @param aSavePath 保存文件夹
	 * @param aFileName 文件名
	 * @return false表示当前忙
	 */
	public boolean downloadFile(String aUrl, String aSavePath, String aFileName)
	{
		Log.d(getClass().getSimpleName(), String.format("download %s...", aUrl));
		
		boolean ret = false;
		
		// A busy downloader neither queues nor replaces the request, and the caller gets false.
		if (mAction == ACT_NONE) {
			initHttpTask();

			mDownloadFileInfo.url = aUrl;
			mDownloadFileInfo.savePath = aSavePath;
			mDownloadFileInfo.fileName = aFileName;
			startDownload();
			
			ret = true;
		}
		
		return ret;
	}
	
	public void stop()
	{
		// Marks the downloader idle at once, whether or not a task existed.
		if (mTask != null)
			mTask.cancel();
		mAction = ACT_NONE;
	}
	
	public boolean isDownloading()
	{
		return mAction != ACT_NONE;
	}

	public DownloadFileInfo info()
	{
		return mDownloadFileInfo;
	}

	/**
	 * 启动下载
	 */
	private void startDownload()
	{
		mAction = ACT_DOWNLOAD_FILE;
		// Resetting to 0 means a first report of 0 from the new task is not forwarded.
		mProgress = 0;

		mTask.setSaveFilePath(mDownloadFileInfo.savePath);
		mTask.setAutoRedirection(true);	// 自动重定向
		mTask.get(mDownloadFileInfo.url, mDownloadFileInfo.fileName);
	}

	private void sendNotify(DownloadNotify aNotify)
	{
		setChanged();
		notifyObservers(aNotify);
	}
	
	@Override
	public void onTaskStart() 
	{
		sendNotify(new DownloadNotify(NOTIFY_DOWNLOAD_STARTED, mDownloadFileInfo.url));	
	}

	@Override
	public void onTaskProgress(int aProgress)
	{
		// A progress value equal to the last one sent is dropped.
		if (mProgress != aProgress)
		{
			mProgress = aProgress;	
			sendNotify(new DownloadNotify(NOTIFY_DOWNLOAD_PROGRESS, mProgress));
		}
	}

	@Override
	public void onTaskFinished(int statusCode, int result) 
	{
		mAction = ACT_NONE;
		
		releaseHttpTask();
		
		// Only result decides the outcome: 0 or more is success and a negative value is failure.
		// statusCode is not consulted.
		if (result >= 0)
		{
			sendNotify(new DownloadNotify(NOTIFY_DOWNLOAD_SUCCEED, mDownloadFileInfo.url));
		}
		else
		{
			sendNotify(new DownloadNotify(NOTIFY_DOWNLOAD_FAILED, mDownloadFileInfo.url));
		}
	}
}
