/*
 * Callbacks reporting an HTTP task's start, progress and final status.
 */
package com.zensara.easyread.util.httpclient;

public interface HttpTaskListener {
	void onTaskStart();
	void onTaskProgress(int progress);
	void onTaskFinished(int statusCode, int error);
}
