/*
 * Pair of positions marking where a selection starts and ends; both fields are public and mutable.
 */
package com.zensara.easyread.core.text;

public class TextSelection {
    public TextPosition m_from;
    public TextPosition m_to;

    public TextSelection(TextPosition from, TextPosition to) {
        m_from = from;
        m_to = to;
    }
}
