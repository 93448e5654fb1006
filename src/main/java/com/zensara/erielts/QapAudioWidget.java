/*
 * Shows an audio question's word and phonetics and plays its record through the shared Speaker.
 * The owner hands over the record, titles and listener, then calls render, which speaks at once
 * when the auto-speak preference is on. showAnswer reveals the titles and may speak again, and
 * stop and release pause or cancel the speaker. A failed play is reported to the listener if one
 * is set.
 */
package com.zensara.erielts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.speaker.Speaker;
import com.zensara.database.krecord.Krecord;
import com.zensara.pref.Pref;
import com.zensara.view.question.QaView;

/**
 * The listening part of an audio question: the word and its phonetics as titles, and a button
 * that plays the record's voice.
 */
public class QapAudioWidget extends LinearLayout
{
	private Krecord mKrecord;
	private final TextView mTitle;
	private final TextView mSubtitle;
	/**
	 * Gets onSpeakFailed when speaking fails; it may stay null, and then a failure goes
	 * unreported.
	 */
	private QaView.QaListener mListener;

	public QapAudioWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		mTitle = new TextView(context);
		mTitle.setTextSize(22);
		mTitle.setTag("contentText");
		mSubtitle = new TextView(context);
		mSubtitle.setTag("contentText1");
		Button play = new Button(context);
		play.setText(R.string.play_button);
		play.setOnClickListener(v -> play());
		addView(mTitle);
		addView(mSubtitle);
		addView(play);
	}

	public void setKrecord(Krecord krecord)
	{
		mKrecord = krecord;
	}

	public void setDtype(int dtype)
	{
	}

	public void setQtype(int qtype)
	{
	}

	public void setAtoq(boolean atoq)
	{
	}

	public void setTitles(String title, String subtitle)
	{
		mTitle.setText(title);
		mSubtitle.setText(subtitle);
	}

	public void setSubtitleTypeface(Typeface face)
	{
		mSubtitle.setTypeface(face);
	}

	public void setQaListener(QaView.QaListener listener)
	{
		mListener = listener;
	}

	public void render()
	{
		if (Pref.instance().autoSpeak())
			play();
	}

	/**
	 * The titles show with the answer.
	 */
	public void showAnswer(boolean show, boolean simple, boolean speak)
	{
		// INVISIBLE rather than GONE keeps the titles' space, so the play button does not move
		// when the answer is shown.
		mTitle.setVisibility(show ? VISIBLE : INVISIBLE);
		mSubtitle.setVisibility(show ? VISIBLE : INVISIBLE);
		if (show && speak)
			play();
	}

	private void play()
	{
		// Does nothing without a record; speakForMe returning false, given whether the app is
		// online, is the failure case.
		if (mKrecord != null && !Speaker.instance().speakForMe(mKrecord, Pref.isOnline()) && mListener != null)
			mListener.onSpeakFailed();
	}

	public void stop()
	{
		Speaker.instance().pause();
	}

	public void release()
	{
		Speaker.instance().cancelSpeak();
	}
}
