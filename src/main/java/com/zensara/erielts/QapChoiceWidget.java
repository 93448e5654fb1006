/*
 * Builds a multiple-choice list in which the record's own answer is inserted among the candidates'
 * answers at the right-answer index. The setters come first; render then creates one item per
 * option. A tap stores the chosen index, marks the items through showAnswer and tells the listener
 * whether the choice equals the right index. With atoq set, each option shows the question side of
 * its record instead of the answer.
 */
package com.zensara.erielts;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zensara.database.krecord.Krecord;
import com.zensara.view.question.CandidateItemView;
import com.zensara.view.question.QaView;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of a listening question: the record's answer among those of the candidates; a
 * choice is the user's answer, told to the listener.
 */
public class QapChoiceWidget extends LinearLayout
{
	private Krecord mKrecord;
	private List<Krecord> mCandidates = new ArrayList<Krecord>();
	/**
	 * -1 means unset; render replaces any out-of-range value with 0.
	 */
	private int mRightAnswer = -1;
	/**
	 * Stays -1 until a choice is made, so no item is marked as the user's.
	 */
	private int mUserAnswer = -1;
	private boolean mAtoq;
	private QaView.QaListener mListener;
	private final List<CandidateItemView> mItems = new ArrayList<CandidateItemView>();

	public QapChoiceWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setKrecord(Krecord krecord)
	{
		mKrecord = krecord;
	}

	public void setCandidate(List<Krecord> candidates)
	{
		mCandidates = candidates == null ? new ArrayList<Krecord>() : candidates;
	}

	public void setDtype(int dtype)
	{
	}

	public void setQtype(int qtype)
	{
	}

	public void setAtoq(boolean atoq)
	{
		mAtoq = atoq;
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

	public void setQaListener(QaView.QaListener listener)
	{
		mListener = listener;
	}

	private String text(Krecord krecord)
	{
		return QaView.simplifyAnswer(mAtoq ? krecord.question : krecord.answer, true, "");
	}

	/**
	 * One option a candidate, the record's own at the right answer's place (the first if unset).
	 */
	public void render()
	{
		removeAllViews();
		mItems.clear();
		List<Krecord> options = new ArrayList<Krecord>(mCandidates);
		// An index equal to the candidate count is kept and puts the record last: with 3
		// candidates and right answer 3, the record is the fourth option, while a right answer of
		// 5 becomes 0 and the record comes first.
		if (mRightAnswer < 0 || mRightAnswer > options.size())
			mRightAnswer = 0;
		options.add(mRightAnswer, mKrecord);
		for (int i = 0; i < options.size(); i++)
		{
			CandidateItemView item = new CandidateItemView(getContext(), i, false, i != mRightAnswer, 13);
			item.updateText(text(options.get(i)));
			item.updateOptoionChoice(true);
			item.setOnOptionItemSelectedListener(this::choose);
			mItems.add(item);
			addView(item);
		}
	}

	private void choose(int index)
	{
		// Stored before showAnswer so that the chosen item is marked as the user's.
		mUserAnswer = index;
		showAnswer(true, false, false);
		if (mListener != null)
		{
			Bundle answer = new Bundle();
			answer.putInt("userAnswer", index);
			mListener.onAnswerDone(index == mRightAnswer, answer);
		}
	}

	public void showAnswer(boolean show, boolean simple, boolean speak)
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			// With show false, every marking flag is off except the second sub-line argument,
			// which always tells whether the item is the right one.
			mItems.get(i).showPrefix(show && i == mUserAnswer, show && i == mRightAnswer);
			mItems.get(i).showSubLine(show && (i == mRightAnswer || i == mUserAnswer), i == mRightAnswer);
		}
	}
}
