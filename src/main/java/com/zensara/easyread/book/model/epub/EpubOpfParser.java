/*
 * Reads an EPUB OPF package file and keeps its metadata, manifest and spine for the rest of the
 * book model. The constructor stores FileUtil.getPath(fileName) as the base that manifest hrefs
 * are joined to, then parses the whole file. One pull-parser loop feeds three handlers that share
 * two fields: m_parseStep, which section is open, and m_parseSubStep, which metadata field is
 * open. Tag names are matched by suffix, so names like dc:title work. Manifest entries are indexed
 * by id and sorted into XHTML, image and CSS lists, with the NCX entry kept apart; the spine
 * becomes two ordered lists of idrefs.
 */
package com.zensara.easyread.book.model.epub;

import com.zensara.easyread.book.model.xml.XmlParserUtil;
import com.zensara.easyread.util.fileutil.FileUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EpubOpfParser {
	private String m_title = "";
	private String m_creator = "";
	private String m_publisher = "";
	private String m_language = "";
	/**
	 * Manifest id taken from <meta name="cover" content="..."/>; it stays "" when no such meta tag
	 * appears.
	 */
	private String m_coverContentId = "";
	private String m_basePath = "";
	
	private Parse_Step m_parseStep = Parse_Step.INVALID_STEP;
	private Parse_Step m_parseSubStep = Parse_Step.INVALID_STEP;
	private enum Parse_Step {
		INVALID_STEP,
		METADATA_BEGIN,
		METADATA_TITLE_BEGIN,
		METADATA_TITLE_END,
		METADATA_CREATOR_BEGIN,
		METADATA_CREATOR_END,
		METADATA_PUBLISHER_BEGIN,
		METADATA_PUBLISHER_END,
		METADATA_LANGUAGE_BEGIN,
		METADATA_LANGUAGE_END,
		METADATA_END,
		MANIFEST_BEGIN,
		MANIFEST_END,
		SPINE_BEGIN,
		SPINE_END
	}
	
	// data
	private Map<String, ManifestItem> m_items;
	/**
	 * Each manifest item other than the NCX lands in exactly one of these three lists, in manifest
	 * order.
	 */
	private List<ManifestItem> m_xhtmlItems;
	private List<ManifestItem> m_imgItems;
	private List<ManifestItem> m_cssItems;
	/**
	 * The NCX entry is not put into m_items, so itemById cannot find it; this field is null when
	 * the manifest has no NCX item.
	 */
	ManifestItem m_ncxItem;
	/**
	 * Spine idrefs in document order; they are manifest ids, to be resolved with itemById.
	 */
	private List<String> m_linearSpines;
	private List<String> m_nolinearSpines;
	
	public EpubOpfParser(String fileName) {
		m_items = new HashMap<String, ManifestItem>();
		m_xhtmlItems = new ArrayList<ManifestItem>();
		m_imgItems = new ArrayList<ManifestItem>();
		m_cssItems = new ArrayList<ManifestItem>();
		m_linearSpines = new ArrayList<String>();
		m_nolinearSpines = new ArrayList<String>();
		m_title = "";
		m_creator = "";
		m_publisher = "";
		m_coverContentId = "";
		// Every file path built later is this base plus "/" plus a manifest href.
		m_basePath = FileUtil.getPath(fileName);
		parse(fileName);
	}
	
	private void parse(String fileName) {
		try {
			Reader reader = XmlParserUtil.getXmlReader(fileName);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			
			XmlPullParser xParser = factory.newPullParser();
			xParser.setInput(reader);

			int event_type = xParser.getEventType();
			while (event_type != XmlPullParser.END_DOCUMENT) {
				if (event_type == XmlPullParser.START_DOCUMENT) {
					
				} else if (event_type == XmlPullParser.START_TAG) {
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

	/**
	 * True once at least one manifest item other than the NCX, with a non-empty href, has been
	 * stored.
	 */
	public boolean isValid() {
		return m_items.size() > 0;
	}
	public String savePath() {
		return m_basePath;
	}
	public String title() {
		return m_title;
	}
	/**
	 * Returns base/href of the cover item whatever its media type, or "" when no cover item is
	 * found.
	 */
	public String coverFilePath() {
		String fileName = "";
		ManifestItem item = getCoverItem();
		if (item != null) {
			fileName = m_basePath + "/" + item.href();
		}
		return fileName;
	}
	// Item with id "cover", otherwise the item named by the cover meta tag.
	private ManifestItem getCoverItem() {
		ManifestItem item = itemById("cover");
		if (item == null && m_coverContentId.length() > 0) {
			item = itemById(m_coverContentId);
		}
		return item;
	}
	/**
	 * Example: if the item with id "cover" is cover.xhtml (not an image) and the meta cover names
	 * "cover-img" with href images/c.jpg, the result is base + "/images/c.jpg". With no meta cover
	 * id the result is "", and a cover item that is already an image is returned directly.
	 */
	public String coverImageFath() {
		// maybe this image is another file
		String fileName = "";
		ManifestItem item = getCoverItem();
		if (item != null) {
			if (item.mediaType().startsWith("image")) {
				fileName = m_basePath + "/" + item.href();
			} else {
				if (m_coverContentId.length() > 0) {
					item = itemById(m_coverContentId);
					if (item != null) {
						fileName = m_basePath + "/" + item.href();
					}
				}
			}
		}
		return fileName;
	}
	public String publisher() {
		return m_publisher;
	}
	public String creator() {
		return m_creator;
	}
	public String language() {
		return m_language;
	}
	public ManifestItem ncxItem() {
		return m_ncxItem;
	}
	public List<ManifestItem> xhtmlItems() {
		return m_xhtmlItems;
	}
	public List<ManifestItem> imgItems() {
		return m_imgItems;
	}
	public List<ManifestItem> cssItems() {
		return m_cssItems;
	}
	public ManifestItem itemById(String id) {
		return m_items.get(id);
	}
	public List<String> linearItems() {
		return m_linearSpines;
	}
	public List<String> nolinearItems() {
		return m_nolinearSpines;
	}
	
	/**
	 * metadata, manifest and spine set the section; any other tag goes to the open section's
	 * handler. After a section's end tag the step is *_END, so tags between sections are ignored.
	 */
	private void onTagStarted(XmlPullParser xParser) {
		String tagName = xParser.getName();
		if (tagName.endsWith("metadata")) {
			m_parseStep = Parse_Step.METADATA_BEGIN;
		} else if (tagName.endsWith("manifest")) {
			m_parseStep = Parse_Step.MANIFEST_BEGIN;
		} else if (tagName.endsWith("spine")) {
			m_parseStep = Parse_Step.SPINE_BEGIN;
		} else if (m_parseStep == Parse_Step.METADATA_BEGIN) {
			onParseMetaItemBegin(xParser, tagName);
		} else if (m_parseStep == Parse_Step.MANIFEST_BEGIN) {
			onParseManifestItem(xParser, tagName);
		} else if (m_parseStep == Parse_Step.SPINE_BEGIN) {
			onParseSpineItem(xParser, tagName);
		}
	}
	
	private void onTagEnded(XmlPullParser xParser) {
		String tagName = xParser.getName();
		if (tagName.endsWith("metadata")) {
			m_parseStep = Parse_Step.METADATA_END;
		} else if (tagName.endsWith("manifest")) {
			m_parseStep = Parse_Step.MANIFEST_END;
		} else if (tagName.endsWith("spine")) {
			m_parseStep = Parse_Step.SPINE_END;
		} else if (m_parseStep == Parse_Step.METADATA_BEGIN) {
			onParseMetaItemEnd(tagName);
		}
	}
	
	private void onTextElement(XmlPullParser xParser) {
		if (m_parseStep == Parse_Step.METADATA_BEGIN) {
			onParseMetaItemText(xParser);
		}
	}

	/**
	 * Each field tag opens its sub-step. The cover meta is read from attributes, and its name is
	 * compared case-insensitively.
	 */
	private void onParseMetaItemBegin(XmlPullParser xParser, String tagName) {
		if (tagName.endsWith("title")) {
			m_parseSubStep = Parse_Step.METADATA_TITLE_BEGIN;
		} else if (tagName.endsWith("creator")) {
			m_parseSubStep = Parse_Step.METADATA_CREATOR_BEGIN;
		} else if (tagName.endsWith("publisher")) {
			m_parseSubStep = Parse_Step.METADATA_PUBLISHER_BEGIN;
		} else if (tagName.endsWith("language")) {
			m_parseSubStep = Parse_Step.METADATA_LANGUAGE_BEGIN;
		} else if (tagName.endsWith("meta")) {
			if (XmlParserUtil.attribute(xParser, "name").compareToIgnoreCase("cover") == 0) {
				m_coverContentId = XmlParserUtil.attribute(xParser, "content");
			}
		}
	}
	private void onParseMetaItemEnd(String tagName) {
		if (tagName.endsWith("title")) {
			m_parseSubStep = Parse_Step.METADATA_TITLE_END;
		} else if (tagName.endsWith("creator")) {
			m_parseSubStep = Parse_Step.METADATA_CREATOR_END;
		} else if (tagName.endsWith("publisher")) {
			m_parseSubStep = Parse_Step.METADATA_PUBLISHER_END;
		} else if (tagName.endsWith("language")) {
			m_parseSubStep = Parse_Step.METADATA_LANGUAGE_END;
		}
	}
	private void onParseMetaItemText(XmlPullParser xParser) {
		String text = XmlParserUtil.getText(xParser);
		text = text.trim();
		// Text is used only while a field's sub-step is open; after its end tag the sub-step is
		// *_END and the default branch ignores it. Title, creator and publisher keep the last
		// non-empty value, so with two dc:creator elements the second wins. Language takes the
		// trimmed text even when it is empty.
		switch (m_parseSubStep) {
		case METADATA_TITLE_BEGIN:
			if (text.length() > 0 && text.compareToIgnoreCase("\n")!=0)
				m_title = text;
			break;
		case METADATA_CREATOR_BEGIN:
			if (text.length() > 0 && text.compareToIgnoreCase("\n")!=0)
				m_creator = text;
			break;
		case METADATA_PUBLISHER_BEGIN:
			if (text.length() > 0 && text.compareToIgnoreCase("\n")!=0)
				m_publisher = text;
			break;
		case METADATA_LANGUAGE_BEGIN:
			m_language = text;
			break;
		default:
			break;
		}
	}
	
	private void onParseManifestItem(XmlPullParser xParser, String tagName) {
		if (tagName.endsWith("item")) {
			String id = XmlParserUtil.attribute(xParser, "id");
			String href = decodeUrl(XmlParserUtil.attribute(xParser, "href"));
			String mediaType = XmlParserUtil.attribute(xParser, "media-type");
			// Entries whose href is empty are dropped entirely, from the map and from every list.
			if (href.length() > 0) {
				ManifestItem item = new ManifestItem(id, href, mediaType);
				// NCX and CSS are matched exactly, images by substring (image/jpeg,
				// image/svg+xml), and any other media type goes to the XHTML list.
				if (mediaType.compareToIgnoreCase("application/x-dtbncx+xml") == 0) {
					m_ncxItem = item;
				} else {
					// A repeated id replaces the earlier entry in the map, while both entries stay
					// in their lists.
					m_items.put(id, item);
					if (mediaType.compareToIgnoreCase("text/css") == 0) {
						m_cssItems.add(item);
					} else if (mediaType.contains("image")) {
						m_imgItems.add(item);
					} else {
						m_xhtmlItems.add(item);
					}
				}
			}
		}
	}
	/**
	 * Example: "Text/chapter%201.xhtml" decodes to "Text/chapter 1.xhtml". An empty input returns
	 * "" without decoding, and so does an encoding error.
	 */
	private String decodeUrl(String url) {
		String newUrl = "";
		try {
			if (url.length() > 0) {
				newUrl = URLDecoder.decode(url,"UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return newUrl;
	}
	
	private void onParseSpineItem(XmlPullParser xParser, String tagName) {
		if (tagName.endsWith("itemref")) {
			// Any linear value other than "no" (case-insensitive) puts the idref in the linear
			// list.
			if (XmlParserUtil.attribute(xParser, "linear").compareToIgnoreCase("no") == 0) {
				m_nolinearSpines.add(XmlParserUtil.attribute(xParser, "idref"));
			} else {
				m_linearSpines.add(XmlParserUtil.attribute(xParser, "idref"));
			}
		}
	}
}
