/*
 * Event from Downloader to its observers. Progress events fill m_progress, while start, success
 * and failure events carry the request URL in m_message.
 */
package com.zensara.controller.downloader;

public class DownloadNotify
{
	public int m_id;	///< 类型，参考Downloader类的常量定义
	public String m_message;
	public int m_progress;
	
	public DownloadNotify(int aId)
	{
		m_id = aId;
		m_message = "";
		m_progress = 0;
	}
	
	public DownloadNotify(int aId, int progress)
	{
		m_id = aId;
		m_message = "";
		m_progress = progress;
	}
	
	public DownloadNotify(int aId, String aMessage)
	{
		m_id = aId;
		m_message = aMessage;
		m_progress = 0;
	}
}
