/*
 * Robolectric tests of the e-book reader and its library, run under ReaderHost. Before each test a
 * 120-line txt file, a 60-paragraph html page and a two-chapter epub are written to the common
 * e-books folder. Helpers open a book in BookTextFragment inside ErFragmentActivity, wait until
 * the current PageView has its data, pump the main looper so pages are laid out and drawn, and tap
 * along the lines until a word is selected. The tests cover paging forward and back in each
 * format, style sheets adding pages, resizes keeping the place, the library and its favourites
 * tab, going to a chapter or a bookmark, word lookup, and the font, theme and meanings settings.
 */
package com.zensara.easyreadui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.ReaderHost;
import com.zensara.easyread.reader.controller.ReaderController;
import com.zensara.easyread.reader.view.PageView;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.fragment.BookTextFragment;
import com.zensara.pref.Pref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(ReaderHost.class)
public class ReaderTest
{
	/**
	 * Every fixture line and paragraph repeats this sentence, so a word like apple can be found on
	 * any page.
	 */
	private static final String TEXT = "The apple and the banana were on the table. ";

	/**
	 * Paths of the three books, and the html source kept so the style test can write a styled copy
	 * of it.
	 */
	private String txt, html, epub, page;

	@Before
	public void setUp() throws Exception
	{
		DataFixture.install();
		File dir = new File(Pref.instance().getCommonEbooksDir());
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 120; i++)
			lines.append("Line ").append(i).append(": ").append(TEXT).append("\n");
		txt = write(new File(dir, "fruit.txt"), lines.toString());
		StringBuilder paragraphs = new StringBuilder();
		// The same 60 paragraphs become the epub's first chapter, so the html and epub page counts
		// can be compared.
		for (int i = 1; i <= 60; i++)
			paragraphs.append("<p>Paragraph ").append(i).append(". ").append(TEXT).append("</p>");
		page = "<html><head><title>Fruit page</title></head><body>" + paragraphs + "</body></html>";
		// Written into a subfolder, which write creates with mkdirs.
		html = write(new File(dir, "garden/index.html"), page);
		// an upper-case extension opens as well
		epub = new File(dir, "Orchard.EPUB").getPath();
		// try-with-resources closes the zip before any test opens it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub)))
		{
			// The mimetype entry is the first one written.
			entry(zip, "mimetype", "application/epub+zip");
			// container.xml names OEBPS/content.opf, whose spine orders one.xhtml before two.xhtml
			// and whose manifest links the style sheet and toc.ncx.
			entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Orchard</dc:title><dc:creator>Ann</dc:creator>"
					+ "<dc:language>en</dc:language><dc:identifier id=\"id\">orchard</dc:identifier></metadata>"
					+ "<manifest><item id=\"css\" href=\"style.css\" media-type=\"text/css\"/><item id=\"c1\" href=\"one.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"two.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
			// Two navPoints: row 0 of the contents tab goes to one.xhtml and row 1 to two.xhtml,
			// which the goto test relies on.
			entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"one.xhtml\"/></navPoint>"
					+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"two.xhtml\"/></navPoint></navMap></ncx>");
			// the first chapter's paragraphs have the style sheet's margins
			entry(zip, "OEBPS/style.css", "p { margin-top: 40px; }");
			entry(zip, "OEBPS/one.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title>"
					+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body>" + paragraphs + "</body></html>");
			// The second chapter is a single short paragraph, unlike the first.
			entry(zip, "OEBPS/two.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Two</title></head><body><p>Chapter two. " + TEXT + "</p></body></html>");
		}
	}

	private static String write(File file, String text) throws Exception
	{
		// Parent folders are made first; a false return when they already exist is ignored.
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file))
		{
			out.write(text);
		}
		// The returned path string is what the reader receives as bookPath.
		return file.getPath();
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception
	{
		// Each entry's text is stored as UTF-8 bytes, and closeEntry ends it before the next
		// putNextEntry.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	private static BookTextFragment open(String bookPath) throws Exception
	{
		// Returns only once the current page view has data, so callers can read the controller and
		// pages at once.
		BookTextFragment fragment = start(bookPath);
		DataFixture.waitFor(() -> ready(fragment));
		return fragment;
	}

	private static BookTextFragment start(String bookPath)
	{
		Bundle args = new Bundle();
		// The book path travels in the fragment's args bundle, which ErFragmentActivity receives
		// under "args".
		args.putString("bookPath", bookPath);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", BookTextFragment.class.getName()).putExtra("noTitle", true).putExtra("args", args);
		// setup() takes the activity through create, start and resume; the reader fragment is the
		// first one in the support fragment manager.
		FragmentActivity activity = Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().visible().get();
		return (BookTextFragment) activity.getSupportFragmentManager().getFragments().get(0);
	}

	private static MyReaderView reader(BookTextFragment fragment)
	{
		// The reader view is the first child of the reader_frame container.
		return (MyReaderView) ((android.view.ViewGroup) fragment.getView().findViewById(R.id.reader_frame)).getChildAt(0);
	}

	/** A few frames of the main looper: layouts and draws. */
	private static void frames()
	{
		// Five 50 ms idles, 250 ms of looper time in all, so that posted layout and draw passes
		// run.
		for (int i = 0; i < 5; i++)
			org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static boolean ready(BookTextFragment fragment)
	{
		// The page view is null before the reader has made one, so it is checked before dataReady.
		return page(fragment) != null && page(fragment).dataReady();
	}

	private static PageView page(BookTextFragment fragment)
	{
		return reader(fragment).currentPageView();
	}

	@Test
	public void eachFormatOpensAndPagesForwardAndBack() throws Exception
	{
		// Each format goes through the same steps in a fresh activity; the path is the assertion
		// message so a failure names the book.
		for (String book : new String[] { txt, html, epub })
		{
			BookTextFragment fragment = open(book);
			ReaderController controller = reader(fragment).controller();
			assertTrue(book, controller.isOpened());
			// A second page must exist before next can move; the reader starts at index 0.
			DataFixture.waitFor(() -> controller.pageCount() > 1);
			assertEquals(book, 0, controller.pageIndex());
			// a page's css and pictures are fetched first; when they are in, the pages are laid out again
			DataFixture.waitFor(() -> false, 500);
			fragment.getView().findViewById(R.id.reader_next).performClick();
			DataFixture.waitFor(() -> ready(fragment));
			assertEquals(book, 1, controller.pageIndex());
			assertDrawn(fragment);
			fragment.getView().findViewById(R.id.reader_prev).performClick();
			// Going back is asserted at once, without waiting for the page's data as the forward
			// step does.
			assertEquals(book, 0, controller.pageIndex());
			assertDrawn(fragment);
		}
		// a book whose text can't be read does not open
		assertFalse(reader(start(new File(new File(txt).getParent(), "gone.txt").getPath())).controller().isOpened());
	}

	/**
	 * The page shown is drawn, and so are those beside it, which a swipe brings in: each page view
	 * has its page's height, and a tap on the page shown selects a word.
	 */
	private static void assertDrawn(BookTextFragment fragment)
	{
		// Frames run first, so the page views have been laid out and drawn before their heights
		// are read.
		frames();
		// The pager is the reader view's first child, and its children are the page views: the one
		// shown and those beside it.
		android.view.ViewGroup pager = (android.view.ViewGroup) reader(fragment).getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++)
			assertTrue(((PageView) pager.getChildAt(i)).renderView().getHeight() > 0);
		// null accepts any word; a page with text has to yield one.
		assertNotNull(tapWord(fragment, null));
	}

	/**
	 * Taps the page shown along its lines, from the top, until a tap selects the word (any word
	 * for null); the word last selected.
	 */
	private static String tapWord(BookTextFragment fragment, String wanted)
	{
		// Taps go through the reader's own touch and click handlers on the page's render view.
		MyReaderView reader = reader(fragment);
		PageView page = page(fragment);
		android.graphics.Canvas canvas = canvas(page);
		String word = null;
		// Rows start 10 px below the top margin in 20 px steps; columns cover the middle half in 4
		// px steps, e.g. on a 480 px page x runs 121, 125, ... 357.
		for (int y = reader.controller().readerContext().margin().top + 10; y < page.getHeight(); y += 20)
			for (int x = page.getWidth() / 4 + 1; x < page.getWidth() * 3 / 4; x += 4)
			{
				// a tap finds the words where they were last drawn
				page.draw(canvas);
				// A down event at (x, y) followed by a click is the tap the reader sees.
				long now = SystemClock.uptimeMillis();
				reader.onTouch(page.renderView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				reader.onClick(page.renderView());
				// A tap that selects nothing keeps the last word found, so the result can be
				// another word when the wanted one is never hit.
				word = page.selectedTextInfo() == null ? word : page.selectedTextInfo().word();
				if (word != null && (wanted == null || wanted.equals(word)))
					return word;
			}
		return word;
	}

	private static android.graphics.Canvas canvas(PageView page)
	{
		// An ARGB_8888 bitmap of the page's size, used only as a surface to draw on.
		return new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888));
	}

	@Test
	public void styleSheetsApplyAndThePageBeforeFollowsWhenThePageViewsAreSized() throws Exception
	{
		// an html <style> block and the epub's style sheet give the same paragraphs more pages
		String styled = write(new File(Pref.instance().getCommonEbooksDir(), "garden/styled.html"),
				page.replace("</title>", "</title><style type=\"text/css\">p { margin-top: 40px; }</style>"));
		// The unstyled html's page count is the baseline for both styled books.
		int plain = pageCount(open(html));
		assertTrue(pageCount(open(styled)) > plain);
		BookTextFragment fragment = open(epub);
		// the two pages of the other chapters besides
		assertTrue(pageCount(fragment) > plain + 2);

		// Two next taps, each followed by a wait for data and some frames, bring the reader to
		// page 2.
		for (int i = 0; i < 2; i++)
		{
			fragment.getView().findViewById(R.id.reader_next).performClick();
			DataFixture.waitFor(() -> ready(fragment));
			frames();
		}
		ReaderController controller = reader(fragment).controller();
		assertEquals(2, controller.pageIndex());
		// a new page view takes the pages' size on its first layout: the place stays, and the page
		// before follows
		PageView view = page(fragment);
		// The same size with an old size of 0 x 0 is the first-layout case, which must not lay the
		// pages out again.
		reader(fragment).onResize(view.getWidth(), view.getHeight(), 0, 0);
		fragment.getView().findViewById(R.id.reader_prev).performClick();
		assertEquals(1, controller.pageIndex());
		// a real resize lays the pages out again; once the place is found again, the page before
		// follows too
		reader(fragment).onResize(view.getWidth(), view.getHeight() - 40, view.getWidth(), view.getHeight());
		// The 40 px shorter size lays the pages out again; the wait holds until a page before
		// exists, and the index reached then is the base for the back step.
		DataFixture.waitFor(() -> controller.pageCount() > 1 && controller.hasPrevPage());
		int at = controller.pageIndex();
		fragment.getView().findViewById(R.id.reader_prev).performClick();
		// The back step must move exactly one page from wherever the place was found again.
		assertEquals(at - 1, controller.pageIndex());
	}

	private static int pageCount(BookTextFragment fragment) throws InterruptedException
	{
		ReaderController controller = reader(fragment).controller();
		// Waits until more than one page exists before the count is read.
		DataFixture.waitFor(() -> controller.pageCount() > 1);
		return controller.pageCount();
	}

	@Test
	public void theLibraryListsEachFormatAndKeepsFavouritesInTheirTab() throws Exception
	{
		// The library is EreadFragment in the same host activity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", EreadFragment.class.getName()).putExtra("noTitle", true);
		FragmentActivity activity = Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().visible().get();
		ListView books = (ListView) activity.findViewById(R.id.vBookList);
		// The three books written in setUp: fruit.txt, garden/index.html and Orchard.EPUB.
		DataFixture.waitFor(() -> books.getAdapter().getCount() == 3);
		assertEquals(3, books.getAdapter().getCount());

		// Row 0 is built straight from the adapter; its favourite button's text flips from collect
		// to cancel on a click.
		EbookListItem row = (EbookListItem) books.getAdapter().getView(0, null, books);
		TextView favourite = (TextView) row.findViewById(R.id.vCmdFavIt);
		assertEquals(activity.getString(R.string.collect_fivestar), favourite.getText().toString());
		favourite.performClick();
		assertEquals(activity.getString(R.string.cancel_collect_fivestar), favourite.getText().toString());

		// the e-book tabs are the tab host around the list
		android.view.View tabs = books;
		// Climbs from the list through its parents to the enclosing FragmentTabHost.
		while (!(tabs instanceof android.support.v4.app.FragmentTabHost))
			tabs = (android.view.View) tabs.getParent();
		((android.support.v4.app.FragmentTabHost) tabs).setCurrentTabByTag("ebook_fav");
		// Idling lets the tab switch run before the favourites list is looked up by the same id.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		ListView favourites = (ListView) activity.findViewById(R.id.vBookList);
		assertEquals(row.bookPath(), ((EbookListItem) favourites.getAdapter().getView(0, null, favourites)).bookPath());
		// The favourites tab lists only the one book marked above.
		assertEquals(1, favourites.getAdapter().getCount());
		// Marking a favourite adds no book to BookManager's count.
		assertEquals(3, com.zensara.easyread.reader.bookManager.BookManager.instance().bookCount());

		// the favourites are kept outside the e-book folder: the library, opened again, lists the
		// books alone
		ListView again = (ListView) Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().visible().get()
				.findViewById(R.id.vBookList);
		// Waiting up to 2 s for more than three rows gives any extra row time to show before the
		// count is checked.
		DataFixture.waitFor(() -> again.getAdapter().getCount() > 3, 2000);
		assertEquals(3, again.getAdapter().getCount());
	}

	/**
	 * Picks the row of the goto screen's tab that the reader's Contents button opens, and hands
	 * its result back to the reader.
	 */
	private static void goTo(BookTextFragment fragment, String tab, int row)
	{
		// The Contents button starts the goto screen by intent, which Robolectric records rather
		// than running.
		fragment.getView().findViewById(R.id.reader_goto).performClick();
		org.robolectric.shadows.ShadowActivity reader = org.robolectric.Shadows.shadowOf(fragment.getActivity());
		Intent started = reader.getNextStartedActivity();
		// The recorded intent is started by hand as a new host activity.
		FragmentActivity gotoScreen = Robolectric.buildActivity(ErFragmentActivity.class, started).setup().visible().get();
		android.view.View tabs = gotoScreen.findViewById(R.id.vgTabHost);
		((android.support.v4.app.FragmentTabHost) tabs).setCurrentTabByTag(tab);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		ListView list = (ListView) gotoScreen.findViewById(R.id.vList);
		// The row index is passed as both position and id; picking a row finishes the goto screen.
		list.performItemClick(null, row, row);
		assertTrue(gotoScreen.isFinishing());
		org.robolectric.shadows.ShadowActivity result = org.robolectric.Shadows.shadowOf(gotoScreen);
		// The goto screen's result code and intent are delivered to the reader's activity against
		// the intent that started it.
		reader.receiveResult(started, result.getResultCode(), result.getResultIntent());
	}

	@Test
	public void theContentsAndABookmarkTakeTheReaderToTheirPages() throws Exception
	{
		BookTextFragment fragment = open(epub);
		ReaderController controller = reader(fragment).controller();
		// Waits for more than three pages, so the pages of both chapters are counted.
		DataFixture.waitFor(() -> controller.pageCount() > 3);
		goTo(fragment, "catalog", 1);
		// Row 1 of the contents is the second chapter, whose data page index is 1.
		DataFixture.waitFor(() -> controller.dataPageIndex() == 1 && ready(fragment));
		assertEquals(1, controller.dataPageIndex());

		goTo(fragment, "catalog", 0);
		DataFixture.waitFor(() -> controller.dataPageIndex() == 0 && ready(fragment));
		// Two pages into the first chapter is the place that gets marked.
		reader(fragment).nextPage();
		reader(fragment).nextPage();
		DataFixture.waitFor(() -> ready(fragment));
		int marked = controller.pageIndex();
		fragment.getView().findViewById(R.id.reader_bookmark).performClick();
		// One tap of the bookmark button leaves exactly one bookmark.
		assertEquals(1, controller.bookMarks().size());
		reader(fragment).prevPage();
		reader(fragment).prevPage();
		// Two pages back moves away from the mark before the bookmark tab brings the reader back.
		assertNotEquals(marked, controller.pageIndex());
		goTo(fragment, "bookmark", 0);
		DataFixture.waitFor(() -> controller.pageIndex() == marked);
		assertEquals(marked, controller.pageIndex());
	}

	@Test
	public void aTappedWordShowsItsMeaningAndTheSettingsLayThePagesOut() throws Exception
	{
		BookTextFragment fragment = open(txt);
		MyReaderView reader = reader(fragment);
		// "Line 1: The apple ...": the fourth word of the first line
		com.zensara.easyread.reader.controller.PageRender render = page(fragment).render(0);
		DataFixture.waitFor(() -> reader.controller().pageCount() > 1);
		// frames: the page's view takes its page's height, then it is drawn
		frames();
		// tapWord scans the first page until apple is selected.
		assertEquals("apple", tapWord(fragment, "apple"));
		TextView meaning = (TextView) fragment.getView().findViewById(R.id.reader_meaning);
		// The meaning panel shows the word, a colon and its dictionary entry.
		assertEquals("apple: dictionary entry of apple", meaning.getText().toString());
		// a plural is looked up under its singular
		assertEquals("dictionary entry of apple", MyDictForReader.instance().getExplanation("apples"));
		// The render taken before the pages were counted still holds a page.
		assertNotNull(render.page());

		// a larger font takes more pages; the night theme paints the page dark
		int pages = reader.controller().pageCount();
		// Two steps larger, then a wait until the count passes the one taken before.
		fragment.getView().findViewById(R.id.reader_font_larger).performClick();
		fragment.getView().findViewById(R.id.reader_font_larger).performClick();
		DataFixture.waitFor(() -> reader.controller().pageCount() > pages);
		assertTrue(reader.controller().pageCount() > pages);
		boolean night = reader.getTheme().isNight();
		fragment.getView().findViewById(R.id.reader_theme).performClick();
		// The theme button flips night mode, whichever way it started.
		assertNotEquals(night, reader.getTheme().isNight());

		// the meanings panel: the short meanings under the words take room on the page, beside the
		// words they are drawn in the text, and hidden they take none; the choice is kept
		fragment.getView().findViewById(R.id.reader_meanings).performClick();
		DataFixture.waitFor(() -> ready(fragment));
		frames();
		assertTrue(reader.getTheme().showExplanation());
		// With meanings shown, the first render is taller than the reader context's render height.
		assertTrue(page(fragment).render(0).renderHeight() > reader.controller().readerContext().renderHeight());
		// they take the room of their own font: a larger one takes more
		int meanings = page(fragment).render(0).renderHeight();
		fragment.getView().findViewById(R.id.vRadioTransLarge).performClick();
		DataFixture.waitFor(() -> ready(fragment));
		frames();
		assertTrue(page(fragment).render(0).renderHeight() > meanings);
		// After the position moves to the right, a draw records the last position used.
		fragment.getView().findViewById(R.id.vRadioTransPosRight).performClick();
		DataFixture.waitFor(() -> ready(fragment));
		frames();
		page(fragment).draw(canvas(page(fragment)));
		assertEquals(com.zensara.easyread.reader.theme.ExplanationStyle.EXP_DIRECTION.EXP_RIGHT, reader.getLastTransPos());
		// Hidden meanings bring the render back to the context's height, and the choice is stored
		// for the current user under pref_eread_trans_visible.
		fragment.getView().findViewById(R.id.vRadioTransVisibilityInvisible).performClick();
		DataFixture.waitFor(() -> ready(fragment));
		frames();
		assertEquals(reader.controller().readerContext().renderHeight(), page(fragment).render(0).renderHeight());
		assertFalse(Pref.instance().getBooleanOfCurUser("pref_eread_trans_visible", true));
	}
}
