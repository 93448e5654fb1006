/*
 * Event passed from a downloader to its observers. type is a Downloader NOTIFY_ value, with
 * progress set for progress events and message carrying text such as the URL.
 */
package com.zensara.easyread.reader.bookManager;

public class FileDownloadNotify {
	public int type;
	public String message;
	public int progress;
	
	public FileDownloadNotify(int type) {
		this.type = type;
		this.message = "";
		this.progress = 0;
	}
	
	public FileDownloadNotify(int type, String message) {
		this.type = type;
		this.message = message;
		this.progress = 0;
	}
	
	public FileDownloadNotify(int type, int progress) {
		this.type = type;
		this.message = "";
		this.progress = progress;
	}
}
