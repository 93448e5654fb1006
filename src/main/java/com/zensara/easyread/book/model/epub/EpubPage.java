/*
 * Represents one spine document of an EPUB as a DataPage whose element tree is loaded on demand.
 * It keeps a manifest id and asks the shared EpubOpfParser to turn that id into a file path. open
 * parses the file with XmlParser and applies CSS through StyleSheetModel and the shared
 * StyleSheetCache. close drops the tree and the page's images, and font sizes are kept per id in a
 * map.
 */
package com.zensara.easyread.book.model.epub;

import com.zensara.easyread.book.datapage.DataPage;
import com.zensara.easyread.book.datapage.ImageManager;
import com.zensara.easyread.book.element.Element;
import com.zensara.easyread.book.model.xml.XmlParser;
import com.zensara.easyread.book.stylesheet.StyleSheetCache;
import com.zensara.easyread.book.stylesheet.StyleSheetModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpubPage implements DataPage {
	// imp DataPage
	private EpubOpfParser m_parser;
	private String m_id;
	private String m_src;
	private String m_title;
	private Map<String, Integer> m_fontSizes;
	/**
	 * Key used with ImageManager when images are released; it stays 0 until setIndex is called.
	 */
	private int m_index;
	
	// Current page
	private boolean m_loaded;
	private Element m_rootElement;
	
	private StyleSheetCache m_styleSheetCache;
	
	public EpubPage(String id, String src, String title, EpubOpfParser parser) {
		m_parser = parser;
		m_id = id;
		m_src = src;
		m_title = title;
		
		m_fontSizes = new HashMap<String, Integer>();
		m_loaded = false;
	}
	
	public void setStyleSheetCache(StyleSheetCache styleSheetCache) {
		m_styleSheetCache = styleSheetCache;
	}
	
	@Override
	public boolean isOpen() {
		return m_loaded;
	}
	
	@Override
	public boolean open() {
		// A page that is already open returns true without being parsed again.
		if (!m_loaded) {
			ManifestItem item = m_parser.itemById(m_id);
			if (item != null) {
				String fileName = m_parser.savePath() + "/" + item.href();
				boolean cleanHtml = true;
				// .xhtml files are parsed without cleaning
				if (fileName.endsWith(".xhtml")) {
					cleanHtml = false;
				}
				XmlParser parser = new XmlParser(fileName, cleanHtml);
				// A root with no children counts as a failed open, and the method returns false.
				if (parser.rootElement().childCount() > 0) {
					String title = parser.title();
					// A non-empty document title replaces the title given to the constructor.
					if (title != null && title.length() > 0) 
						m_title = title;
					
					List<String> cssContents = parser.cssContents();
					List<String> cssHrefs = parser.cssHrefs();
					m_rootElement = parser.rootElement();
					try {
						// open passes whatever cache setStyleSheetCache last stored, or null if it
						// was never called.
						StyleSheetModel styleModel = new StyleSheetModel(m_styleSheetCache);
						styleModel.load(cssContents, cssHrefs);
						styleModel.setStyleSheet(m_rootElement);
						m_rootElement.buildStyleSheetTree();
						// m_loaded is set only after the stylesheet is applied and the style tree
						// is built, so an exception in those steps makes open return false.
						m_loaded = true;
						styleModel.unload();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return m_loaded;
	}
	@Override
	public void close() {
		m_loaded = false;
		m_rootElement = null;
		// Uses m_index, so it must still match the index the page's images were stored under.
		ImageManager.instance().releaseImgData(m_index);
	}
	
	@Override
	public String id() {
		return m_id;
	}
	@Override
	public String src() {
		return m_src;
	}
	@Override
	public String title() {
		return m_title;
	}
	
	public void setTitle(String title) {
		m_title = title;
	}
	
	public void setIndex(int index) {
		m_index = index;
	}
	@Override
	public int index() {
		return m_index;
	}
	
	// Page data
	@Override
	public Element rootElement() {
		return m_rootElement;
	}
	
	@Override
	public int fontSize(String id) {
		// The stored Integer is unboxed, so asking for an id that was never set throws
		// NullPointerException.
		return m_fontSizes.get(id);
	}
	@Override
	public void setFontSize(String id, int fontSize) {
		m_fontSizes.put(id, fontSize);
	}
	@Override
	public void setFontSizes(Map<String, Integer> fontSizes) {
		// Adopts the caller's map itself, so later setFontSize calls write into that same map.
		m_fontSizes = fontSizes;
	}
}
