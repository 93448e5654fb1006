/*
 * Contract shared by downloaders. downloadFile starts a transfer and reports whether it began,
 * downloadInfo returns the current target, and stop ends the transfer. The NOTIFY_ constants are
 * the event types observers receive.
 */
package com.zensara.easyread.reader.bookManager;

public interface Downloader {
	public static int NOTIFY_DOWNLOAD_STARTED = 0;
	public static int NOTIFY_DOWNLOAD_PROGRESS = 1;
	public static int NOTIFY_DOWNLOAD_SUCCEED = 2;
	public static int NOTIFY_DOWNLOAD_FAILED = 3;
	
	static class DownloadFileInfo {
		public String url;
		public String savePath;
		public String fileName;
		
		public DownloadFileInfo() {
			
		}
		
		public DownloadFileInfo(String url, String savePath, String fileName) {
			this.url = url;
			this.savePath = savePath;
			this.fileName = fileName;
		}
	};
	
	public abstract DownloadFileInfo downloadInfo();
	
	public abstract boolean downloadFile(DownloadFileInfo info);
	
	public abstract void stop();
}
