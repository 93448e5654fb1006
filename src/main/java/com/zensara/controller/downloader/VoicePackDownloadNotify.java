/*
 * Carries one voice-pack event to observers: the pack id, a VoicePackDownloader NOTIFY code and a
 * progress value, which is 0 when not given.
 */
package com.zensara.controller.downloader;

public class VoicePackDownloadNotify {

	public int m_pkid;
	public int m_notifyType;
	public int m_progress;
	
	public VoicePackDownloadNotify(int pkiid, int curPkidStatus) {
		m_pkid = pkiid;
		m_notifyType = curPkidStatus;
	}
	
	public VoicePackDownloadNotify(int pkiid, int curPkidStatus, int progress) {
		m_pkid = pkiid;
		m_notifyType = curPkidStatus;
		m_progress = progress;
	}

}
