/*
 * Downloads an HTML page through a FileDownloader, then fetches the page's resources through an
 * HtmlResourceDownloader once the page download reports type 2, and relays what both report to its
 * own observers. Page results are sent as codes 10 or 11 and resource results as 12 or 13, each
 * followed by a plain type 2 or 3, so observers always get a final code. Callbacks are matched to
 * the two inner downloaders by reference, so the fields must hold the current instances.
 */
package com.zensara.easyread.reader.bookManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class HtmlDownloader extends Observable implements Downloader, Observer{
	public final static int NOTIFY_HTML_DOWNLOAD_SUCCEED = 10;
	public final static int NOTIFY_HTML_DOWNLOAD_FAILED = 11;
	
	public final static int NOTIFY_HTML_RES_DOWNLOAD_SUCCEED = 12;
	public final static int NOTIFY_HTML_RES_DOWNLOAD_FAILED = 13;
	
	private FileDownloader m_downloader;
	private DownloadFileInfo m_downloadFileInfo = new DownloadFileInfo();
	
	private HtmlResourceDownloader m_resDownloader;
	/**
	 * Set only when the resource downloader reports type 2 and reset to zero on its type 0, so
	 * after a failure it keeps its old value.
	 */
	private int m_resDownloadCount;
	
	@Override
	public boolean downloadFile(DownloadFileInfo fileInfo) {
		m_downloadFileInfo = fileInfo;
		
		// A fresh FileDownloader on each call means callbacks from an earlier one no longer equal
		// m_downloader in update and are ignored.
		m_downloader = new FileDownloader();
		m_downloader.addObserver(this);
		return m_downloader.downloadFile(m_downloadFileInfo);
	}
	
	@Override
	public void stop() {
		m_downloader.stop();
		
		if (m_resDownloader != null) {
			m_resDownloader.stop();
			m_resDownloader.deleteObserver(this);
			m_resDownloader = null;
		}
		
		this.deleteObservers();
	}
	
	@Override
	public DownloadFileInfo downloadInfo() {
		return m_downloadFileInfo;
	}
	
	public List<String> resourceFileNames() {
		// Null until the page has finished downloading and resource fetching has started.
		return m_resDownloader != null ? m_resDownloader.resourceFileNames() : null;
	}
	
	public int resourceDownloadCount() {
		return m_resDownloadCount;
	}

	private boolean checkDownloadResources() {
		m_resDownloader = new HtmlResourceDownloader();
		m_resDownloader.addObserver(this);
		return m_resDownloader.downloadFile(m_downloadFileInfo);
	}
	
	private void sendNotify(FileDownloadNotify object) {
		this.setChanged();
		this.notifyObservers(object);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if (observable == m_downloader) {

			FileDownloadNotify notifyObject = (FileDownloadNotify)data;
			switch (notifyObject.type) {
			case 0:
				sendNotify(new FileDownloadNotify(0));
				break;
				
			case 2:
				sendNotify(new FileDownloadNotify(NOTIFY_HTML_DOWNLOAD_SUCCEED));
				// False means the parsed page lists nothing to fetch, so the final type 2 is sent
				// at once after the page code.
				if (!checkDownloadResources()) {
					sendNotify(new FileDownloadNotify(2));
				}
				break;
				
			case 3:
				sendNotify(new FileDownloadNotify(NOTIFY_HTML_DOWNLOAD_FAILED));
				sendNotify(new FileDownloadNotify(3));
				break;
				
			default:
				break;
			}
			
		}
		else if (observable == m_resDownloader) {
			
			FileDownloadNotify notifyObject = (FileDownloadNotify)data;
			// Type 1 from the resource downloader falls into the default branch and is not
			// relayed.
			switch (notifyObject.type) {
			case 0:
				m_resDownloadCount = 0;
				break;
				
			case 2:
				m_resDownloadCount = m_resDownloader.downloadCount();
				sendNotify(new FileDownloadNotify(NOTIFY_HTML_RES_DOWNLOAD_SUCCEED));
				sendNotify(new FileDownloadNotify(2));
				break;
				
			case 3:
				sendNotify(new FileDownloadNotify(NOTIFY_HTML_RES_DOWNLOAD_FAILED));
				sendNotify(new FileDownloadNotify(3));
				break;
				
			default:
				break;
			}
		}
		
	}

	
}
