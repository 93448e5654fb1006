/*
 * Represents a slice of one paragraph that begins at a character offset and can later be closed at
 * an end position, exposing its elements with indices counted from the slice start. The
 * constructor maps the start offset to an element index through the cursor, and if the offset
 * falls inside a word it builds a partial word for the tail and serves it as element 0.
 * setEndPostion takes indices relative to the start, closes the range and may build a partial word
 * for the head of the last element. Until it is closed, the range runs to the paragraph end.
 * Style, link and font-size lookups go straight to the cursor.
 */
package com.zensara.easyread.core.text;

import java.util.ArrayList;
import java.util.List;

public class DefaultTextParagraphRange implements TextParagraphRange {
    private final TextParagraphCursor m_paragraphCursor;
    private final int m_startOffset;
    /**
     * Stays -1 until setEndPostion runs; toString and isToEnd treat a value not past the start as
     * reaching the paragraph end.
     */
    private int m_endOffset = -1;

    private int m_startWordOffset = 0;
    private int m_endWordOffset = 0;

    private int m_startElementIndex = 0;
    private int m_startElementCharIndex = 0;
    /**
     * -1 marks the range as open, and isClosed tests this field rather than the end offset.
     */
    private int m_endElementIndex = -1;
    private int m_endElementCharIndex = 0;
    
    /**
     * Replacement elements for words cut by the range edges; they stay null when an edge falls on
     * an element boundary or the element is not a word.
     */
    private TextElement m_firstElement = null;
    private TextElement m_lastElement = null;
    
    public DefaultTextParagraphRange(TextParagraphCursor paragraphCursor, int startOffset) {
        m_paragraphCursor = paragraphCursor;
        m_startOffset = startOffset;
        m_startElementIndex = m_paragraphCursor.indexByOffset(m_startOffset);
        m_startWordOffset = m_paragraphCursor.offsetByIndex(m_startElementIndex, 0);
        // Position of the start inside its element: if the element holding offset 57 begins at 54,
        // this is 3, and the first element becomes a word of length minus 3 chars.
        m_startElementCharIndex = m_startOffset - m_startWordOffset;
        
        if (m_startElementCharIndex > 0) {
            TextElement element = m_paragraphCursor.getElement(m_startElementIndex);
            if (element instanceof TextWord) {
                TextWord fullTextWord = (TextWord) element;
                // The offset is the range start while the word offset is the word start, so this
                // piece counts as a tail part.
                ParagraphWord textWord =
                        new ParagraphWord(m_paragraphCursor.paragraph(), m_startOffset, m_startWordOffset,
                                fullTextWord.length() - m_startElementCharIndex);
                // Keeps the whole word text, so word() on this piece returns the full word, not
                // only the sliced chars.
                textWord.setWord(fullTextWord.word());
                m_firstElement = textWord;
            }
        }
    }

    @Override
    public String toString() {
        // Example: with start 10 and no end set, on a 40-char paragraph this returns the 30 chars
        // from 10 to the end.
        return new String(m_paragraphCursor.paragraph().data(), m_startOffset,
                m_endOffset > m_startOffset ? m_endOffset - m_startOffset
                        : m_paragraphCursor.getParagraphLength() - m_startOffset);
    }

    @Override
    public TextParagraphCursor paragraphCursor() {
        return m_paragraphCursor;
    }

    @Override
    public void setEndPostion(int elementIndex, int charIndex) {
        // Indices are relative to the range start; for element 0 the start char index is added,
        // through realCharIndex.
        m_endOffset = offsetByIndex(elementIndex, charIndex);
        m_endWordOffset = m_endOffset;
        m_endElementIndex = m_startElementIndex + elementIndex;
        m_endElementCharIndex = charIndex;
        
        // A partial last element is built only when the end lies past the first element and inside
        // a word; char 0 means the end falls on a boundary and getElementLength leaves that
        // element out.
        if (elementIndex > 0 && charIndex > 0) {
            TextElement element = getElement(elementIndex);
            if (element instanceof TextWord) {
                TextWord fullTextWord = (TextWord) element;

                // The word end offset reaches past the range end to the end of the whole cut word.
                m_endWordOffset = fullTextWord.offset() + fullTextWord.length();
                ParagraphWord textWord =
                        new ParagraphWord(m_paragraphCursor.paragraph(), fullTextWord.offset(), fullTextWord.wordOffset(),
                                m_endOffset - fullTextWord.offset());
                textWord.setWord(fullTextWord.word());
                m_lastElement = textWord;
            }
        }
    }

    private int offsetByIndex(int elementIndex, int charIndex) {
        return m_paragraphCursor.offsetByIndex(realElementIndex(elementIndex), realCharIndex(elementIndex, charIndex));
    }

    @Override
    public boolean isClosed() {
        return m_endElementIndex >= 0;
    }

    @Override
    public int startOffset() {
        return m_startOffset;
    }

    @Override
    public int endOffset() {
        return m_endOffset;
    }

    @Override
    public int startWordOffset() {
        return m_startWordOffset;
    }

    @Override
    public int endWordOffset() {
        return m_endWordOffset;
    }

    @Override
    public boolean isToEnd() {
        return m_endOffset < 0 || m_endOffset == m_paragraphCursor.getParagraphLength();
    }

    private int realElementIndex(int index) {
        return m_startElementIndex + index;
    }

    private int realCharIndex(int elementIndex, int charIndex) {
        // Only element 0 is shifted, because its char positions count from the first char inside
        // the range: start char index 3 and charIndex 2 give char 5 of the real element.
        return elementIndex <= 0 ? charIndex + m_startElementCharIndex : charIndex;
    }

    @Override
    public boolean isLastElement(int index) {
        return index + 1 == getElementLength();
    }

    @Override
    public int getElementLength() {
        // Example: start index 4, closed at index 7 with char 0 gives 3 elements (4 to 6); with
        // char 2 it gives 4, the last being partial. An open range counts to the cursor's last
        // element.
        return isClosed() ? (m_endElementCharIndex == 0 ? m_endElementIndex - m_startElementIndex
                : m_endElementIndex - m_startElementIndex + 1) : m_paragraphCursor.getElementLength() - m_startElementIndex;
    }

    @Override
    public TextElement getElement(int index) {
        // Index 0 is checked first, so a partial start word wins if both edges land on the same
        // element.
        if (index == 0 && m_firstElement != null) {
            return m_firstElement;
        }
        
        int realElementIndex = index + m_startElementIndex;
        if (realElementIndex == m_endElementIndex && m_lastElement != null) {
            return m_lastElement;
        }
        
        return m_paragraphCursor.getElement(realElementIndex);
    }
    
    @Override
    public List<String> getAllWords() {
        List<String> result = new ArrayList<String>();
        int count = getElementLength();
        for (int i = 0; i < count; i++) {
            TextElement element = getElement(i);
            if (element instanceof TextWord) {
                String word = ((TextWord)element).word();
                word = word.trim();
                // Keeps trimmed words of two or more chars that start and end with a letter:
                // "don't" is kept, while "it," and "a" are dropped.
                if (word.length() > 1 && Character.isLetter(word.charAt(0)) && Character.isLetter(word.charAt(word.length() - 1))) {
                    result.add(word);
                }
            }
        }
        return result;
    }

    @Override
    public TextStyle getStyle(TextElement element) {
        return m_paragraphCursor.getStyle(element);
    }

    @Override
    public TextStyle getInternalNextStyle(TextElement element) {
        return m_paragraphCursor.getInternalNextStyle(element);
    }

    @Override
    public TextStyle getChangedStyle(TextElement element) {
        return m_paragraphCursor.getChangedStyle(element);
    }

    @Override
    public String getLink(TextElement element) {
        return m_paragraphCursor.getLink(element);
    }

    @Override
    public String getFontSizeTag(TextElement element) {
        return m_paragraphCursor.getFontSizeTag(element);
    }

    @Override
    public int internalNextStyleOffset(TextElement element) {
        return m_paragraphCursor.internalNextStyleOffset(element);
    }

}
