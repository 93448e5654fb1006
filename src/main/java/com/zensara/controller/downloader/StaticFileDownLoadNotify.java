/*
 * Event that ImageFileDownloader sends after an image download ends, giving the record, the sub
 * index and whether the download succeeded. mType gives the file kind, which is PIC_DOWNLOAD
 * there.
 */
package com.zensara.controller.downloader;

import com.zensara.database.krecord.Krecord;

public class StaticFileDownLoadNotify {
	public static int VOICE_DOWNLOAD = 1;
	public static int PIC_DOWNLOAD = 2;
	public static int ATT_DOWNLOAD  = 3;
	public static int WPIC_DOWNLOAD  = 4;

	public int mType;
	public Krecord krecord;
	public int subId;
	public boolean downloadSuccess;

	public StaticFileDownLoadNotify(int type, Krecord krecord, int subId, boolean ret) {
		mType = type;
		this.krecord = krecord;
		this.subId = subId;
		downloadSuccess = ret;
	}
}
