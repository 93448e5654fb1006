package com.zensara.fragment;

import static com.zensara.DataFixture.BOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.controller.speaker.Speaker;
import com.zensara.database.Database;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.ImageActivity;
import com.zensara.erielts.KrecordSlideshowActivity;
import com.zensara.erielts.MarkWidget;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordDetailModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.question.ImageFrame;
import com.zensara.view.question.QaCreator;
import com.zensara.view.question.QaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest
{
	private List<Krecord> words;

	@Before
	public void setUp() throws Exception
	{
		DataFixture.install();
		words = KrecordModel.instance().getKrecords(BOOK, 0, 10);
	}

	private static FragmentActivity host(Class<?> fragment, Bundle args, Intent extras)
	{
		Intent intent = (extras == null ? new Intent() : extras).setClass(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", fragment.getName()).putExtra("args", args);
		FragmentActivity activity = Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static ListView notebook() throws InterruptedException
	{
		Bundle args = new Bundle();
		args.putString("bkid", BookModel.instance().noteBookId());
		ListView list = (ListView) host(BookFragment.class, args, null).findViewById(R.id.book_records);
		DataFixture.waitFor(() -> list.getAdapter().getCount() > 1);
		return list;
	}

	@Test
	public void theNotebookListsItsRecordsAndATapOpensTheViewerThatPages() throws Exception
	{
		NoteKrecordModel.instance().addNote(words.get(1));
		NoteKrecordModel.instance().addNote(words.get(3));
		ListView list = notebook();
		assertEquals(2, list.getAdapter().getCount());
		KrecordListItem row = (KrecordListItem) list.getAdapter().getView(0, null, list);
		assertTrue(row.getKrecord().question.equals("date") || row.getKrecord().question.equals("banana"));

		row.performClick();
		Intent viewer = Shadows.shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
		FragmentActivity activity = Robolectric.buildActivity(ErFragmentActivity.class, viewer).setup().get();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(shown(activity, row.getKrecord().question));
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager.getCurrentItem());
	}

	static boolean shown(FragmentActivity activity, String text)
	{
		return StartPagerTest.withText(activity.getWindow().getDecorView(), text) != null;
	}

	@Test
	public void everyQuestionTypeRendersFromARecord()
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		for (int qtype : new int[] { 0, 1, 4, 6, 13, 15, 16 })
		{
			Krecord record = words.get(0).clone();
			// the exam choices (15, 16) ask a plain record
			record.qtype = qtype == 15 || qtype == 16 ? 0 : qtype;
			QaView view = QaCreator.instance().createQa(activity, qtype, 3);
			QaCreator.instance().resetQuestionWithData(view, record, new ArrayList<Krecord>(words.subList(1, 4)), null);
			assertTrue("qtype " + qtype, view.getChildCount() > 0);
		}
	}

	@Test
	public void theMarkMenuSetsTheRecordsLevel()
	{
		MarkWidget menu = new MarkWidget(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		menu.setKrecord(words.get(2));
		StartPagerTest.withText(menu, "已完成").performClick();
		assertEquals(10, Database.instance().Krecords().memsByKrecord(words.get(2)).mem.level);
		StartPagerTest.withText(menu, "Add to the notebook").performClick();
		assertTrue(NoteKrecordModel.instance().isNoted(words.get(2).krid));
	}

	@Test
	public void aRecordsPicturesOpen()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("bkid", BOOK)
				.putExtra("krid", words.get(0).krid).putExtra("title", "apple").putExtra("notes1", "(1)200x150,(2)200x150")
				.putExtra("index", 1);
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		assertEquals("apple", activity.getTitle().toString());
		assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageFrame);
	}

	@Test
	public void theSlideshowStepsThroughTheList()
	{
		KrecordDetailModel.instance().setBookKrecords(KrecordModel.instance().getBookKrecords(BOOK, 0, 0, 0, false));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KrecordSlideshowActivity.class).putExtra("bkid", BOOK)
				.putExtra("playlistcontent", true).putExtra("startindex", 1);
		KrecordSlideshowActivity show = Robolectric.buildActivity(KrecordSlideshowActivity.class, intent).setup().get();
		assertEquals(1, show.currentIndex());
		assertEquals("2/5", ((TextView) show.findViewById(R.id.slideshow_counter)).getText().toString());
		ShadowLooper.idleMainLooper(4100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(2, show.currentIndex());
		show.findViewById(R.id.slideshow_previous).performClick();
		assertEquals(1, show.currentIndex());
	}

	@Test
	public void speakingPlaysTheRecordsVoice()
	{
		Krecord apple = words.get(0);
		String voice = StaticFileDownloader.getVoiceFileLocalPath(apple);
		FileUtil.saveContentToFile(voice, "mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(500, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		assertTrue(Speaker.instance().speakForMe(apple, false));
		assertNotNull(players.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(players.get(0)).getState());
	}
}
