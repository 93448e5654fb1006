package com.zensara.view.customview;

import com.zensara.controller.speaker.Speaker;

/**
 * The audio of the screens: records are spoken through Speaker, whose sound stops when a screen
 * or page changes.
 */
public class PlayAudioView
{
	public static void stopCurrentPlayer()
	{
		// Cancels whatever Speaker is saying now.
		Speaker.instance().cancelSpeak();
	}
}
