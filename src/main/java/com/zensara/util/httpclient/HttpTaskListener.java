/*
 * Callbacks reporting a task's start, integer progress, and finish with status and error codes.
 */
package com.zensara.util.httpclient;

public interface HttpTaskListener {
        public void onTaskStart();

        public void onTaskProgress(int progress);

        public void onTaskFinished(int statuscode, int error);
}
