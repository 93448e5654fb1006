/*
 * Reads an EPUB NCX table of contents into a tree of CatalogItem entries, along with the document
 * title and author. The constructor runs the whole parse, so the accessors are ready as soon as
 * the object exists. A pull-parser loop sends start tags, end tags and text to three handlers.
 * These handlers share m_parseStep and m_parseSubStep as a small state machine, and m_stack holds
 * the chain of open navPoint entries so that nested ones attach to their parent. Tag names are
 * matched by suffix, so prefixed names such as ncx:navPoint work too.
 */
package com.zensara.easyread.book.model.epub;

import android.util.Log;

import com.zensara.easyread.book.bookItem.CatalogItem;
import com.zensara.easyread.book.model.xml.XmlParserUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EpubNcxParser {
	/**
	 * Holds only the top-level entries; deeper entries hang off their parents through
	 * CatalogItem.addItem.
	 */
	private List<CatalogItem> m_items;
	/**
	 * Holds the navPoint entries that are still open, innermost on top, so its size equals the
	 * current nesting depth.
	 */
	private Stack<CatalogItem> m_stack;
	
	private String m_title = "";
	private String m_author = "";
	private Parse_Step m_parseStep = Parse_Step.INVALID_STEP;
	/**
	 * Tells navLabel apart from content inside the current navPoint. It is not reset when those
	 * elements end, so text after a navLabel still goes to the label until a content tag is seen.
	 */
	private Parse_Step m_parseSubStep = Parse_Step.INVALID_STEP;
	private enum Parse_Step {
		INVALID_STEP,
		DOC_TITLE_BEGIN,
		DOC_TITLE_END,
		DOC_AUTHOR_BEGIN,
		DOC_AUTHOR_END,
		NAV_MAP_BEGIN,
		NAV_POINT_BEGIN,
		NAV_LABEL_BEGIN,
		NAV_LABEL_END,
		NAV_CONTENT_BEGIN,
		NAV_CONTENT_END,
		NAV_POINT_END,
		NAV_MAP_END,		
	}
	
	public EpubNcxParser(String fileName) {
		m_title = "";
		m_author = "";
		m_items = new ArrayList<CatalogItem>();
		m_stack = new Stack<CatalogItem>();
		// Parsing happens here; read and XML errors are printed and leave whatever was gathered so
		// far, such as an empty title or a partial catalog.
		parse(fileName);
	}
	
	private void parse(String fileName) {
		try {
			Reader reader = XmlParserUtil.getXmlReader(fileName);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces off, getName returns the prefixed name (for example ncx:navPoint),
			// which is why the handlers test names with endsWith.
			factory.setNamespaceAware(false);
			
			XmlPullParser xParser = factory.newPullParser();
			xParser.setInput(reader);
			
			int event_type = xParser.getEventType();
			// Events other than start tag, end tag and text are skipped; the loop ends at
			// END_DOCUMENT.
			while (event_type != XmlPullParser.END_DOCUMENT) {
				if (event_type == XmlPullParser.START_TAG) {
					onTagStarted(xParser);					
				} else if (event_type == XmlPullParser.END_TAG) {
					onTagEnded(xParser);
				} else if (event_type == XmlPullParser.TEXT) {
					onTextElement(xParser);
				}
				event_type = xParser.next();
			}
			
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isValid() {
		return true;
	}
	public String title() {
		return m_title;
	}
	public String author() {
		return m_author;
	}
	List<CatalogItem> catalogItems() {
		return m_items;
	}
	
	/**
	 * docTitle, docAuthor, navMap and navPoint switch the main step. navLabel and content only
	 * count while the step is still NAV_POINT_BEGIN, so once a nested navPoint has closed (step
	 * NAV_POINT_END), a content tag that belongs to the outer entry is not read.
	 */
	private void onTagStarted(XmlPullParser xParser) {
		String tagName = xParser.getName();
		if (tagName.endsWith("docTitle")) {
			m_parseStep = Parse_Step.DOC_TITLE_BEGIN;
		} else if (tagName.endsWith("docAuthor")) {
			m_parseStep = Parse_Step.DOC_AUTHOR_BEGIN;
		} else if (tagName.endsWith("navMap")) {
			m_parseStep = Parse_Step.NAV_MAP_BEGIN;
		} else if (tagName.endsWith("navPoint")) {
			m_parseStep = Parse_Step.NAV_POINT_BEGIN;
			// Pushes a fresh entry so that the following label text and content src attach to it.
			onParseNavPointBegin(xParser);
		} else if (m_parseStep == Parse_Step.NAV_POINT_BEGIN) {
			if (tagName.endsWith("navLabel")) {
				m_parseSubStep = Parse_Step.NAV_LABEL_BEGIN;
			} else if (tagName.endsWith("content")) {
				m_parseSubStep = Parse_Step.NAV_CONTENT_BEGIN;
				// src is read from the attribute at the start tag, which also covers a
				// self-closing content element.
				onParseNavPointContent(xParser);
			}
		}
	}
	
	private void onTagEnded(XmlPullParser xParser) {
		String tagName = xParser.getName();
		if (tagName.endsWith("docTitle")) {
			m_parseStep = Parse_Step.DOC_TITLE_END;
		} else if (tagName.endsWith("docAuthor")) {
			m_parseStep = Parse_Step.DOC_AUTHOR_END;
		} else if (tagName.endsWith("navMap")) {
			m_parseStep = Parse_Step.NAV_MAP_END;
		} else if(tagName.endsWith("navPoint")) {
			// Popping returns the parent to the top of the stack, so the next sibling navPoint is
			// added under the right entry.
			onParseNavPointEnd();
			m_parseStep = Parse_Step.NAV_POINT_END;
		}
	}
	
	/**
	 * Whitespace between tags also arrives as TEXT; the handlers below drop it after trimming.
	 */
	private void onTextElement(XmlPullParser xParser) {
		if (m_parseStep == Parse_Step.DOC_TITLE_BEGIN) {
			onParseTitle(xParser);
		} else if (m_parseStep == Parse_Step.DOC_AUTHOR_BEGIN) {
			onParseAuthor(xParser);
		} else if (m_parseStep == Parse_Step.NAV_POINT_BEGIN && m_parseSubStep == Parse_Step.NAV_LABEL_BEGIN) {
			onParseNavLabel(xParser);
		}
	}
	
	/**
	 * Example: for <navPoint A><navPoint B/></navPoint><navPoint C/>, A goes into m_items and is
	 * pushed, and B is added under A. Popping B and then A empties the stack, so C becomes a
	 * second top-level item.
	 */
	private void onParseNavPointBegin(XmlPullParser xParser) {
		CatalogItem item = new CatalogItem();
		if (m_stack.isEmpty()) {
			m_items.add(item);
		} else {
			CatalogItem parent = m_stack.peek();
			parent.addItem(item);
		}
		m_stack.push(item);
	}
	private void onParseNavPointEnd() {
		m_stack.pop();
	}
	private void onParseNavPointContent(XmlPullParser xParser) {
		if (!m_stack.isEmpty()) {
			String src = XmlParserUtil.attribute(xParser, "src");
			CatalogItem item = m_stack.peek();
			item.setSrc(src);
		} else {
			Log.e("test", "error in onParseNavPointContent");
		}
	}		
	/**
	 * Whitespace-only runs trim to empty and are ignored; a later non-empty run inside the same
	 * docTitle replaces the earlier one. The same holds for docAuthor below.
	 */
	private void onParseTitle(XmlPullParser xParser) {
		String text = XmlParserUtil.getText(xParser);
		text = text.trim();
		if (text.length() > 0 && text.compareToIgnoreCase("\n")!=0)
			m_title = text;
	}
	private void onParseAuthor(XmlPullParser xParser) {
		String text = XmlParserUtil.getText(xParser);
		text = text.trim();
		if (text.length() > 0 && text.compareToIgnoreCase("\n")!=0)
			m_author = text;
	}
	/**
	 * Sets the title of the innermost open entry; empty text leaves any earlier title in place.
	 */
	private void onParseNavLabel(XmlPullParser xParser) {
		if (!m_stack.isEmpty()) {
			String title = XmlParserUtil.getText(xParser);
			title = title.trim();
			if (title.length() > 0) {
				CatalogItem item = m_stack.peek();
				item.setTitle(title);
			}
		} else {
			Log.e("test", "error in onParseNavLabel");
		}
	}
}
