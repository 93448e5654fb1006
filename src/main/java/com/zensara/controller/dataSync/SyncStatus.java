package com.zensara.controller.dataSync;

/**
 * @brief Sync state. SYNC_WAITING: host sent the request, waiting for result.
 *        SYNC_STARTED: a server replied, ready to receive data.
 *        SYNC_FINISHED: all data has been received, and related operation
 *        successful. SYNC_FAILED: sync failed.
 * 
 */
public enum SyncStatus {
	/**
	 * SYNC_RUNING is listed last; existing code may depend on the ordinal order.
	 */
	SYNC_UNKNOWN, SYNC_WAITING, SYNC_STARTED, SYNC_FINISHED, SYNC_FAILED, SYNC_RUNING,
}
