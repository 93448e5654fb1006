/*
 * Singleton that starts HTML downloads, keeps each active downloader keyed by the hash code of its
 * URL, and relays its events to its own observers. downloadHtml registers itself as an observer of
 * a new downloader and stores the downloader only if the download starts. update turns each
 * FileDownloadNotify into a BookDownloadNotify carrying the same id, and it drops the downloader
 * from the map on success or failure. cancelDownload and downloadInfo look up the same hash-based
 * id.
 */
package com.zensara.easyread.reader.bookManager;

import android.util.SparseArray;

import com.zensara.easyread.reader.bookManager.BookInfo.BookType;
import com.zensara.easyread.reader.bookManager.Downloader.DownloadFileInfo;
import com.zensara.easyread.util.fileutil.FileUtil;

import java.util.Observable;
import java.util.Observer;

public class BookDownloadManager extends Observable implements Observer {
	
	private static BookDownloadManager g_bookDownloadManager = null;
	public static BookDownloadManager instance() {
		if (g_bookDownloadManager == null) {
			g_bookDownloadManager = new BookDownloadManager();
		}
		return g_bookDownloadManager;
	}
	
	private SparseArray<Downloader> m_downloaders;
	
	private BookDownloadManager() {
		m_downloaders = new SparseArray<Downloader>();
	}
		
	/**
	 * Any type not listed falls back to "dat".
	 */
	private String getExtendName(BookType bookType) {
		String extendName = "dat";
		switch (bookType) {
		case BOOK_TYPE_HTML:
			extendName = "html";
			break;
		case BOOK_TYPE_TXT:
			extendName = "txt";
			break;
		case BOOK_TYPE_EPUB:
			extendName = "epub";
			break;
		}
		return extendName;
	}
	
	public int downloadHtml(String url) {
		int result = -1;
		String bookName ="";
		BookType bookType = BookType.BOOK_TYPE_HTML;
		
		HtmlDownloader downloader = new HtmlDownloader();
		// Example: a URL whose hash is 12345 is saved as "<books>/html/_12345/_12345.html". A
		// negative hash keeps its sign, as in "_-12345".
		int id = url.hashCode();
		bookName = bookName + "_" + id;
		
		String rootPath = BookManager.instance().savePathByType(bookType);
		rootPath = rootPath + "/" + bookName;
		FileUtil.makeDir(rootPath);
		
		String fileName = bookName + "." + getExtendName(bookType);
		
		DownloadFileInfo info = new DownloadFileInfo(url, rootPath, fileName);
		downloader.addObserver(this);
		
		if (downloader.downloadFile(info)) {
			// The same URL always gives the same id, so a new downloader takes the slot of an
			// earlier one for that URL.
			m_downloaders.remove(id);
			m_downloaders.put(id, downloader);
			result = id;
		} else {
			// If the download does not start, the observer is detached and -1 is returned.
			downloader.deleteObserver(this);
		}
		return result;
	}
	
	public void cancelDownload(String url) {
		int id = url.hashCode();
		Downloader downloader = m_downloaders.get(id);
		if (downloader != null) {
			downloader.stop();
			m_downloaders.remove(id);
		}
	}
	
	public DownloadFileInfo downloadInfo(int id) {
		Downloader downloader = m_downloaders.get(id);
		return (downloader != null) ? downloader.downloadInfo() : null;
	}	
	
	private void sendNotify(BookDownloadNotify object) {
		this.setChanged();
		this.notifyObservers(object);
	}
	
	//////////////////////////////////////////////////////////////
	public class BookDownloadNotify {
		public int id = 0;
		/**
		 * Holds a Downloader NOTIFY_ constant. progress is set only for NOTIFY_DOWNLOAD_PROGRESS
		 * events.
		 */
		public int type = -1;
		public int progress = 0;
		
		public BookDownloadNotify(int id, int type) {
			this.id = id;
			this.type = type;
		}
		
		public BookDownloadNotify(int id, int type, int progress) {
			this.id = id;
			this.type = type;
			this.progress = progress;
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		Downloader downloader = (Downloader) observable;
		if (downloader != null) {
			DownloadFileInfo info = downloader.downloadInfo();
			int id = info.url.hashCode();
			// Events from a downloader that is no longer the one stored for its id, for example
			// after a cancel or a replacement, are ignored.
			downloader = (m_downloaders.get(id) == observable) ? downloader : null;
			
			if (downloader != null) {
				FileDownloadNotify notifyObject = (FileDownloadNotify) data;
				
				switch (notifyObject.type) {
				case Downloader.NOTIFY_DOWNLOAD_STARTED:
					sendNotify(new BookDownloadNotify(id, Downloader.NOTIFY_DOWNLOAD_STARTED));
					break;
				case Downloader.NOTIFY_DOWNLOAD_PROGRESS:
					sendNotify(new BookDownloadNotify(id, Downloader.NOTIFY_DOWNLOAD_PROGRESS, notifyObject.progress));
					break;
				case Downloader.NOTIFY_DOWNLOAD_SUCCEED:
					// The downloader is stopped before observers hear the final event. Its map
					// entry is removed only after they have been told.
					downloader.stop();
					sendNotify(new BookDownloadNotify(id, Downloader.NOTIFY_DOWNLOAD_SUCCEED));
					m_downloaders.remove(id);
					break;
				case Downloader.NOTIFY_DOWNLOAD_FAILED:
					downloader.stop();
					sendNotify(new BookDownloadNotify(id, Downloader.NOTIFY_DOWNLOAD_FAILED));
					m_downloaders.remove(id);
					break;
				default:
					sendNotify(new BookDownloadNotify(id, notifyObject.type));
					break;
				}
			}
		}
	}
}
