/*
 * Element node that owns an ordered child list and decides block versus inline layout from its
 * style sheet's display and float values plus a fixed list of inline tag names. addChild sets each
 * child's parent before storing it, and the sibling and style sheet chaining in BaseElement depend
 * on that link. hasChild and hasFloatChild search the subtree depth-first through each child's own
 * overrides.
 */
package com.zensara.easyread.book.element;

import com.zensara.easyread.book.stylesheet.StyleSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Container extends BaseElement {
	private List<Element> m_children;
	/**
	 * Tags treated as inline unless the style sheet makes the element block, inline-block or
	 * floated. isBlock compares them case-sensitively, and the id constructor lowercases tags to
	 * match.
	 */
	private final static String[] inlineElements = {
		"a", "abbr", "acronym", "b", "bdo", "big", "cite", "code", "dfn", 
		"em", "i", "img", "input", "kbd", "label", "q", "samp", "select", 
		"small", "span", "strong", "sub", "textarea", "tt", "var"
	};

	public Container() {
		super.setType(ElementType.ELEMENT_TYPE_CONTAINER);
		m_children = new ArrayList<Element>();
	}

	public Container(int id, String tagName) {
		super.setId(id);
		super.setType(ElementType.ELEMENT_TYPE_CONTAINER);
		super.setTag(tagName.toLowerCase(Locale.ENGLISH));
		m_children = new ArrayList<Element>();
	}

	@Override
	public String text() {
		String text = "";
		// A br container yields a carriage return as its text; every other container yields an
		// empty string.
		if (super.tag().compareToIgnoreCase("br") == 0) {
			text = "\r";
		}
		return text;
	}

	@Override
	public int childCount() {
		return m_children.size();
	}

	@Override
	public Element child(int index) {
		return m_children.get(index);
	}

	@Override
	public Element hasChild(String tagName) {
		Element result = null;
		int i;
		int childCount = this.childCount();
		if (childCount > 0) {
			// Pre-order search: each child is checked by tag ignoring case, then its own subtree
			// is searched before the next child. result is overwritten each round, so null after
			// the last child means no match.
			for (i = 0; i < childCount; i++) {
				result = this.child(i);
				if (result.tag().compareToIgnoreCase(tagName) == 0) {
					break;
				}
				result = result.hasChild(tagName);
				if (result != null) {
					break;
				}
			}
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	public boolean hasFloatChild() {
		boolean result = false;
		int i;
		int childCount = this.childCount();
		if (childCount > 0) {
			// Stops at the first child that floats left or right or has a floating descendant.
			for (i = 0; (i < childCount) && !result; i++) {
				Element child = this.child(i);
				if (child.isLeftFloat() || child.isRightFloat()) {
					result = true;
				} else {
					result = child.hasFloatChild();
				}
			}
		}
		return result;
	}

	public void addChild(Element element) {
		element.setParent(this);
		m_children.add(element);
	}

	public boolean isBlock() {
		// Defaults to block. Only a listed inline tag with no block or inline-block display and no
		// float is inline. Example: span with no display is inline, span with display inline-block
		// is block, and div is always block.
		boolean block = true;
		StyleSheet styleSheet = super.styleSheet();
		String displayValue =  styleSheet.attribute("display");
		if ((displayValue.compareToIgnoreCase("block") != 0) &&
			(displayValue.compareToIgnoreCase("inline-block") != 0) &&
			!this.isLeftFloat() && 
			!this.isRightFloat()) {
			for (int i = 0; i < inlineElements.length; i++) {
				if (this.tag().compareTo(inlineElements[i]) == 0) {
					block = false;
					break;
				}
			}
		}
		return block;
	}

	public boolean isInlineBlock() {
		StyleSheet styleSheet = super.styleSheet();
		String displayValue =  styleSheet.attribute("display");
		return (displayValue.compareToIgnoreCase("inline-block") == 0);
	}

	public boolean isLeftFloat() {
		StyleSheet styleSheet = super.styleSheet();
		String floatValue =  styleSheet.attribute("float");
		return (floatValue.compareTo("left") == 0);
	}

	public boolean isRightFloat() {
		StyleSheet styleSheet = super.styleSheet();
		String floatValue =  styleSheet.attribute("float");
		return (floatValue.compareTo("right") == 0);
	}

	public boolean isClearLeft() {
		StyleSheet styleSheet = super.styleSheet();
		String clearValue = styleSheet.attribute("clear");
		return ((clearValue.compareTo("left") == 0) ||
				(clearValue.compareTo("both") == 0));
	}

	public boolean isClearRight() {
		StyleSheet styleSheet = super.styleSheet();
		String clearValue = styleSheet.attribute("clear");
		return ((clearValue.compareTo("right") == 0) ||
				(clearValue.compareTo("both") == 0));
	}

	public boolean isClearBoth() {
		StyleSheet styleSheet = super.styleSheet();
		String clearValue = styleSheet.attribute("clear");
		return (clearValue.compareTo("both") == 0);
	}
}
