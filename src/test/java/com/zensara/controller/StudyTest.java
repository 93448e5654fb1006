/*
 * Tests studying over the fixture book that DataFixture.install writes. The first test drives
 * StudyController through batches of cards and saves the results. It then checks each word's
 * level, its next review time, and which words are due once Pref's time difference moves the clock
 * forward. A second test feeds StudyAlgorithm passes directly and reads the order of cards and the
 * reports it gives to a recording listener. The screen tests open StudyFragment inside
 * ErFragmentActivity. They check the end-of-session message and stored values, and the messages
 * shown when the free date has passed or a visitor has too many learnt words.
 */
package com.zensara.controller;

import static com.zensara.DataFixture.BOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.StandIn;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.controller.learn.LearnNotify;
import com.zensara.controller.learn.StudyAlgorithm;
import com.zensara.controller.learn.StudyAlgorithmInterface;
import com.zensara.controller.learn.StudyController;
import com.zensara.database.Database;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.fragment.StudyFragment;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;
import com.zensara.util.fileutil.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudyTest
{
	@Before
	public void setUp() throws Exception
	{
		DataFixture.install();
	}

	/**
	 * Reads one word's level from the user database by krid. The krid is pasted into the SQL, so
	 * it must not contain quotes.
	 */
	private static int level(String krid)
	{
		return Database.instance().Mems().getIntBySql("select level from userDb.mems where krid = '" + krid + "'");
	}

	@Test
	public void aSessionSavesLevelsAndNextReviewsAndTheCardsComeBackForReview() throws Exception
	{
		final List<Integer> notices = new ArrayList<Integer>();
		StudyController study = StudyController.instance();
		study.addObserver((o, data) -> notices.add(((LearnNotify) data).m_id));
		// Studying starts asynchronously, so the test waits for NOTIFY_STARTED before reading
		// counts or cards.
		study.start(1, 3, 0, BOOK, new ArrayList<Integer>());
		DataFixture.waitFor(() -> notices.contains(StudyController.NOTIFY_STARTED));
		// the book's five new words
		assertEquals(5, study.totalCount());

		// two batches (the three new words asked for, then the rest); banana not known, then
		// known when the others of its batch are done
		List<String> shown = new ArrayList<String>();
		// Answers are given in card order: 1 means known, 0 means not known. Traced, they give
		// apple 1, banana 0, cherry 1, banana again 1, date 1, elder 1.
		int[] answers = { 1, 0, 1, 1, 1, 1 };
		// The loads cap ends the loop even if batches keep coming. The first two values of the
		// batch argument and the answers decide how many loads actually happen.
		for (int i = 0, loads = 0; i < answers.length && loads < 3;)
		{
			// next() returning false ends a batch. The notices are cleared before continueStudy,
			// so the wait sees only the new NOTIFY_STARTED.
			if (!study.next())
			{
				assertTrue(shown.toString(), study.hasMore());
				notices.clear();
				loads++;
				study.continueStudy();
				DataFixture.waitFor(() -> notices.contains(StudyController.NOTIFY_STARTED));
				continue;
			}
			shown.add(study.getItem().question);
			study.learnAs(answers[i++], 5);
		}
		assertFalse(study.next());
		assertEquals(notices.toString(), "[apple, banana, cherry, banana, date, elder]", shown.toString());
		// All five words end known, including banana after its repeat.
		assertEquals(5, study.passedCount());
		study.saveMem();
		// saveMem writes asynchronously. Elder, the last word, having a positive level shows the
		// write has finished.
		DataFixture.waitFor(() -> level(DataFixture.krid(4)) > 0);

		assertEquals(1, level(DataFixture.krid(0)));
		// Banana also lands on level 1 although it was missed once.
		assertEquals(1, level(DataFixture.krid(1)));
		long nrt = Database.instance().Mems().getIntBySql("select nrt from userDb.mems where krid = '" + DataFixture.krid(0) + "'");
		long now = ErUtil.adjustedNowUtc();
		// level 1: 600 s, give or take a fifth
		assertTrue(nrt >= now + 480 - 5 && nrt <= now + 720);
		assertEquals(0, MemModel.instance().krecordsCountOfReview(BOOK));
		// an hour later the four known at once are due; banana, not known once, two hours after
		Pref.instance().setTimeDiff(3600);
		assertEquals(4, Database.instance().Krecords().krecordsCountOfReview(BookModel.instance().getBook(BOOK)));
		Pref.instance().setTimeDiff(3 * 3600);
		assertEquals(5, Database.instance().Krecords().krecordsCountOfReview(BookModel.instance().getBook(BOOK)));
	}

	/**
	 * Records the algorithm's callbacks as strings in call order. removeItem is ignored, so its
	 * calls never show up in events.
	 */
	static class Recorder implements StudyAlgorithmInterface
	{
		final List<String> events = new ArrayList<String>();

		public void addItem(int index, int count)
		{
			events.add("add " + index + "+" + count);
		}

		public void passed(int index, int passed, int noTimes)
		{
			events.add("passed " + index + " " + passed + " " + noTimes);
		}

		public void removeItem(int index)
		{
		}

		public void finishStudy()
		{
			events.add("finish");
		}
	}

	@Test
	public void theAlgorithmRepeatsCardsNotKnownAndReportsEachOnce()
	{
		Recorder recorder = new Recorder();
		StudyAlgorithm algorithm = new StudyAlgorithm(recorder);
		// Six cards with a first batch of four produces the "add 0+4" report.
		algorithm.setSize(6, 4);
		assertEquals(0, algorithm.next());
		// A pass of 0 is not reported now. The card is queued again and reported later with
		// noTimes 1.
		algorithm.pass(0);
		assertEquals(1, algorithm.next());
		// -1 is reported at once and counts as skipped, not passed.
		algorithm.pass(-1);
		assertEquals(2, algorithm.next());
		algorithm.pass(1);
		assertEquals(3, algorithm.next());
		algorithm.pass(2);
		// card 0 comes back after the three others
		assertEquals(0, algorithm.next());
		algorithm.pass(1);
		// the batch is done: the index past it; then a second batch
		assertEquals(4, algorithm.next());
		algorithm.addSize(2);
		assertEquals(4, algorithm.next());
		algorithm.pass(0);
		// stop() reports the open card 4 with its 0 result, which is why "passed 4 0 1" appears
		// after "add 4+2".
		algorithm.stop();
		assertEquals("[add 0+4, passed 1 -1 0, passed 2 1 0, passed 3 2 0, passed 0 1 1, add 4+2, passed 4 0 1]",
				recorder.events.toString());
		// Cards 2, 3 and 0 count as passed. Card 1's -1 is the one skip, and card 4's 0 counts as
		// neither.
		assertEquals(3, algorithm.passedCount());
		assertEquals(1, algorithm.skipedCount());
		// After stop, next() returns the size, 6, and finish has been reported.
		assertEquals(6, algorithm.next());
		assertTrue(recorder.events.contains("finish"));
	}

	private FragmentActivity studyScreen()
	{
		// The host activity reads the fragment class name and its arguments bundle from these
		// extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", StudyFragment.class.getName()).putExtra("args", new Bundle());
		return Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().get();
	}

	@Test
	public void theStudyScreenShowsEachCardsAnswerAndEndsWithTheDaysCountForTheShareTile() throws Exception
	{
		// the words' voices are here: Answer speaks them
		for (Krecord word : KrecordModel.instance().getKrecords(BOOK, 0, 10))
			FileUtil.saveContentToFile(StaticFileDownloader.getVoiceFileLocalPath(word), "mp3");
		StandIn.hostSound();
		UserModel.instance().setCurBkid(BOOK);
		// A free date ten days ahead keeps the study open. The expired case below uses a date in
		// the past.
		Pref.instance().setInt("explimit_free_date", (int) ErUtil.adjustedNowUtc() + 86400 * 10);
		FragmentActivity screen = studyScreen();
		DataFixture.waitFor(() -> screen.findViewById(R.id.study_card) != null
				&& ((android.view.ViewGroup) screen.findViewById(R.id.study_card)).getChildCount() > 0);
		// Each round reveals the card and marks it known. The loop ends when the session view
		// hides, after the five words, or after ten rounds.
		for (int i = 0; i < 10 && screen.findViewById(R.id.study_session).getVisibility() == android.view.View.VISIBLE; i++)
		{
			screen.findViewById(R.id.study_show).performClick();
			screen.findViewById(R.id.study_known).performClick();
			DataFixture.waitFor(() -> true);
		}
		// The done message is formatted with the count of words studied, here 5.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.study_done, 5), message(screen));
		assertEquals(5, Pref.instance().getIntOfCurUser("pref_last_learn_count", 0));
		assertTrue(Pref.instance().getStringOfCurUser("last_learn_krecord_info", "").contains("http://m.learnsite.example/krecord/"));
	}

	private static String message(FragmentActivity screen)
	{
		return ((TextView) screen.findViewById(R.id.study_message)).getText().toString();
	}

	@Test
	public void thePeriodAndTheVisitorLimitStopTheStudy() throws Exception
	{
		UserModel.instance().setCurBkid(BOOK);
		// the free period ended (the server's free date is in the past)
		Pref.instance().setInt("explimit_free_date", (int) ErUtil.adjustedNowUtc() - 60);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.study_expired), message(studyScreen()));

		// in the period, a visitor past the limit
		Pref.instance().setInt("explimit_free_date", (int) ErUtil.adjustedNowUtc() + 86400 * 10);
		Pref.instance().setUserId(Pref.instance().visitorId());
		// The current book is set again after switching to the visitor user.
		UserModel.instance().setCurBkid(BOOK);
		// The 501 generated rows take the visitor past the limit in the test's comment.
		Database.instance().Mems().update(new String[] { "_id", "kbiid", "level", "krid" }, rows(501));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.study_visitor_limit), message(studyScreen()));
	}

	private static String rows(int count)
	{
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < count; i++)
			rows.append(String.format("5f0000000000000000%06x,%d,3,5f0000000000000000%06x\n", i, DataFixture.KBIID, i));
		return rows.toString();
	}
}
