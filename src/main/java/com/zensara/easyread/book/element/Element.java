/*
 * Contract for a node in a book's element tree: identity, tag and attributes, text and image
 * source, a style sheet, parent and child links, sibling lookup, and the block, inline-block,
 * line-block, float and clear queries.
 */
package com.zensara.easyread.book.element;

import com.zensara.easyread.book.stylesheet.StyleSheet;

public interface Element {
	public int id();
	public void setId(int id);

	/**
	 * Each concrete class fixes its type at construction: Container uses CONTAINER, Image IMGTEXT
	 * and Text TEXT.
	 */
	public enum ElementType {
		ELEMENT_TYPE_CONTAINER,
		ELEMENT_TYPE_IMGTEXT,
		ELEMENT_TYPE_TEXT,
	};

	public ElementType type();

	public String tag();
	public void setTag(String tag);

	public String attribute(String name);
	public void addAttribute(String name, String value);

	public String text();
	public void setText(String text);

	public String src();

	public StyleSheet styleSheet();
	public void setStyleSheet(StyleSheet styleSheet);

	public Element parent();
	public void setParent(Element parent);

	public int childCount();
	public Element child(int index);
	public void addChild(Element element);

	public Element prevSibling();
	public Element nextSibling();

	public Element hasChild(String tagName);
	public boolean hasFloatChild();
	public boolean isBlock();
	public boolean isInlineBlock();

	public boolean isLineBlock();

	public boolean isLeftFloat();
	public boolean isRightFloat();

	public boolean isClearLeft();
	public boolean isClearRight();
	public boolean isClearBoth();

	public void buildStyleSheetTree();
}
