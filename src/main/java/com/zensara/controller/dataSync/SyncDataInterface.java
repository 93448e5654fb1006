/*
 * Lifecycle contract shared by the sync steps: prepare, cancel, advance, fail.
 */
package com.zensara.controller.dataSync;

interface SyncDataInterface{
	boolean init();
	void	stop();
	void 	doSync();
	void 	onSyncFailed();
}
