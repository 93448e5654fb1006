/*
 * A word that points into its paragraph's character array by offset and length instead of holding
 * its own text. The offset is where this piece begins and the word offset where the full word
 * begins. When setWord supplies the full text, word() returns it instead of the slice, and the two
 * part flags then tell whether the piece starts at the word start (head) or later (tail).
 */
package com.zensara.easyread.core.text;

public class ParagraphWord extends TextWord {

    private final int m_offset;
    private final int m_wordOffset;
    private final int m_length;
    private final TextParagraph m_paragraph;
    private String m_word;

    public ParagraphWord(TextParagraph paragraph, int offset, int wordOffset, int length) {
        m_paragraph = paragraph;
        m_offset = offset;
        m_wordOffset = wordOffset;
        m_length = length;
    }

    @Override
    public char[] data() {
        return m_paragraph.data();
    }

    @Override
    public int offset() {
        return m_offset;
    }

    @Override
    public int wordOffset() {
        return m_wordOffset;
    }

    @Override
    public int length() {
        return m_length;
    }

    @Override
    public boolean isExplanation() {
        return false;
    }

    public void setWord(String word) {
        m_word = word;
    }
    
    @Override
    public String word() {
        // Without a set word, the text is copied out of the paragraph data on each call.
        return m_word != null ? m_word : new String(m_paragraph.data(), m_offset, m_length);
    }

    @Override
    public String toString() {
        return word();
    }

    @Override
    public boolean isPartWordWithHead() {
        return m_word != null && m_wordOffset == m_offset;
    }

    @Override
    public boolean isPartWordWithTail() {
        return m_word != null && m_wordOffset < m_offset;
    }

}
