package com.zensara.erielts;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensara.controller.exam.ExamController;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.books.BookModel;
import com.zensara.model.exam.ExamModel;
import com.zensara.model.exam.ExamOptionModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;
import com.zensara.view.answercardview.AnswerCardView;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.question.QaCreator;
import com.zensara.view.question.QaView;

import java.util.Observable;
import java.util.Observer;
import java.util.function.IntConsumer;

/**
 * The exam on the current book: its options (the range of words and the number of questions),
 * then the questions (choices of meanings) with the answer card, then the score, which is kept
 * in the history and shown on the exam tile. A range with no words says so.
 */
public class ExamEntryActivity extends ErActivity implements Observer, QaView.QaListener
{
	private String mBkid;
	private ExamOptionModel mOptions;
	private ExamController mExam;
	private QaView mQuestion;
	private long mStart;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quiz_activity);
		mBkid = UserModel.instance().getCurBkid();
		mOptions = new ExamOptionModel(mBkid);
		options(R.id.quiz_range, R.array.exam_ranges, mOptions.getQuestionRange(), mOptions::setQuestionRange);
		options(R.id.quiz_number, R.array.exam_numbers, mOptions.getQuestionNumIndex(), mOptions::setQuestionNumIndex);
		showOptions(true);
		findViewById(R.id.quiz_start).setOnClickListener(v -> start());
		findViewById(R.id.quiz_previous).setOnClickListener(v -> {
			if (mExam.previousBtnClicked())
				show();
		});
		findViewById(R.id.quiz_next).setOnClickListener(v -> {
			if (mExam.nextBtnClicked())
				show();
		});
	}

	/**
	 * A list of one of the exam's options, at its kept choice; a choice is kept.
	 */
	private void options(int spinnerId, int entries, int selected, IntConsumer choose)
	{
		Spinner spinner = (Spinner) findViewById(spinnerId);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entries, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selected);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				choose.accept(position);
				showOptions(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	/**
	 * The options and Start, or neither while the exam runs.
	 */
	private void showOptions(boolean show)
	{
		for (int id : new int[] { R.id.quiz_range, R.id.quiz_number, R.id.quiz_start })
			findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
		if (show)
			((TextView) findViewById(R.id.quiz_info)).setText(getString(R.string.exam_options,
					BookModel.instance().bookFullNameById(mBkid), mOptions.getQuestionNum()));
	}

	void start()
	{
		showOptions(false);
		mExam = new ExamController(mOptions.getQuestionNum(), mOptions.getQuestionRange(), mOptions.getQuestionType(), mBkid);
		mExam.addObserver(this);
		mStart = ErUtil.adjustedNowUtc();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		int notice = (Integer) data;
		if (notice == ExamController.NOTIFY_DATALOADED && mExam.getExamCount() == 0)
		{
			// nothing in the chosen range: the options again, and why
			showOptions(true);
			((TextView) findViewById(R.id.quiz_info)).setText(R.string.exam_empty);
		}
		else if (notice == ExamController.NOTIFY_DATALOADED)
		{
			AnswerCardView card = (AnswerCardView) findViewById(R.id.quiz_card);
			card.setView(mExam.getExamCount());
			// the answered numbers in the right and wrong colours, the others plain
			card.setViewMode(true);
			card.setVisibility(View.VISIBLE);
			findViewById(R.id.quiz_buttons).setVisibility(View.VISIBLE);
			show();
		}
		else if (notice == ExamController.NOTIFY_LASTITEM)
			finishExam();
	}

	/**
	 * The current question: a choice among meanings, with the user's answer if given.
	 */
	private void show()
	{
		ExamModel model = mExam.getExamModel();
		Krecord krecord = model.getItem();
		if (krecord == null)
			return;
		FrameLayout holder = (FrameLayout) findViewById(R.id.quiz_question);
		if (mQuestion != null)
			mQuestion.release();
		holder.removeAllViews();
		mQuestion = QaCreator.instance().createQa(this, 15, 4);
		mQuestion.setQaListener(this);
		holder.addView(mQuestion);
		Bundle options = new Bundle();
		options.putInt(QaCreator.RIGHT_ANSWER, model.getCurRightAnswer());
		options.putInt(QaCreator.USER_ANSWER, model.getCurQuestionState() == ExamModel.ExamQuestionState.EXAM_UNSTART ? -1
				: model.getCurUserAnswer());
		QaCreator.instance().resetQuestionWithData(mQuestion, krecord, model.randomSampling(3), options);
		((TextView) findViewById(R.id.quiz_info)).setText(getString(R.string.quiz_progress, mExam.getCurIndex() + 1,
				mExam.getExamCount()));
	}

	/**
	 * An answer counts once a question.
	 */
	@Override
	public void onAnswerDone(boolean correct, Bundle answer)
	{
		ExamModel model = mExam.getExamModel();
		if (model.getCurQuestionState() != ExamModel.ExamQuestionState.EXAM_UNSTART)
			return;
		if (correct)
			mExam.onRight();
		else
		{
			mExam.onWrong();
			mExam.setCurUserAnswer(answer.getInt("userAnswer"));
		}
		((AnswerCardView) findViewById(R.id.quiz_card)).setAnswer(mExam.getCurIndex(), correct);
	}

	/**
	 * The score, kept in the history (with the seconds the exam took) and for the exam tile.
	 */
	void finishExam()
	{
		long now = ErUtil.adjustedNowUtc();
		int score = mExam.getExamScores();
		mExam.saveHistory(now, (int) (now - mStart));
		Pref.instance().setStringOfCurUser("exam_last_bkid", mBkid);
		Pref.instance().setIntOfCurUser("exam_last_score", score);
		Pref.instance().setLongOfCurUser("exam_last_time", now);
		((TextView) findViewById(R.id.quiz_info)).setText(getString(R.string.quiz_score, score));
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
