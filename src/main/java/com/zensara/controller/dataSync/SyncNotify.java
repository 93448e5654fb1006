/*
 * Carries one sync event to observers: the kind of sync, its status, an optional item id and
 * progress, error details, and any ids the sync changed.
 */
package com.zensara.controller.dataSync;

import java.util.List;

public class SyncNotify {
	public SyncType m_type;
	public SyncStatus m_status;
	public String m_id;
	public int m_progress;
	public int m_errorCode;
	public String m_error;
	
	/**
	 * Left null by every constructor; only senders that report changes set it.
	 */
	public List<String> mChangedIds;

	SyncNotify(SyncStatus status, SyncType type){
		m_status = status;
		m_type = type;
		m_id = "";
		m_progress = 0;
	}

	SyncNotify(SyncStatus status, SyncType type, String id){
		m_status = status;
		m_type = type;
		m_id = id;
		m_progress = 0;
	}

	SyncNotify(SyncStatus status, SyncType type, String id, int progress){
		m_status = status;
		m_type = type;
		m_id = id;
		m_progress = progress;
	}
}
