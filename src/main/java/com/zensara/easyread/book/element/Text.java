/*
 * Leaf element holding a text run. styleSheet() returns the parent's sheet, so a Text must be
 * attached to a parent before any styling query.
 */
package com.zensara.easyread.book.element;

import com.zensara.easyread.book.stylesheet.StyleSheet;

public class Text extends BaseElement {
	private String m_text;

	public Text() {
		init();
	}

	public Text(int id) {
		super.setId(id);
		init();
	}

	private void init() {
		super.setType(ElementType.ELEMENT_TYPE_TEXT);
		super.setTag("text");
	}

	@Override
	public StyleSheet styleSheet() {
		return parent().styleSheet();
	}

	public String text() {
		return m_text;
	}

	public void setText(String text) {
		m_text = text;
	}
}
