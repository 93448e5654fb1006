/*
 * Reads an unpacked EPUB's META-INF/container.xml to find the package document, and EpubBook.open
 * joins the book directory with opfPath() after parse returns true. parse stops at the first
 * rootfile element and records its full-path and media-type attributes.
 */
package com.zensara.easyread.book.model.epub;

import com.zensara.easyread.book.model.xml.XmlParserUtil;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EpubContainerParser {
	private String m_mediaType;
	private String m_opfPath;

	public EpubContainerParser() {
		m_mediaType = "";
		m_opfPath = "";
	}

	public String opfPath() {
		return m_opfPath;
	}

	public String mediaType() {
		return m_mediaType;
	}

	public boolean parse(String path) {
		boolean valid = true;
		boolean result = false;
		String containerFileName = path + "/META-INF/container.xml";
		try {
			Reader reader = XmlParserUtil.getXmlReader(containerFileName);
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        // With namespaces off, names keep any prefix, so the endsWith test below also matches
	        // prefixed rootfile tags.
	        factory.setNamespaceAware(false);
	        XmlPullParser xParser = factory.newPullParser();
	        xParser.setInput(reader);
	        int eventType = xParser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	if (eventType == XmlPullParser.START_TAG &&
	        		xParser.getName().endsWith("rootfile")) {
	        		m_opfPath = XmlParserUtil.attribute(xParser, "full-path");
					m_mediaType = XmlParserUtil.attribute(xParser, "media-type");
	        		break;
	        	}
	        	eventType = xParser.next();
	        }

            result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// True only when reading finished without an exception and both attributes were found
		// non-empty; I/O and XML errors are printed and yield false.
		valid = result && (m_opfPath.length() > 0) && (m_mediaType.length() > 0);
		return valid;
	}
}
