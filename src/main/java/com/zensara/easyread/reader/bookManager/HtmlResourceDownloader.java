/*
 * Parses a saved HTML file for the resources it needs, then fetches them one at a time with a
 * single reused FileDownloader, starting the next one from each type 2 callback. m_downloadIndex
 * is both the position in m_resources and the basis of the notifications. Type 0 is passed on only
 * for the first resource, type 1 carries a percentage after each success, and type 2 or 3 ends the
 * run. A resource that keeps failing ends the whole run; later resources are not attempted.
 */
package com.zensara.easyread.reader.bookManager;

import com.zensara.easyread.book.model.html.HtmlResourceParser;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class HtmlResourceDownloader extends Observable implements Downloader, Observer{
	private FileDownloader m_downloader;
	private DownloadFileInfo m_htmlFileInfo;
	
	private List<String> m_resFileNames;			// 网页解析时记录的所有非HTML文件
	private List<HtmlResourceParser.HtmlResource> m_resources;			//  需要下载的网页资源
	
	private int m_downloadIndex;					// 当前正在下载的网页资源下标
	private int m_tryAgainCount;					// 针对正在下载的网页资源的尝试次数
	private int m_downloadCount;
	
	public HtmlResourceDownloader() {
		m_downloader =  new FileDownloader();
		m_downloader.addObserver(this);
	}
	
	@Override
	public boolean downloadFile(DownloadFileInfo fileInfo) {
		m_htmlFileInfo = fileInfo;
		
		HtmlResourceParser resParser = new HtmlResourceParser(
				m_htmlFileInfo.savePath, m_htmlFileInfo.savePath + "/" + m_htmlFileInfo.fileName, true);
		m_resFileNames = resParser.resourceFileNames();
		m_resources = resParser.needDownloadResources();
		m_downloadIndex = 0;
		m_tryAgainCount = 0;
		m_downloadCount = 0;
		
		return downloadNextResource();
	}
	
	private boolean downloadNextResource() {
		boolean hasRes = false;
		// A null or finished list returns false, which both callers treat as the end of the run.
		if (m_resources != null && m_downloadIndex < m_resources.size()) {
			HtmlResourceParser.HtmlResource res = m_resources.get(m_downloadIndex);
			
			DownloadFileInfo downloadFileInfo = new DownloadFileInfo(res.url, m_htmlFileInfo.savePath, res.fileName);
			m_downloader.downloadFile(downloadFileInfo);
			
			hasRes = true;
		}
		
		return hasRes;
	}
	
	public List<String> resourceFileNames() {
		return m_resFileNames;
	}
	
	public int downloadCount() {
		return m_downloadCount;
	}
	
	@Override
	public void stop() {
		m_downloader.stop();
		this.deleteObservers();
	}
	
	@Override
	public DownloadFileInfo downloadInfo() {
		return m_htmlFileInfo;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if (observable == m_downloader) {
			FileDownloadNotify notifyObject = (FileDownloadNotify)data;
			switch (notifyObject.type) {
			case 0:
				if (m_downloadIndex == 0) {
					sendNotify(new FileDownloadNotify(0));
				}
				break;
				
			case 2:
				++m_downloadIndex;
				++m_downloadCount;
				m_tryAgainCount = 0;
				if (!downloadNextResource()) {
					sendNotify(new FileDownloadNotify(2));
				}
				else {
					// The page itself counts as one step. With 3 resources, after the first
					// succeeds the index is 1 and the value is (1 + 1) * 100 / (3 + 1) = 50.
					sendNotify(new FileDownloadNotify(1, (m_downloadIndex + 1) * 100 / (m_resources.size() + 1)));
				}
				break;
				
			case 3:
				// Each resource is tried at most four times: three failures raise the count from 0
				// to 3 while the same index is retried. The fourth failure ends the run with type
				// 2 if anything was fetched, otherwise with type 3.
				if (m_tryAgainCount == 3) {
					m_tryAgainCount = 0;
					
					if (m_downloadCount > 0) {
						sendNotify(new FileDownloadNotify(2));
					}
					else {
						sendNotify(new FileDownloadNotify(3));
					}
					
					break;
				}
				
				++m_tryAgainCount;
				downloadNextResource();
				break;
				
			default:
				break;
			}			
		}		
	}
	
	private void sendNotify(FileDownloadNotify object) {
		this.setChanged();
		this.notifyObservers(object);
	}
}
