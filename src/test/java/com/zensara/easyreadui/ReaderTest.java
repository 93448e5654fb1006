package com.zensara.easyreadui;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
	private static final String TEXT = "The apple and the banana were on the table. ";

	private String txt, html, epub;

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
		for (int i = 1; i <= 60; i++)
			paragraphs.append("<p>Paragraph ").append(i).append(". ").append(TEXT).append("</p>");
		String page = "<html><head><title>Fruit page</title></head><body>" + paragraphs + "</body></html>";
		html = write(new File(dir, "garden/index.html"), page);
		epub = new File(dir, "orchard.epub").getPath();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub)))
		{
			entry(zip, "mimetype", "application/epub+zip");
			entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Orchard</dc:title><dc:creator>Ann</dc:creator>"
					+ "<dc:language>en</dc:language><dc:identifier id=\"id\">orchard</dc:identifier></metadata>"
					+ "<manifest><item id=\"c1\" href=\"one.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"two.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
			entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"one.xhtml\"/></navPoint>"
					+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"two.xhtml\"/></navPoint></navMap></ncx>");
			entry(zip, "OEBPS/one.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body>" + paragraphs + "</body></html>");
			entry(zip, "OEBPS/two.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Two</title></head><body><p>Chapter two. " + TEXT + "</p></body></html>");
		}
	}

	private static String write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file))
		{
			out.write(text);
		}
		return file.getPath();
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	private static BookTextFragment open(String bookPath) throws Exception
	{
		Bundle args = new Bundle();
		args.putString("bookPath", bookPath);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", BookTextFragment.class.getName()).putExtra("noTitle", true).putExtra("args", args);
		FragmentActivity activity = Robolectric.buildActivity(ErFragmentActivity.class, intent).setup().visible().get();
		BookTextFragment fragment = (BookTextFragment) activity.getSupportFragmentManager().getFragments().get(0);
		DataFixture.waitFor(() -> page(fragment) != null && page(fragment).dataReady());
		return fragment;
	}

	private static MyReaderView reader(BookTextFragment fragment)
	{
		return (MyReaderView) ((android.view.ViewGroup) fragment.getView().findViewById(R.id.reader_frame)).getChildAt(0);
	}

	private static PageView page(BookTextFragment fragment)
	{
		return reader(fragment).currentPageView();
	}

	@Test
	public void eachFormatOpensAndPagesForwardAndBack() throws Exception
	{
		for (String book : new String[] { txt, html, epub })
		{
			BookTextFragment fragment = open(book);
			ReaderController controller = reader(fragment).controller();
			assertTrue(book, controller.isOpened());
			DataFixture.waitFor(() -> controller.pageCount() > 1);
			assertEquals(book, 0, controller.pageIndex());
			// a page's css and pictures are fetched first; when they are in, the pages are laid out again
			DataFixture.waitFor(() -> false, 500);
			fragment.getView().findViewById(R.id.reader_next).performClick();
			DataFixture.waitFor(() -> page(fragment).dataReady());
			assertEquals(book, 1, controller.pageIndex());
			fragment.getView().findViewById(R.id.reader_prev).performClick();
			assertEquals(book, 0, controller.pageIndex());
		}
	}
}
