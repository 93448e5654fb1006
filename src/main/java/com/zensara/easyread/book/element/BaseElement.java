/*
 * Default element tree node. It stores an id, a type, a tag, a parent link, a style sheet and an
 * attribute map, and answers every child and layout query with an empty, null or false value.
 * Container overrides the child and layout methods. Sibling lookup and buildStyleSheetTree go
 * through the overridable childCount and child calls, so they work for both leaves and containers.
 */
package com.zensara.easyread.book.element;

import com.zensara.easyread.book.stylesheet.EmptyStyleSheet;
import com.zensara.easyread.book.stylesheet.StyleSheet;

import java.util.HashMap;
import java.util.Map;

public class BaseElement implements Element {
	private int m_id;
	private ElementType m_type;
	private String m_tagName;
	private Element m_parent;
	private StyleSheet m_styleSheet;
	private Map<String, String> m_attributes;

	public BaseElement() {
		m_id = 0;
		m_type = ElementType.ELEMENT_TYPE_CONTAINER;
		m_tagName = "";
		m_parent = null;
		// Starts with an empty style sheet, and setStyleSheet ignores null, so this class's
		// styleSheet() never returns null.
		m_styleSheet = new EmptyStyleSheet();
		m_attributes = new HashMap<String, String>();
	}

	public int id() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	public ElementType type() {
		return m_type;
	}

	protected void setType(ElementType type) {
		m_type = type;
	}

	public String tag() {
		return m_tagName;
	}

	public void setTag(String tag) {
		m_tagName = tag;
	}

	@Override
	public String attribute(String name) {
		// A name that is not stored gives an empty string rather than null.
		String value = "";
		if (m_attributes.containsKey(name)) {
			value = m_attributes.get(name);
		}
		return value;
	}

	public void addAttribute(String name, String value) {
		// Both link spellings are stored under the key "src", so attribute("href") later returns
		// "" while attribute("src") returns the link; Image.src reads that key from its parent.
		if (name.compareTo("href") == 0 || name.compareTo("xlink:href") == 0) {
			m_attributes.put("src", value);
		} else {
			m_attributes.put(name, value);
		}
	}

	public String text() {
		return "";
	}

	public void setText(String text) {
	}

	public String src() {
		return "";
	}

	public StyleSheet styleSheet() {
		return m_styleSheet;
	}

	@Override
	public void setStyleSheet(StyleSheet styleSheet) {
		if (styleSheet != null) {
			m_styleSheet = styleSheet;
		}
	}

	@Override
	public Element parent() {
		return m_parent;
	}

	@Override
	public void setParent(Element parent) {
		m_parent = parent;
	}

	@Override
	public int childCount() {
		return 0;
	}

	@Override
	public Element child(int index) {
		return null;
	}

	@Override
	public void addChild(Element element) {
		return;
	}

	@Override
	public Element prevSibling() {
		// Finds this element among the parent's children by identity, then returns the entry
		// before it; null when there is no parent, when this is the first child, or when it is not
		// in the list.
		if (m_parent != null) {
			int childCount = m_parent.childCount();
			if (childCount > 0) {
				for (int i = 0; i < childCount; i++) {
					Element child = m_parent.child(i);
					if (child == this) {
						if (i > 0) {
							return m_parent.child(i - 1);
						} else {
							break;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public Element nextSibling() {
		if (m_parent != null) {
			int i;
			int childCount = m_parent.childCount();
			if (childCount > 0) {
				for (i = 0; i < childCount; i++) {
					Element child = m_parent.child(i);
					if (child == this) {
						break;
					}
				}
				// If this element was not found, the loop leaves i at childCount, which also fails
				// this test. Example: with three children, this at index 1 returns child 2, and
				// this at index 2 returns null.
				if (i < (childCount - 1)) {
					return m_parent.child(i + 1);
				}
			}
		}
		return null;
	}

	public Element hasChild(String tagName) {
		return null;
	}

	public boolean hasFloatChild() {
		return false;
	}

	public boolean isBlock() {
		return false;
	}

	public boolean isLineBlock() {
		return false;
	}

	public boolean isInlineBlock() {
		return false;
	}

	public boolean isLeftFloat() {
		return false;
	}

	public boolean isRightFloat() {
		return false;
	}

	public boolean isClearLeft() {
		return false;
	}

	public boolean isClearRight() {
		return false;
	}

	public boolean isClearBoth() {
		return false;
	}

	public void buildStyleSheetTree() {
		// Post-order walk: the children link their sheets first, then this element's own field
		// (not the overridable styleSheet()) is chained to the parent's sheet. The root keeps no
		// parent link.
		for (int i = 0; i < this.childCount(); i++) {
			Element child = this.child(i);
			child.buildStyleSheetTree();
		}
		Element parent = this.parent();
		if (parent != null) {
			m_styleSheet.setParent(parent.styleSheet());
		}
	}
}
