package com.zensara.erielts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.play.PlayController;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.question.QaCreator;
import com.zensara.view.question.QaView;

import java.util.ArrayList;

/**
 * The slideshow of a list (extras bkid, qry_cond, playlistcontent, startindex): one record at a
 * time, shown and spoken, the next after a pause; Previous, Pause and Next step it by hand.
 */
public class KrecordSlideshowActivity extends ErActivity
{
	static final long STEP_MILLIS = 4000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mStep = () -> show(currentIndex() + 1);
	private PlayController mPlay;
	private int mIndex;
	private boolean mPaused;
	private FrameLayout mStage;
	private TextView mCounter;
	private QaView mPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow_activity);
		mStage = (FrameLayout) findViewById(R.id.slideshow_stage);
		mCounter = (TextView) findViewById(R.id.slideshow_counter);
		Bundle extras = getIntent().getExtras();
		mPlay = PlayController.instance();
		mPlay.start223(extras.getString("bkid", ""), new ArrayList<Integer>(), extras.getString("qry_cond", ""),
				extras.getBoolean("playlistcontent", true));
		mPlay.setSequence(0);
		findViewById(R.id.slideshow_previous).setOnClickListener(v -> show(mIndex - 1));
		findViewById(R.id.slideshow_next).setOnClickListener(v -> show(mIndex + 1));
		findViewById(R.id.slideshow_pause).setOnClickListener(v -> {
			mPaused = !mPaused;
			((Button) v).setText(mPaused ? R.string.slideshow_resume : R.string.slideshow_pause);
			mHandler.removeCallbacks(mStep);
			if (!mPaused)
				mHandler.postDelayed(mStep, STEP_MILLIS);
		});
		show(extras.getInt("startindex", 0));
	}

	public int currentIndex()
	{
		return mIndex;
	}

	/**
	 * Shows and speaks the record at index (the list wraps round), and plans the next.
	 */
	void show(int index)
	{
		int count = mPlay.getCount();
		mHandler.removeCallbacks(mStep);
		if (count == 0)
			return;
		mIndex = (index % count + count) % count;
		Krecord krecord = mPlay.getKrecordByindex(mIndex);
		if (mPanel != null)
		{
			mPanel.release();
			mStage.removeAllViews();
		}
		if (krecord != null && krecord.id > 0)
		{
			mPanel = QaCreator.instance().createQa(this, krecord.qtype, 7);
			mPanel.setMarkListener(new MarkWidget.Popup(this));
			mStage.addView(mPanel);
			QaCreator.instance().resetQuestionWithData(mPanel, krecord, null, null);
			mPanel.setCanSpeak(KrecordModel.instance().canSpeak(krecord));
			mPanel.speak();
		}
		mCounter.setText(String.format("%d/%d", mIndex + 1, count));
		if (!mPaused)
			mHandler.postDelayed(mStep, STEP_MILLIS);
	}

	@Override
	protected void onDestroy()
	{
		mHandler.removeCallbacks(mStep);
		if (mPanel != null)
			mPanel.release();
		mPlay.removeService();
		super.onDestroy();
	}
}
