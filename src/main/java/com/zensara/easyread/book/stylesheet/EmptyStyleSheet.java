/*
 * Placeholder stylesheet: it always reports itself empty, drops every setAttribute and answers
 * every attribute lookup with an empty string. margin and padding ignore their default argument
 * and return fresh zero values. StyleSheetModel replaces such a sheet with a BaseStyleSheet before
 * writing to it.
 */
package com.zensara.easyread.book.stylesheet;

public class EmptyStyleSheet implements StyleSheet {
    private StyleSheet m_parent = null;

    public boolean isEmpty() {
        return true;
    }

    public void setAttribute(String name, String value) {
        // Do nothing
    }

    public String attribute(String name) {
        return "";
    }

    public Margin margin(Margin defaultMargin) {
        return new Margin();
    }

    public Padding padding(Padding defaultPadding) {
        return new Padding();
    }

    public Border border() {
        return new Border();
    }

    public StyleSheet parent() {
        return m_parent;
    }

    public void setParent(StyleSheet parent) {
        m_parent = parent;
    }

}
