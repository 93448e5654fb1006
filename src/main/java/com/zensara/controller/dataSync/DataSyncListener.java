/*
 * Callback for each SyncNotify that DataSyncController forwards to its listeners.
 */
package com.zensara.controller.dataSync;

public interface DataSyncListener {
	public void onNotify(SyncNotify e);	
}
