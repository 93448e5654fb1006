/*
 * Downloads one URL into a file through an HttpTask and turns the task's start, progress and
 * finish callbacks into FileDownloadNotify events for observers. m_action stays ACT_DOWNLOAD_FILE
 * from downloadFile until the task finishes or stop is called, and only an idle downloader accepts
 * a new file. A new HttpTask is created for each download and released when it finishes.
 */
package com.zensara.easyread.reader.bookManager;

import com.zensara.easyread.util.httpclient.HttpTask;
import com.zensara.easyread.util.httpclient.HttpTaskListener;

import java.util.Observable;

public class FileDownloader extends Observable implements Downloader, HttpTaskListener {
	public static final int ACT_NONE = 0;
	public static final int ACT_DOWNLOAD_FILE = 1;
	
	private int m_action;
	private int m_progress;
	private HttpTask m_task;
	private DownloadFileInfo m_downloadFileInfo;
	
	public FileDownloader() {
		m_action = ACT_NONE;
		m_progress = 0;
		
		m_downloadFileInfo = new DownloadFileInfo();
	}
	
	private void initHttpTask() {
		m_task = new HttpTask("", this);
		m_task.setUserAgent(String.format("er.%s/%s(%s)", "easyread", "1.0", "android"));		
	}

	private void releaseHttpTask() {
		m_task.releaseTaskListener();
		m_task = null;
	}
	
	@Override
	public boolean downloadFile(DownloadFileInfo info) {
		boolean result = false;
		
		// A busy downloader returns false and keeps its current target.
		if (m_action == ACT_NONE) {
			initHttpTask();
			m_downloadFileInfo = info;
			startDownload();
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void stop() {
		if (m_task != null) {
			m_task.cancel();
		}
		
		m_action = ACT_NONE;
		// All observers are removed, so a stopped downloader reaches no one even if the task calls
		// back later.
		deleteObservers();
	}
	
	public boolean isDownloading() {
		return m_action != ACT_NONE;
	}
	
	@Override 
	public DownloadFileInfo downloadInfo() {
		return m_downloadFileInfo;
	}
	
	private void startDownload() {
		m_action = ACT_DOWNLOAD_FILE;
		m_progress = 0;

		m_task.setSaveFilePath(m_downloadFileInfo.savePath);
		m_task.setAutoRedirection(true);
		m_task.get(m_downloadFileInfo.url, m_downloadFileInfo.fileName);
	}

	private void sendNotify(FileDownloadNotify object) {
		setChanged();
		notifyObservers(object);
	}
	
	@Override
	public void onTaskStart() {
		sendNotify(new FileDownloadNotify(Downloader.NOTIFY_DOWNLOAD_STARTED,m_downloadFileInfo.url));
	}

	@Override
	public void onTaskProgress(int progress) {
		// Repeated values are dropped, so observers get one event per distinct progress value.
		if (m_progress != progress) {
			m_progress = progress;
			sendNotify(new FileDownloadNotify(Downloader.NOTIFY_DOWNLOAD_PROGRESS, m_progress));
		}
	}

	@Override
	public void onTaskFinished(int statusCode, int error) {
		m_action = ACT_NONE;
		// The task is released before observers are told, so a stop() called from an observer
		// finds m_task null and skips cancel.
		releaseHttpTask();
		if (error >= 0) {
			sendNotify(new FileDownloadNotify(Downloader.NOTIFY_DOWNLOAD_SUCCEED,m_downloadFileInfo.url));
		} else {
			sendNotify(new FileDownloadNotify(Downloader.NOTIFY_DOWNLOAD_FAILED,m_downloadFileInfo.url));
		}
		
	}

}
