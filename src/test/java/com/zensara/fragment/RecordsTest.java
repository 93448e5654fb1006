/*
 * Robolectric tests of word records: the notebook list and its viewer, paging of a long notebook,
 * a question view for each type, the mark menu, a record's pictures, the slideshow and voice
 * playback. Each test installs the fixture and reads the first records of the fixture book BOOK,
 * which the tests then pick by index. host starts any fragment in ErFragmentActivity by class name
 * with an args bundle, and notebook opens BookFragment on the note book's id and waits for its
 * list to fill. shown, imageFrame and appleRow are package-level helpers.
 */
package com.zensara.fragment;

import static com.zensara.DataFixture.BOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.controller.iamgetrimmer.ImageTrimmer;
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
import com.zensara.view.question.PictureInfoParser;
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

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest
{
	/**
	 * Read again for each test after the fixture is installed; tests pick records by index.
	 */
	private List<Krecord> words;

	@Before
	public void setUp() throws Exception
	{
		DataFixture.install();
		words = KrecordModel.instance().getKrecords(BOOK, 0, 10);
	}

	private static FragmentActivity host(Class<?> fragment, Bundle args, Intent extras)
	{
		// A given intent keeps its own extras and is pointed at ErFragmentActivity; className and
		// args are added in both cases.
		Intent intent = (extras == null ? new Intent() : extras).setClass(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", fragment.getName()).putExtra("args", args);
		FragmentActivity activity = Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().get();
		// Idling runs the work posted during setup before the caller looks at views.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static ListView notebook() throws InterruptedException
	{
		Bundle args = new Bundle();
		// The note book's id, so the list shows the notebook's records.
		args.putString("bkid", BookModel.instance().noteBookId());
		ListView list = (ListView) host(BookFragment.class, args, null).findViewById(R.id.book_records);
		// Waits for more than one row; every caller adds at least two notes first.
		DataFixture.waitFor(() -> list.getAdapter().getCount() > 1);
		return list;
	}

	@Test
	public void theNotebookListsItsRecordsAndATapOpensTheViewerThatPages() throws Exception
	{
		// Two notes added; the row check accepts either question, so their order is left open.
		NoteKrecordModel.instance().addNote(words.get(1));
		NoteKrecordModel.instance().addNote(words.get(3));
		ListView list = notebook();
		assertEquals(2, list.getAdapter().getCount());
		KrecordListItem row = (KrecordListItem) list.getAdapter().getView(0, null, list);
		assertTrue(row.getKrecord().question.equals("date") || row.getKrecord().question.equals("banana"));

		row.performClick();
		// The row starts the viewer by intent, and the recorded intent is then run as a new
		// activity.
		Intent viewer = Shadows.shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
		FragmentActivity activity = Robolectric.buildActivity(ErFragmentActivity.class, viewer).setup().get();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(shown(activity, row.getKrecord().question));
		// The counter reads 1/2, the first of the two notes.
		assertTrue(shown(activity, "1/2"));
		// Mark opens the mark menu, and its Cancel closes it
		activity.findViewById(R.id.markButton).performClick();
		// The mark menu is a PopupWindow, found as the latest one shown.
		PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		StartPagerTest.withText(menu.getContentView(), "Cancel").performClick();
		assertFalse(menu.isShowing());
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void aLongNotebookTakesItsNextPageOnTheUiThreadAsItScrollsDown() throws Exception
	{
		android.database.sqlite.SQLiteDatabase pack = Database.instance().krecordsDb(DataFixture.PKID);
		// A temp copy of record id 1 serves as the template for the new rows.
		pack.execSQL("create temp table note as select * from krDb_" + DataFixture.PKID + ".krecords where id = 1");
		List<Krecord> notes = new ArrayList<>();
		// 105 copies with ids 200 to 304 and _id note0 to note104, each read back as a Krecord for
		// the notebook.
		for (int i = 0; i < 105; i++)
		{
			pack.execSQL("update note set id = ?, _id = ?", new Object[] { 200 + i, "note" + i });
			pack.execSQL("insert into krDb_" + DataFixture.PKID + ".krecords select * from note");
			notes.add(KrecordModel.instance().getKrecord(BOOK, "note" + i, Krecord.KR_LOC_NORMAL));
		}
		NoteKrecordModel.instance().addNotes(notes);
		ListView list = notebook();
		// The first page holds 100 rows; the other 5 come with the next page.
		assertEquals(100, list.getAdapter().getCount());
		// Measures and lays the list out at 480 x 800 so that it has visible rows and a last row
		// to scroll to.
		Runnable layout = () -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
		};
		layout.run();
		// the last row scrolled to loads the next page; the rows change only on the UI thread, where
		// the list hears of them, not while the page loads
		list.setSelection(99);
		layout.run();
		// Waits until AsyncTask's pool is idle with an empty queue on five checks in a row, 10 ms
		// apart, so the page load has finished off the UI thread.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 5; Thread.sleep(10))
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		// Still 100, since the main looper, where the rows change, has not run yet.
		assertEquals(100, list.getAdapter().getCount());
		DataFixture.waitFor(() -> list.getAdapter().getCount() > 100);
		// The wait lets the main looper deliver the loaded page, bringing the rows to 105.
		assertEquals(105, list.getAdapter().getCount());
	}

	static boolean shown(FragmentActivity activity, String text)
	{
		// True when StartPagerTest.withText finds a view with the text anywhere under the window's
		// decor view.
		return StartPagerTest.withText(activity.getWindow().getDecorView(), text) != null;
	}

	@Test
	public void everyQuestionTypeRendersFromARecord()
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Each question type is built with createQa and filled from a copy of record 0.
		for (int qtype : new int[] { 0, 1, 4, 6, 13, 15, 16 })
		{
			Krecord record = words.get(0).clone();
			// the exam choices (15, 16) ask a plain record
			record.qtype = qtype == 15 || qtype == 16 ? 0 : qtype;
			QaView view = QaCreator.instance().createQa(activity, qtype, 3);
			// Records 1 to 3 are given as the other records.
			QaCreator.instance().resetQuestionWithData(view, record, new ArrayList<Krecord>(words.subList(1, 4)), null);
			// A type counts as rendered when its view has at least one child.
			assertTrue("qtype " + qtype, view.getChildCount() > 0);
		}
	}

	@Test
	public void theMarkMenuSetsTheRecordsLevel()
	{
		// The menu is built directly on a plain activity, not from a viewer.
		MarkWidget menu = new MarkWidget(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		menu.setKrecord(words.get(2));
		StartPagerTest.withText(menu, "已完成").performClick();
		// The finished entry sets the record's mem level to 10.
		assertEquals(10, Database.instance().Krecords().memsByKrecord(words.get(2)).mem.level);
		StartPagerTest.withText(menu, "Add to the notebook").performClick();
		assertTrue(NoteKrecordModel.instance().isNoted(words.get(2).krid));
	}

	static ImageFrame imageFrame(View view)
	{
		// Depth-first: returns the view itself if it is an ImageFrame, else the first one among
		// its children in order, or null when there is none.
		ImageFrame frame = view instanceof ImageFrame ? (ImageFrame) view : null;
		for (int i = 0; frame == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			frame = imageFrame(((ViewGroup) view).getChildAt(i));
		return frame;
	}

	static KrecordListItem appleRow(ListView list)
	{
		KrecordListItem row = (KrecordListItem) list.getAdapter().getView(0, null, list);
		// The two notes can come in either order, so apple is in row 0 or row 1.
		return row.getKrecord().question.equals("apple") ? row : (KrecordListItem) list.getAdapter().getView(1, null, list);
	}

	@Test
	public void aPictureRecordsNotesNameThePicturesOfItsRowItsViewerAndThePicturesScreen() throws Exception
	{
		Krecord apple = words.get(0);
		// The record becomes qtype 1 with notes1 naming pictures 7 (200x150) and 9 (300x200); both
		// files are then written as 200x150 JPEGs at the paths PictureInfoParser gives.
		Database.instance().krecordsDb(DataFixture.PKID).execSQL("update krDb_" + DataFixture.PKID
				+ ".krecords set qtype = 1, notes1 = ? where _id = ?", new Object[] { "(7)200x150,(9)300x200", apple.krid });
		for (int id : new int[] { 7, 9 })
			try (FileOutputStream out = new FileOutputStream(PictureInfoParser.imgPathFromId(BOOK, apple.krid, id, true)))
			{
				Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		NoteKrecordModel.instance().addNote(apple);
		NoteKrecordModel.instance().addNote(words.get(1));
		final boolean[] trimmed = { false };
		// The observer sets the flag when the trimmer reports, which the 60 s wait below polls.
		ImageTrimmer.instance().addObserver((observable, data) -> trimmed[0] = true);
		ListView list = notebook();
		// the row's thumbnail is trimmed from the first picture
		DataFixture.waitFor(() -> trimmed[0], 60000);
		KrecordListItem row = appleRow(list);
		// The row's second child is the thumbnail image.
		assertNotNull(((ImageView) ((ViewGroup) row).getChildAt(1)).getDrawable());

		row.performClick();
		FragmentActivity viewer = Robolectric.buildActivity(ErFragmentActivity.class,
				Shadows.shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		ImageFrame frame = imageFrame(viewer.getWindow().getDecorView());
		// In the viewer's first ImageFrame, child 0 is visible and child 1 shows the picture;
		// tapping it opens ImageActivity.
		assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());
		ImageView shown = (ImageView) frame.getChildAt(1);
		assertNotNull(shown.getDrawable());
		shown.performClick();
		ImageActivity pictures = Robolectric.buildActivity(ImageActivity.class, Shadows.shadowOf(viewer).getNextStartedActivity())
				.setup().get();
		// The picture screen is titled with the record's question.
		assertEquals("apple", pictures.getTitle().toString());
		assertNotNull(((ImageView) imageFrame(pictures.getWindow().getDecorView()).getChildAt(1)).getDrawable());
	}

	@Test
	public void theSlideshowStepsThroughTheList()
	{
		// The slideshow's list is set on the detail model before the activity starts.
		KrecordDetailModel.instance().setBookKrecords(KrecordModel.instance().getBookKrecords(BOOK, 0, 0, 0, false));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KrecordSlideshowActivity.class).putExtra("bkid", BOOK)
				.putExtra("playlistcontent", true).putExtra("startindex", 1);
		KrecordSlideshowActivity show = Robolectric.buildActivity(KrecordSlideshowActivity.class, intent).setup().get();
		// startindex 1 shows the second record, counted as 2/5.
		assertEquals(1, show.currentIndex());
		assertEquals("2/5", ((TextView) show.findViewById(R.id.slideshow_counter)).getText().toString());
		// 4.1 s of main-looper time moves the show on by one record.
		ShadowLooper.idleMainLooper(4100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(2, show.currentIndex());
		show.findViewById(R.id.slideshow_previous).performClick();
		assertEquals(1, show.currentIndex());
		// its Mark opens the mark menu
		show.findViewById(R.id.markButton).performClick();
		assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void speakingPlaysTheRecordsVoice()
	{
		Krecord apple = words.get(0);
		String voice = StaticFileDownloader.getVoiceFileLocalPath(apple);
		// A file is written at the record's voice path, and ShadowMediaPlayer is told it lasts 500
		// ms with no preparation delay.
		FileUtil.saveContentToFile(voice, "mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(500, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Players made during the call are collected so that the first one can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		assertTrue(Speaker.instance().speakForMe(apple, false));
		assertNotNull(players.get(0));
		// The player has been started, not only prepared.
		assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(players.get(0)).getState());
	}
}
