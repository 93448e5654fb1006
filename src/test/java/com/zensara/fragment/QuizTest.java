/*
 * Drives the exam and vocabulary evaluation screens through whole runs on the fixture's book. The
 * tests pick options by walking the question's view tree, and then check the score text, the
 * answer card colours, the saved preferences and the data for sync. Each matching home tile is
 * built before the run and paused and resumed afterwards, so it shows the stored result. One test
 * checks how options with pictures are laid out, and how a picture record is built as a question.
 */
package com.zensara.fragment;

import static com.zensara.DataFixture.BOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.database.Database;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.EvaluateOptionActivity;
import com.zensara.erielts.ExamEntryActivity;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.view.answercardview.AnswerCardView;
import com.zensara.view.question.CandidateItemView;
import com.zensara.view.question.ImageFrame;
import com.zensara.view.question.QaCreator;
import com.zensara.view.question.QaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuizTest
{
	@Before
	public void setUp() throws Exception
	{
		DataFixture.install();
		// Every test works on the fixture's book as the current book.
		UserModel.instance().setCurBkid(BOOK);
	}

	/**
	 * Collects CandidateItemView instances depth-first, in child order, without looking inside a
	 * found option.
	 */
	static void options(View view, List<CandidateItemView> found)
	{
		if (view instanceof CandidateItemView)
			found.add((CandidateItemView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				options(((ViewGroup) view).getChildAt(i), found);
	}

	/**
	 * Chooses the option at index of the question shown.
	 */
	static void choose(android.app.Activity activity, int index)
	{
		// The index counts the options in the order that options() finds them. The looper is then
		// idled for 250 ms so that delayed handling of the click has run before the next step.
		List<CandidateItemView> found = new ArrayList<CandidateItemView>();
		options(activity.findViewById(R.id.quiz_question), found);
		found.get(index).performClick();
		ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void anExamScoresItsAnswersAndTheTileShowsIt() throws Exception
	{
		ActivityController<ErFragmentActivity> tile = tile(ExamBlock.class);
		// The tile is built before any exam, so it still shows that none has been taken.
		assertEquals("Last exam: none yet", text(tile, R.id.title));

		ExamEntryActivity exam = Robolectric.buildActivity(ExamEntryActivity.class).setup().get();
		TextView info = (TextView) exam.findViewById(R.id.quiz_info);
		// no finished words yet: the screen says so, and offers the options again
		exam.findViewById(R.id.quiz_start).performClick();
		// The start button showing again marks the end of the failed attempt.
		DataFixture.waitFor(() -> exam.findViewById(R.id.quiz_start).getVisibility() == View.VISIBLE);
		assertEquals(exam.getString(R.string.exam_empty), info.getText().toString());
		// all the book's words, whatever their level
		((Spinner) exam.findViewById(R.id.quiz_range)).setSelection(2);
		ShadowLooper.idleMainLooper();
		// Idling lets the spinner's listener run, and range index 2 is then saved.
		assertEquals(2, Pref.instance().getInt("examOptionQuestionRange", 0));
		exam.findViewById(R.id.quiz_start).performClick();
		DataFixture.waitFor(() -> info.getText().toString().startsWith("Question 1 of 5"));
		assertEquals("Question 1 of 5", info.getText().toString());
		for (int i = 0; i < 5; i++)
		{
			int right = ((QaView) ((ViewGroup) exam.findViewById(R.id.quiz_question)).getChildAt(0)).getRightAnswer();
			// three right, two wrong (a drawn distractor may be left out, so the first options are used)
			choose(exam, i < 3 ? right : (right == 0 ? 1 : 0));
			// Each answer is followed by a tap on Next, and the fifth Next ends the exam.
			exam.findViewById(R.id.quiz_next).performClick();
		}
		assertEquals("Your score: 60", info.getText().toString());
		// the answer card's numbers tell right from wrong
		android.widget.Adapter card = ((AnswerCardView) exam.findViewById(R.id.quiz_card)).getGridView().getAdapter();
		// Card item 0 is a right answer and item 4 a wrong one, so their colours differ.
		assertEquals(exam.getResources().getColor(R.color.answer_right_color), ((TextView) card.getItem(0)).getCurrentTextColor());
		assertEquals(exam.getResources().getColor(R.color.answer_wrong_color), ((TextView) card.getItem(4)).getCurrentTextColor());
		assertEquals(60, Pref.instance().getIntOfCurUser("exam_last_score", 0));
		assertEquals(BOOK, Pref.instance().getStringOfCurUser("exam_last_bkid", ""));
		// The data for sync holds the score as a quoted string.
		assertTrue(UserModel.instance().userExamDataForSync().contains("\"score\":\"60\""));

		// the tile, shown again
		tile.pause().resume();
		// Pausing and resuming makes the tile show the stored score and book.
		assertEquals("Score: 60", text(tile, R.id.score));
		assertEquals("Last exam: Fruit", text(tile, R.id.title));
	}

	@Test
	public void aPictureChoiceShowsEachOptionsPictureWholeAndAPictureRecordIsTheQuestion() throws Exception
	{
		// each word's picture is here
		List<Krecord> words = Database.instance().Krecords().getKrecords(BookModel.instance().currentBook(), 0, 5);
		// Writes a 20 by 20 PNG at each of the first five words' picture paths, so that each
		// option has an image to load.
		for (Krecord word : words)
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(StaticFileDownloader.getWpicFileLocalPath(word)))
			{
				android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			}
		// visible() gives the views a layout, which is needed for the width checks below.
		ExamEntryActivity exam = Robolectric.buildActivity(ExamEntryActivity.class).setup().visible().get();
		((Spinner) exam.findViewById(R.id.quiz_range)).setSelection(2);
		ShadowLooper.idleMainLooper();
		exam.findViewById(R.id.quiz_start).performClick();
		DataFixture.waitFor(() -> ((TextView) exam.findViewById(R.id.quiz_info)).getText().toString().startsWith("Question 1"));
		List<CandidateItemView> found = new ArrayList<CandidateItemView>();
		options(exam.findViewById(R.id.quiz_question), found);
		assertTrue(found.size() > 1);
		// each option shows its picture in place of its text, as the right one does; with the
		// user's setting, the text too, and both fit
		for (boolean text : new boolean[] { false, true })
		{
			// The per-user boolean is changed, and the looper is idled so that the options restyle
			// before they are measured.
			Pref.instance().setBooleanOfCurUser("pref_study_qaexampic_show_text", text);
			ShadowLooper.idleMainLooper();
			for (CandidateItemView option : found)
			{
				ViewGroup line = (ViewGroup) option.getChildAt(0);
				assertTrue(line.getChildAt(1).getWidth() > 0);
				// Child 1 of each option's row is its picture, and it always has a width. Child 2
				// is its text, which is shown with a width only when the setting is on.
				assertEquals(text, line.getChildAt(2).getVisibility() == View.VISIBLE && line.getChildAt(2).getWidth() > 0);
			}
		}

		// a picture record: its picture is the question, in the exam's frame
		Krecord picture = words.get(0);
		picture.qtype = 1;
		picture.notes1 = "(1)200x150";
		// A question view is built directly, outside the exam flow, and the record's fields are
		// changed first to make it a picture record.
		QaView question = QaCreator.instance().createQa(exam, 15, 4);
		Bundle options = new Bundle();
		options.putInt(QaCreator.RIGHT_ANSWER, 0);
		options.putInt(QaCreator.USER_ANSWER, -1);
		// The distractors are words 1 to 3, since subList(1, 4) ends before index 4.
		QaCreator.instance().resetQuestionWithData(question, picture, words.subList(1, 4), options);
		// The question's view with id 101 is the image frame.
		assertTrue(question.findViewById(101) instanceof ImageFrame);
		// The question view is released once checked.
		question.release();
	}

	/**
	 * A tile on its own screen.
	 */
	static ActivityController<ErFragmentActivity> tile(Class<?> tile)
	{
		// Returns the controller rather than the activity, so that tests can pause and resume the
		// tile later.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class).putExtra("className", tile.getName());
		return Robolectric.buildActivity(ErFragmentActivity.class, intent).setup();
	}

	/**
	 * Reads the text of the TextView with the given id on the tile's screen.
	 */
	static String text(ActivityController<ErFragmentActivity> tile, int id)
	{
		return ((TextView) tile.get().findViewById(id)).getText().toString();
	}

	@Test
	public void anEvaluationEstimatesTheVocabularyAndTheTileShowsIt() throws Exception
	{
		// the four evaluation books, here four times the fixture's book
		Database.instance().EstvocabBooks().update(DataFixture.json("[{\"_id\":\"e1\",\"id\":1,\"kbiid\":1,\"bkids\":\""
				+ BOOK + "," + BOOK + "," + BOOK + "," + BOOK + "\"}]"));
		ActivityController<ErFragmentActivity> tile = tile(EvaluateBlock.class);
		EvaluateOptionActivity evaluation = Robolectric.buildActivity(EvaluateOptionActivity.class).setup().get();
		evaluation.findViewById(R.id.quiz_start).performClick();
		TextView info = (TextView) evaluation.findViewById(R.id.quiz_info);
		DataFixture.waitFor(() -> info.getText().toString().startsWith("Question 1 of"));
		// Each question is answered right. The loop stops when the info no longer starts with
		// "Question", and it never runs more than 20 times.
		for (int i = 0; i < 20 && info.getText().toString().startsWith("Question"); i++)
			choose(evaluation, ((QaView) ((ViewGroup) evaluation.findViewById(R.id.quiz_question)).getChildAt(0)).getRightAnswer());
		assertTrue(info.getText().toString(), info.getText().toString().startsWith("Your vocabulary: about "));
		int score = Pref.instance().getIntOfCurUser("evaluate_last_score", -1);
		// The text must contain the estimate stored in the preferences, whose default of -1 would
		// not match a real run.
		assertEquals("Your vocabulary: about " + score + " words", info.getText().toString());
		assertEquals(1, Pref.instance().getIntOfCurUser("evaluate_last_kbid", 0));
		// The kbid 1 stored above and the sync data's "kbiid" both come from the row's kbiid.
		assertTrue(UserModel.instance().userEvaluateDataForSync().contains("\"kbiid\":\"1\""));
		tile.pause().resume();
		// After a resume, the tile's score shows the same estimate.
		assertEquals(String.valueOf(score), text(tile, R.id.score));
	}
}
