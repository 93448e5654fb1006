/*
 * Android service that owns one DataSyncController and returns it from onBind. It passes the
 * controller itself as context on create, and stops any running sync on destroy. It also registers
 * itself as a listener of the controller's notifications.
 */
package com.zensara.controller.dataSync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 同步新来的数据，更新本地数据库的service<p>
 */
public class DataSyncService extends Service implements DataSyncListener {
	
	private final DataSyncController binder = new DataSyncController();
	
	@Override
    public void onCreate() {
        super.onCreate();
        binder.onCreate(this);
        binder.addSyncListener(this);
    }
	
    @Override
    public IBinder onBind(Intent intent) {
    	return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binder.onDestroy();
    }

	@Override
	public void onNotify(SyncNotify e) {
		//同步全部完成
		if (e.m_status==SyncStatus.SYNC_FINISHED && e.m_type==SyncType.SYNC_ALL) {
		}
	}
}
