/*
 * Runs one study session of the current book against the shared StudyController. onCreateView
 * picks the first blocking message (no book, checkDateForUpdate of 0, activation, visitor limit)
 * and stops there if any applies; otherwise it wires the buttons, creates the timer and calls
 * start. The controller then drives the screen through update, whose started notice starts the
 * timer and shows the first card. Each answer then advances through nextCard until finish saves
 * the session and lists its words.
 */
package com.zensara.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.controller.learn.LearnNotify;
import com.zensara.controller.learn.StudyController;
import com.zensara.controller.learn.StudyTimerController;
import com.zensara.database.books.Book;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.learn.LearnAllListAdapter;
import com.zensara.model.learn.LearnOptionModel;
import com.zensara.model.learn.StudyModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;
import com.zensara.view.question.QaCreator;
import com.zensara.view.question.QaView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Study and review of the current book: first the learning period and the activation and visitor
 * limits; then the session's cards, answered known or not known, with the timer; at the end the
 * list of the session's words.
 */
public class StudyFragment extends ErFragment implements Observer
{
	/**
	 * Caps the new words per session: start passes the smaller of this and the unlearned count, so
	 * 35 unlearned gives 20 and 7 gives 7.
	 */
	static final int NEW_WORDS = 20;
	static final int IDLE_SECONDS = 120;

	private StudyController mStudy;
	private StudyTimerController mTimer;
	/**
	 * Reused across cards of the same question type; saveLastLearn reads the record of the last
	 * card shown.
	 */
	private QaView mCard;
	private Book mBook;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.study_fragment, container, false);
		mStudy = StudyController.instance();
		mBook = BookModel.instance().currentBook();
		// The first condition that holds wins, and the null book is tested first so the later
		// tests never read kbiid of a missing book.
		int stop = mBook == null ? R.string.home_no_book
				: mStudy.checkDateForUpdate() == 0 ? R.string.study_expired
				: mStudy.checkActivateState(mBook.kbiid) ? R.string.study_not_activated
				: mStudy.checkVisitorState(mBook.kbiid) ? R.string.study_visitor_limit : 0;
		if (stop != 0)
		{
			message(getString(stop));
			// Returning here leaves mTimer null, which makes onDestroy skip saving a session that
			// never started.
			return mRootView;
		}
		mRootView.findViewById(R.id.study_known).setOnClickListener(v -> answer(1));
		mRootView.findViewById(R.id.study_unknown).setOnClickListener(v -> answer(0));
		mRootView.findViewById(R.id.study_show).setOnClickListener(v -> mCard.showAnswer(true, false, true));
		mTimer = new StudyTimerController(IDLE_SECONDS);
		mTimer.attachTextView((TextView) mRootView.findViewById(R.id.study_timer));
		start();
		return mRootView;
	}

	private void message(String text)
	{
		TextView message = (TextView) mRootView.findViewById(R.id.study_message);
		message.setText(text);
		message.setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.study_session).setVisibility(View.GONE);
	}

	/**
	 * The new words (up to NEW_WORDS) and the reviews due, of the study option set.
	 */
	private void start()
	{
		LearnOptionModel options = new LearnOptionModel();
		options.setBkid(mBook.bkid);
		// A stored default of 0 falls back to OPTION_NEW_REVIEW.
		int option = options.getDefaultStudyOption() == 0 ? StudyModel.OPTION_NEW_REVIEW : options.getDefaultStudyOption();
		// Registered before start so that any notice start sends reaches update.
		mStudy.addObserver(this);
		try
		{
			mStudy.start(option, Math.min(NEW_WORDS, options.getUnLearnedCount()), options.getReviewCount(), mBook.bkid,
					new ArrayList<Integer>());
		}
		catch (Exception e)
		{
			// A failing start replaces the session with the exception text.
			message(e.toString());
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		LearnNotify notify = (LearnNotify) data;
		if (notify.m_id == StudyController.NOTIFY_STARTED)
		{
			mTimer.start();
			nextCard();
		}
		else if (notify.m_id == StudyController.NOTIFY_FINISH_NODATA)
			message(getString(R.string.study_nothing));
	}

	void answer(int action)
	{
		mStudy.learnAs(action, mTimer.pressTimer());
		nextCard();
	}

	/**
	 * The next card, or the next batch, or the end of the session.
	 */
	private void nextCard()
	{
		// When the current batch is spent but more remain, continueStudy is called and this method
		// shows nothing itself.
		if (mStudy.next())
			show(mStudy.getItem());
		else if (mStudy.hasMore())
			mStudy.continueStudy();
		else
			finish();
	}

	private void show(Krecord krecord)
	{
		FrameLayout holder = (FrameLayout) mRootView.findViewById(R.id.study_card);
		// The card view is rebuilt only for the first card or a new question type; the old one is
		// released before the holder is emptied.
		if (mCard == null || mCard.getQtype() != krecord.qtype)
		{
			if (mCard != null)
				mCard.release();
			holder.removeAllViews();
			mCard = QaCreator.instance().createQa(getActivity(), krecord.qtype, 2);
			holder.addView(mCard);
		}
		QaCreator.instance().resetQuestionWithData(mCard, krecord, mStudy.randomSampling(3), null);
		((TextView) mRootView.findViewById(R.id.study_progress)).setText(getString(R.string.study_progress,
				mStudy.passedCount(), mStudy.totalCount(), mStudy.currentRankName()));
	}

	/**
	 * Saves the session, and for the share tile what it learnt, and shows its words.
	 */
	private void finish()
	{
		mTimer.stop();
		mStudy.saveMem();
		// Skipped when nothing passed, so such a session leaves the share tile's day count and
		// sample word unchanged.
		if (mStudy.passedCount() > 0)
			saveLastLearn();
		String[] unlearned = mStudy.unLearnedKrids();
		mRootView.findViewById(R.id.study_session).setVisibility(View.GONE);
		ListView list = (ListView) mRootView.findViewById(R.id.study_list);
		list.setAdapter(new LearnAllListAdapter(getActivity(), mBook.bkid, unlearned));
		list.setVisibility(View.VISIBLE);
		((TextView) mRootView.findViewById(R.id.study_message)).setText(getString(R.string.study_done, mStudy.passedCount()));
		mRootView.findViewById(R.id.study_message).setVisibility(View.VISIBLE);
	}

	/**
	 * What the share tile tells of the day: when a session last ended, the words learnt today,
	 * and one of them with its picture.
	 */
	private void saveLastLearn()
	{
		Pref pref = Pref.instance();
		int now = (int) ErUtil.adjustedNowUtc();
		// Timestamps divided by 86400 give UTC day numbers: a last ts of 172900 and a now of
		// 200000 are both day 2, so the earlier count carries on; a last ts of 86000 (day 0)
		// restarts it at 0.
		int today = pref.getIntOfCurUser("pref_last_learn_ts", 0) / 86400 == now / 86400
				? pref.getIntOfCurUser("pref_last_learn_count", 0) : 0;
		pref.setIntOfCurUser("pref_last_learn_ts", now);
		pref.setIntOfCurUser("pref_last_learn_count", today + mStudy.passedCount());
		StringBuilder picture = new StringBuilder();
		pref.setStringOfCurUser("last_learn_krecord_info", KrecordModel.instance().getKrecordInfoForWeibo(mCard.getKrecord(), picture));
		pref.setStringOfCurUser("last_learn_krecord_pic", picture.toString());
	}

	@Override
	public void onDestroy()
	{
		// mStudy is set before the start checks, while mTimer is set only after they all pass.
		if (mStudy != null)
		{
			mStudy.deleteObserver(this);
			if (mTimer != null)
			{
				mStudy.saveMem();
				mStudy.stop();
				mTimer.stop();
			}
		}
		super.onDestroy();
	}
}
