/*
 * Stores an element's CSS properties as a name-to-value map and derives Margin, Padding and Border
 * from it on demand through StyleSheetUtil. setAttribute overwrites an existing name, which is
 * what lets StyleSheetModel apply inline styles over rule properties. The parent link is only
 * stored and returned.
 */
package com.zensara.easyread.book.stylesheet;

import java.util.HashMap;
import java.util.Map;

public class BaseStyleSheet implements StyleSheet {
    private Map<String, String> m_attributes = new HashMap<String, String>();
    private StyleSheet m_parent = null;

    public boolean isEmpty() {
        return m_attributes.size() == 0;
    }

    public void setAttribute(String name, String value) {
        m_attributes.put(name, value);
    }

    public String attribute(String name) {
        // A missing name reads as an empty string, so callers test length() rather than null.
        String value = m_attributes.get(name);
        if (value == null) {
            value = "";
        }

        return value;
    }

    public Margin margin(Margin defaultMargin) {
        // A margin that is zero on every side yields defaultMargin instead. That includes an
        // explicit "margin: 0".
        Margin margin = StyleSheetUtil.parseMargin(m_attributes);
        return margin.isZero() ? defaultMargin : margin;
    }

    public Padding padding(Padding defaultPadding) {
        Padding padding = StyleSheetUtil.parsePadding(m_attributes);
        return padding.isZero() ? defaultPadding : padding;
    }

    public Border border() {
        return StyleSheetUtil.parseBorder(m_attributes);
    }

    public StyleSheet parent() {
        return m_parent;
    }

    public void setParent(StyleSheet parent) {
        m_parent = parent;
    }

}
