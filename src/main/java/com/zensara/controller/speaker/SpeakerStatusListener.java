/*
 * Callbacks that Speaker's handler calls after a clip ends or fails.
 */
package com.zensara.controller.speaker;

public interface SpeakerStatusListener {
	public void speakFinish();
	public void speakFailed();
}
