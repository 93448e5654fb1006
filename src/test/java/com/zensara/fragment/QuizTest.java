package com.zensara.fragment;

import static com.zensara.DataFixture.BOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.database.Database;
import com.zensara.erielts.EvaluateOptionActivity;
import com.zensara.erielts.ExamEntryActivity;
import com.zensara.erielts.R;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.view.question.CandidateItemView;
import com.zensara.view.question.QaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		UserModel.instance().setCurBkid(BOOK);
	}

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
		List<CandidateItemView> found = new ArrayList<CandidateItemView>();
		options(activity.findViewById(R.id.quiz_question), found);
		found.get(index).performClick();
		ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void anExamScoresItsAnswersAndTheTileShowsIt() throws Exception
	{
		// all the book's words, whatever their level
		Pref.instance().setInt("examOptionQuestionRange", 2);
		ExamEntryActivity exam = Robolectric.buildActivity(ExamEntryActivity.class).setup().get();
		exam.findViewById(R.id.quiz_start).performClick();
		TextView info = (TextView) exam.findViewById(R.id.quiz_info);
		DataFixture.waitFor(() -> info.getText().toString().startsWith("Question 1 of 5"));
		assertEquals("Question 1 of 5", info.getText().toString());
		for (int i = 0; i < 5; i++)
		{
			int right = ((QaView) ((ViewGroup) exam.findViewById(R.id.quiz_question)).getChildAt(0)).getRightAnswer();
			// three right, two wrong (a drawn distractor may be left out, so the first options are used)
			choose(exam, i < 3 ? right : (right == 0 ? 1 : 0));
			exam.findViewById(R.id.quiz_next).performClick();
		}
		assertEquals("Your score: 60", info.getText().toString());
		assertEquals(60, Pref.instance().getIntOfCurUser("exam_last_score", 0));
		assertEquals(BOOK, Pref.instance().getStringOfCurUser("exam_last_bkid", ""));
		assertTrue(UserModel.instance().userExamDataForSync().contains("\"score\":\"60\""));

		assertEquals("Score: 60", tileText(ExamBlock.class, R.id.score));
	}

	/**
	 * The text of a tile's view.
	 */
	static String tileText(Class<?> tile, int id)
	{
		android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				com.zensara.erielts.ErFragmentActivity.class).putExtra("className", tile.getName());
		return ((TextView) Robolectric.buildActivity(com.zensara.erielts.ErFragmentActivity.class, intent).setup().get()
				.findViewById(id)).getText().toString();
	}

	@Test
	public void anEvaluationEstimatesTheVocabularyAndTheTileShowsIt() throws Exception
	{
		// the four evaluation books, here four times the fixture's book
		Database.instance().EstvocabBooks().update(DataFixture.json("[{\"_id\":\"e1\",\"id\":1,\"kbiid\":1,\"bkids\":\""
				+ BOOK + "," + BOOK + "," + BOOK + "," + BOOK + "\"}]"));
		EvaluateOptionActivity evaluation = Robolectric.buildActivity(EvaluateOptionActivity.class).setup().get();
		evaluation.findViewById(R.id.quiz_start).performClick();
		TextView info = (TextView) evaluation.findViewById(R.id.quiz_info);
		DataFixture.waitFor(() -> info.getText().toString().startsWith("Question 1 of"));
		for (int i = 0; i < 20 && info.getText().toString().startsWith("Question"); i++)
			choose(evaluation, ((QaView) ((ViewGroup) evaluation.findViewById(R.id.quiz_question)).getChildAt(0)).getRightAnswer());
		assertTrue(info.getText().toString(), info.getText().toString().startsWith("Your vocabulary: about "));
		int score = Pref.instance().getIntOfCurUser("evaluate_last_score", -1);
		assertEquals("Your vocabulary: about " + score + " words", info.getText().toString());
		assertEquals(1, Pref.instance().getIntOfCurUser("evaluate_last_kbid", 0));
		assertTrue(UserModel.instance().userEvaluateDataForSync().contains("\"kbiid\":\"1\""));
		assertEquals(String.valueOf(score), tileText(EvaluateBlock.class, R.id.score));
	}
}
