/*
 * Event object that ApkDownloader passes to its observers. The one-argument constructor leaves
 * m_progress at 0.
 */
package com.zensara.controller.downloader;

public class ApkDownloadNotify
{
	public int m_notifyType;	///< 类型，参考ApkDownloader类的常量定义
	public int m_progress;		///< 当类型为NOTIFY_DOWNLOAD_PROGRESS时，此值才有效
	
	public ApkDownloadNotify(int aType, int aProgress)
	{
		m_notifyType = aType;
		m_progress = aProgress;
	}
	
	public ApkDownloadNotify(int aType)
	{
		m_notifyType = aType;
	}

}
