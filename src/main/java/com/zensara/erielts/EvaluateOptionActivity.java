package com.zensara.erielts;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensara.controller.evaluate.EvaluateController;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.evaluate.EvaluateOptionModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.question.QaCreator;
import com.zensara.view.question.QaView;

import java.util.Observable;
import java.util.Observer;

/**
 * The vocabulary evaluation: its options (the kbase and the number of words), then a choice of
 * meaning a word until the evaluation is done, then the estimated vocabulary, which is kept in
 * the history and shown on the evaluation tile.
 */
public class EvaluateOptionActivity extends ErActivity implements Observer, QaView.QaListener
{
	private EvaluateOptionModel mOptions;
	private EvaluateController mEvaluate;
	private QaView mQuestion;
	private long mStart;
	private boolean mAnswered;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quiz_activity);
		mOptions = new EvaluateOptionModel();
		((TextView) findViewById(R.id.quiz_info)).setText(getString(R.string.evaluate_options,
				mOptions.getKbasesString().isEmpty() ? "" : mOptions.getKbasesString().get(mOptions.getKbaseIdIndex()),
				mOptions.getTotalCount()));
		findViewById(R.id.quiz_start).setOnClickListener(v -> start());
		findViewById(R.id.quiz_previous).setVisibility(View.GONE);
		findViewById(R.id.quiz_next).setOnClickListener(v -> next());
	}

	void start()
	{
		findViewById(R.id.quiz_start).setVisibility(View.GONE);
		mEvaluate = new EvaluateController(mOptions.getKbiid(), mOptions.getTotalCount());
		mEvaluate.addObserver(this);
		mStart = ErUtil.adjustedNowUtc();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		if ((Integer) data == EvaluateController.NOTIFY_DATALOADED)
		{
			findViewById(R.id.quiz_buttons).setVisibility(View.VISIBLE);
			show();
		}
	}

	private void show()
	{
		Krecord krecord = mEvaluate.getCurrentItem();
		FrameLayout holder = (FrameLayout) findViewById(R.id.quiz_question);
		if (mQuestion != null)
			mQuestion.release();
		holder.removeAllViews();
		mQuestion = QaCreator.instance().createQa(this, 15, 5);
		mQuestion.setQaListener(this);
		holder.addView(mQuestion);
		Bundle options = new Bundle();
		options.putInt(QaCreator.RIGHT_ANSWER, (int) (Math.random() * 4));
		QaCreator.instance().resetQuestionWithData(mQuestion, krecord, mEvaluate.randomSampling(3), options);
		mAnswered = false;
		((TextView) findViewById(R.id.quiz_info)).setText(getString(R.string.quiz_progress, mEvaluate.getCurIndex() + 1,
				mEvaluate.getEvaluateCount()));
	}

	/**
	 * An answer counts once a word; the next word follows.
	 */
	@Override
	public void onAnswerDone(boolean correct, Bundle answer)
	{
		if (mAnswered)
			return;
		mAnswered = true;
		if (correct)
			mEvaluate.setPassed();
		else
			mEvaluate.setWrong();
		next();
	}

	void next()
	{
		if (!mAnswered)
			mEvaluate.setWrong();
		mAnswered = true;
		if (mEvaluate.isEvaluateFinished() || !mEvaluate.next())
			finishEvaluation();
		else
			show();
	}

	/**
	 * The score, kept in the history (with the seconds it took) and for the evaluation tile.
	 */
	void finishEvaluation()
	{
		long now = ErUtil.adjustedNowUtc();
		int score = mEvaluate.getScores();
		mEvaluate.saveHistory(now, (int) (now - mStart));
		Pref.instance().setIntOfCurUser("evaluate_last_kbid", mOptions.getKbiid());
		Pref.instance().setIntOfCurUser("evaluate_last_score", score);
		Pref.instance().setLongOfCurUser("evaluate_last_time", now);
		((TextView) findViewById(R.id.quiz_info)).setText(getString(R.string.evaluate_score, score));
		findViewById(R.id.quiz_buttons).setVisibility(View.GONE);
	}

	public void onAnswerMaxNum()
	{
	}

	public void onHeaderClicked(String bkid)
	{
	}

	public void onAnswerDidShown(QaView q)
	{
	}

	public void onAnswerDidHiden(QaView q)
	{
	}

	public void onPictureClicked(QaView q, String bkid, String krid, String notes1, String title, int index)
	{
	}

	public void onSpeakFailed()
	{
	}
}
