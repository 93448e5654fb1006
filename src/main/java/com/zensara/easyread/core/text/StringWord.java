/*
 * A standalone word that holds its own string, with both offsets 0, and is never reported as part
 * of a word.
 */
package com.zensara.easyread.core.text;

public class StringWord extends TextWord {
    private final String m_word;

    public StringWord(String word) {
        m_word = word;
    }

    @Override
    public char[] data() {
        // Builds a new array on each call, so offset 0 and length() index the whole word.
        return m_word.toCharArray();
    }

    @Override
    public int offset() {
        return 0;
    }

    @Override
    public int wordOffset() {
        return 0;
    }

    @Override
    public int length() {
        return m_word.length();
    }

    @Override
    public boolean isExplanation() {
        return false;
    }

    @Override
    public String word() {
        return m_word;
    }

    @Override
    public String toString() {
        return word();
    }

    @Override
    public boolean isPartWordWithHead() {
        return false;
    }

    @Override
    public boolean isPartWordWithTail() {
        return false;
    }
}
