/*
 * Holds one manifest entry's id, href and media type, set once in the constructor with no setters;
 * EpubOpfParser creates and classifies these.
 */
package com.zensara.easyread.book.model.epub;

public class ManifestItem {
	private String m_id;
	private String m_href;
	private String m_mediaType;
	
	public ManifestItem(String id, String href, String mediaType) {
		m_id = id;
		m_href = href;
		m_mediaType = mediaType;
	}
	
	public String id() {
		return m_id;
	}
	public String href() {
		return m_href;
	}
	public String mediaType() {
		return m_mediaType;
	}
}
