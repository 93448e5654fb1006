/*
 * Process-wide singleton that binds DataSyncService and relays each SyncNotify to its own
 * listeners. startService binds once through the application context and stopService unbinds. Once
 * connected, the service's DataSyncController is exposed as syncController, this object registers
 * as its listener, and every listener is told the service is ready.
 */
package com.zensara.controller.dataSync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.List;

public class DataSyncServiceController  implements DataSyncListener {
	private static DataSyncServiceController gSyncService = null;
	/**
	 * Null until the service connects and again after it disconnects.
	 */
	public DataSyncController syncController = null;
	private List<DataSyncServiceListener> mListeners = new ArrayList<DataSyncServiceListener>();
	private boolean mStarted = false;
	
	/**
	 * Created lazily on the first call.
	 */
	public static DataSyncServiceController instance() {
		if (gSyncService==null) {
			gSyncService = new DataSyncServiceController();
		}
		return gSyncService;
	}
	
	public void startService(Context context) {
		// mStarted guards against binding twice; stopService clears it so a later startService
		// binds again.
		if (!mStarted) {
			mStarted = true;
			boolean result 
				= context.getApplicationContext().bindService(new Intent(context, DataSyncService.class), gSyncService.svcConn, Context.BIND_AUTO_CREATE);
			if (!result) {
				Log.e("sync", "start service failed.");
			}
		}
	}
	
	public void stopService(Context context) {
		if (mStarted) {
			context.getApplicationContext().unbindService(gSyncService.svcConn);
			// mStarted is cleared so that a second stopService does not unbind twice.
			mStarted = false;
		}
	}
	
	public void addListener(DataSyncServiceListener listener) {
		// Removing first keeps a listener from being registered twice; re-adding moves it to the
		// end.
		mListeners.remove(listener);
		mListeners.add(listener);
	}
	
	public void removeListener(DataSyncServiceListener listener) {
		mListeners.remove(listener);
	}
	
	void addSyncListener(DataSyncController syncController) {
		syncController.addSyncListener(this);
	}
	
	void removeSyncListener(DataSyncController syncController) {
		syncController.removeSyncListener(this);
	}
	
	ServiceConnection svcConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The cast works because onBind's DataSyncController object is handed through
			// unchanged when the service is bound within the same process.
			syncController = (DataSyncController)rawBinder;
			addSyncListener(syncController);
			for (int i=0; i<mListeners.size(); i++) {
				mListeners.get(i).onSyncServiceConnected();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			removeSyncListener(syncController);
			syncController = null;
		}
	};

	@Override
	public void onNotify(SyncNotify e) {
		for(int i=0; i<mListeners.size(); i++) {
			mListeners.get(i).onSyncNotify(e);
		}
	}
	
	public interface DataSyncServiceListener {
		public void onSyncServiceConnected();
		public void onSyncNotify(SyncNotify e );
	}
}
