package com.zensara.view.question;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.speaker.Speaker;
import com.zensara.controller.speaker.SpeakerStatusListener;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.MarkWidget;
import com.zensara.erielts.R;
import com.zensara.pref.Pref;
import com.zensara.theme.Theme;
import com.zensara.util.device.ErUtil;

/**
 * Base of the question panels: a record shown with a display type (1 list, 2 study, 3 viewer,
 * 4 exam, 5 evaluation, 7 slideshow). A subclass inflates its layout into mRootView, which render
 * attaches; the base finds the answer panel (R.id.answerPanel), shows or hides the answer, speaks
 * the record, and passes the mark button (R.id.markButton) to the mark listener.
 */
public class QaView extends LinearLayout implements View.OnClickListener
{
	public interface QaListener
	{
		void onAnswerDone(boolean correct, Bundle answer);

		void onAnswerMaxNum();

		void onHeaderClicked(String bkid);

		void onAnswerDidShown(QaView q);

		void onAnswerDidHiden(QaView q);

		void onPictureClicked(QaView q, String bkid, String krid, String notes1, String title, int index);

		void onSpeakFailed();
	}

	protected View mRootView;
	protected TextView mAnswerPanel;
	protected TextView mSoundmarkPanel;
	protected LinearLayout mSoundMarkLayout;
	protected int mAnswerColor;
	protected float mTextScale = 1.0f;
	protected Typeface mFace = Typeface.DEFAULT;

	private final int mQtype;
	private final int mDtype;
	private Krecord mKrecord;
	private boolean mCanSpeak;
	private boolean mAtoq;
	private boolean mQaasa;
	/**
	 * -1 means no answer yet; needShowAnswer takes any userAnswer of 0 or more as answered.
	 */
	private int mRightAnswer = -1;
	private int mUserAnswer = -1;
	private QaListener mQaListener;
	private MarkWidget.MarkListener mMarkListener;

	public QaView(Context context, int qtype, int dtype)
	{
		super(context);
		setOrientation(VERTICAL);
		mQtype = qtype;
		mDtype = dtype;
		// Read again by applyTheme, so a theme change reaches the answer colour.
		mAnswerColor = Theme.instance().getData().contentTextColor;
	}

	public void initWithKrecord(Krecord krecord)
	{
		mKrecord = krecord;
	}

	public Krecord getKrecord()
	{
		return mKrecord;
	}

	public int getDtype()
	{
		return mDtype;
	}

	public int getQtype()
	{
		return mQtype;
	}

	public void setCanSpeak(boolean canSpeak)
	{
		mCanSpeak = canSpeak;
	}

	public void setAtoq(boolean atoq)
	{
		mAtoq = atoq;
	}

	/**
	 * Whether the answer is asked and the question is shown as the answer.
	 */
	public boolean getAtoq()
	{
		return mAtoq;
	}

	public void setQaasa(boolean qaasa)
	{
		mQaasa = qaasa;
	}

	public void setRightAnswer(int rightAnswer)
	{
		mRightAnswer = rightAnswer;
	}

	public int getRightAnswer()
	{
		return mRightAnswer;
	}

	public void setUserAnswer(int userAnswer)
	{
		mUserAnswer = userAnswer;
	}

	public int getUserAnswer()
	{
		return mUserAnswer;
	}

	public QaListener getQaListener()
	{
		return mQaListener;
	}

	public void setQaListener(QaListener listener)
	{
		mQaListener = listener;
	}

	public void setMarkListener(MarkWidget.MarkListener listener)
	{
		mMarkListener = listener;
	}

	/**
	 * Attaches the subclass's layout, finds its answer panel and mark button, and shows the
	 * record's place in its list ("3/4") where the layout has a counter.
	 */
	public void render()
	{
		// A layout that already has a parent is not added again: a second render keeps one copy,
		// and addView would throw on a child that already has a parent.
		if (mRootView != null && mRootView.getParent() == null)
			addView(mRootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Looked up only while unset, so a subclass may set the panel itself.
		if (mAnswerPanel == null)
			mAnswerPanel = (TextView) findViewById(R.id.answerPanel);
		// Layouts without a mark button or counter are allowed.
		View mark = findViewById(R.id.markButton);
		if (mark != null)
			mark.setOnClickListener(this);
		TextView counter = (TextView) findViewById(R.id.itemCountPanel);
		if (counter != null && mKrecord != null)
			counter.setText(mKrecord.itemCount);
	}

	/**
	 * Whether the answer is shown from the start: in the list, the viewer and the slideshow, and
	 * once the user has answered.
	 */
	public boolean needShowAnswer()
	{
		// Display types 1, 3 and 7 always show the answer; the others show it only after an
		// answer.
		return mDtype == 1 || mDtype == 3 || mDtype == 7 || mUserAnswer >= 0;
	}

	public void showAnswer(boolean show, boolean simple, boolean speak)
	{
		if (mAnswerPanel != null)
			mAnswerPanel.setVisibility(show ? VISIBLE : INVISIBLE);
		// The answer is spoken only when it is shown and the caller asks for it.
		if (show && speak)
			speak();
		// The listener hears about every call, a hide as well as a show.
		if (mQaListener != null)
		{
			if (show)
				mQaListener.onAnswerDidShown(this);
			else
				mQaListener.onAnswerDidHiden(this);
		}
	}

	public void applyTheme()
	{
		mAnswerColor = Theme.instance().getData().contentTextColor;
		Theme.stylizeView(this);
	}

	public void initTheme()
	{
		applyTheme();
	}

	public boolean autoSpeak()
	{
		return Pref.instance().autoSpeak();
	}

	/**
	 * Plays the record's voice; a failure is told to the listener.
	 */
	public void speak()
	{
		// Without permission to speak, or without a record, nothing plays and the listener is not
		// told.
		if (!mCanSpeak || mKrecord == null)
			return;
		Speaker speaker = Speaker.instance();
		// The listener is set again on each call, so failures reach this view's QaListener.
		speaker.setListener(new SpeakerStatusListener()
		{
			@Override
			public void speakFinish()
			{
			}

			@Override
			public void speakFailed()
			{
				if (mQaListener != null)
					mQaListener.onSpeakFailed();
			}
		});
		speaker.speakForMe(mKrecord, Pref.isOnline());
	}

	/**
	 * The record's notes as HTML, with its second notes unless simple.
	 */
	public String getNotesWithDict(boolean simple)
	{
		// Always one div; with no notes the result is "<div></div>".
		StringBuilder html = new StringBuilder("<div>");
		if (mKrecord != null && mKrecord.notes != null)
			html.append(mKrecord.notes);
		// Empty second notes add no paragraph.
		if (!simple && mKrecord != null && mKrecord.notes1 != null && mKrecord.notes1.length() > 0)
			html.append("<p>").append(mKrecord.notes1).append("</p>");
		return html.append("</div>").toString();
	}

	public void addViewToContainer(View view)
	{
		addView(view);
	}

	public void insertViewToContainer(View view, int index)
	{
		addView(view, index);
	}

	public void removeViewFromContainer(View view)
	{
		removeView(view);
	}

	/**
	 * The plain text of an answer: its first line, and with brief its first meaning (up to ";"),
	 * or "" if that is the text to avoid.
	 */
	public static String simplifyAnswer(String answer, boolean brief, String avoid)
	{
		// "apple; a fruit\nmore" gives "apple; a fruit", and "apple" with brief. With avoid equal
		// to that result the answer is "".
		String text = answer == null ? "" : ErUtil.stripHtml(answer).trim();
		int line = text.indexOf('\n');
		if (line > 0)
			text = text.substring(0, line).trim();
		if (brief)
			text = text.split("[;；]")[0].trim();
		// A null avoid never matches, so the text comes back as it is.
		return text.equals(avoid) ? "" : text;
	}

	public void release()
	{
		Speaker.instance().cancelSpeak();
	}

	/**
	 * The mark button opens the mark menu of the record.
	 */
	@Override
	public void onClick(View v)
	{
		// Only the mark button is handled; other views that point their clicks here are ignored.
		if (v.getId() == R.id.markButton && mMarkListener != null)
			mMarkListener.onMenuButtonClicked(v, new Handler(Looper.getMainLooper()), mKrecord);
	}
}
