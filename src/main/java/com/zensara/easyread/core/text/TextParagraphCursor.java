/*
 * Splits a paragraph's character data into a flat list of elements and answers position and style
 * questions about them. The elements are words, single punctuation marks, collapsed space runs,
 * line breaks and images. The constructor hands the paragraph to the nested Processor, which scans
 * the characters once and calls the package-private add methods in text order. Each add method
 * appends to two parallel lists, so an element and its start offset share an index and the offsets
 * rise with the index. The public lookups map between element indexes and offsets, and they
 * forward style, link and size-tag queries to the paragraph using a word's offset.
 */
package com.zensara.easyread.core.text;

import java.util.ArrayList;

public class TextParagraphCursor {

    /**
     * Elements in scan order; the element at index i starts at the offset stored at index i of
     * m_elementOffsets.
     */
    protected ArrayList<TextElement> m_elements = new ArrayList<TextElement>();
    /**
     * Start offset of each element in the paragraph data; indexByOffset's linear scan relies on
     * these being ascending.
     */
    protected ArrayList<Integer> m_elementOffsets = new ArrayList<Integer>();
    protected TextParagraph m_paragraph;

    public TextParagraphCursor(TextParagraph paragraph) {
        m_paragraph = paragraph;
        // Tokenizes immediately; m_paragraph must already be set because addImg reads image data
        // through it.
        new Processor(m_paragraph, this);
    }

    /**
     * A '\r' in the data becomes the shared NewLine element at that character's offset.
     */
    void addNewLine (int offset) {
        m_elements.add(TextElement.NewLine);
        m_elementOffsets.add(offset);
    }

    /**
     * A '\n' in the data marks an image, whose data the paragraph supplies for that offset.
     */
    void addImg(int offset) {
        TextImageElement img = new TextImageElement(m_paragraph.getImageData(offset));
        m_elements.add(img);
        m_elementOffsets.add(offset);
    }

    /**
     * One HSpace stands for a whole run of spaces; offset is the run's first character.
     */
    void addSpace(int offset) {
        m_elements.add(TextElement.HSpace);
        m_elementOffsets.add(offset);
    }

    protected TextWord addWord(int offset, int len) {
        ParagraphWord textWord = new ParagraphWord(m_paragraph, offset, offset, len);
        m_elements.add(textWord);
        m_elementOffsets.add(offset);
        return textWord;
    }

    void clear() {
        m_elements.clear();
        m_elementOffsets.clear();
    }

    /**
     * Element at offset 3 with charIndex 1 gives 4; an index past the last element gives the
     * paragraph length, a negative one gives 0, and charIndex is not checked.
     */
    public int offsetByIndex(int elementIndex, int charIndex) {
        int offset = 0;
        if (elementIndex >= 0 && elementIndex < m_elementOffsets.size()) {
            int itemOffset = m_elementOffsets.get(elementIndex);
            offset = itemOffset + charIndex;
        } else if (elementIndex >= m_elementOffsets.size()) {
            offset = m_paragraph.data().length;
        }
        return offset;
    }

    public TextParagraph paragraph(){ return m_paragraph; }

    public int getParagraphLength() { return m_paragraph.data().length; }

    public int getElementLength() { return m_elements.size(); }

    /**
     * Finds the first start offset above the given one and steps back. With starts 0, 2, 3, offset
     * 2 gives 1 and offset 9 gives 2; an empty list gives 0, which getElement cannot fetch.
     */
    public int indexByOffset(int offset) {
        int retval;
        int arraySize = m_elementOffsets.size();
        if (0 == arraySize) {
            retval = 0;
        } else {
            retval = 0;
            for (int i = 1; i < arraySize; i++) {
                retval = i;
                if (offset < m_elementOffsets.get(i)) {
                    retval--;
                    break;
                }
            }
        }
        return retval;
    }

    public TextElement getElementByOffset(int offset) {
        int elementIndex = indexByOffset(offset);
        return getElement(elementIndex);
    }

    public TextElement getElement(int index) {
        return m_elements.get(index);
    }

    /**
     * A word at 10 of length 5 whose next style change is at 12 gives 12; a change outside the
     * word, or any non-word element, gives -1.
     */
    public int internalNextStyleOffset(TextElement element) {
        int offset = -1;
        if (element instanceof TextWord) {
            TextWord word = (TextWord)element;
            int wordOffset = word.offset();
            int nextOffset = m_paragraph.nextOffset(wordOffset);
            if (nextOffset > wordOffset && nextOffset < wordOffset+word.length()) {
                offset = nextOffset;
            }
        }
        return offset;
    }

    /**
     * Spaces, breaks and images take the style at offset 0, not at their own position.
     */
    public TextStyle getStyle(TextElement element) {
        TextStyle style;
        if (element instanceof TextWord) {
            TextWord word = (TextWord)element;
            style = m_paragraph.getStyle(word.offset());
        } else {
            style = m_paragraph.getStyle(0);
        }
        return style;
    }

    public TextStyle getInternalNextStyle(TextElement element) {
        TextStyle style = null;
        int offset = internalNextStyleOffset(element);
        if (offset > 0) {
            style = m_paragraph.getStyle(offset);
        }
        return style;
    }

    public TextStyle getChangedStyle(TextElement element) {
        TextStyle style;
        if (element instanceof TextWord) {
            TextWord word = (TextWord)element;
            style = m_paragraph.getChangedStyle(word.offset());
        } else {
            style = m_paragraph.getStyle(0);
        }
        return style;
    }

    /**
     * Non-word elements get an empty string rather than null.
     */
    public String getLink(TextElement element) {
        String link;
        if (element instanceof TextWord) {
            TextWord word = (TextWord)element;
            link = m_paragraph.getLink(word.offset());
        } else {
            link = "";
        }
        return link;
    }

    public String getFontSizeTag(TextElement element) {
        String sizeTag;
        if (element instanceof TextWord) {
            TextWord word = (TextWord)element;
            sizeTag = m_paragraph.getFontSizeTag(word.offset());
        } else {
            sizeTag = "";
        }
        return sizeTag;
    }

    /**
     * Single-pass tokenizer. spaceState records what the last whitespace produced (NO_SPACE inside
     * or right after a word), and spaceStart and wordStart hold the start of the pending run or
     * word, or -1.
     */
    private static final class Processor {
        private static final int NO_SPACE = 0;
        private static final int SPACE = 1;
        private static final int NEWLINE = 2;
        private static final int IMG = 3;

        private TextParagraphCursor m_cursor;

        private char currentChar;
        private char previousChar;
        private int spaceState;
        private int spaceStart;
        private int wordStart;

        private int currentType;
        private int previousType;

        private Processor(TextParagraph paragraph, TextParagraphCursor cursor) {
            m_cursor = cursor;
            char[] data = paragraph.data();
            processText(data);
        }

        private void processText(char[] data) {
            final int len = data.length;
            if (len > 0) {
                currentChar = 0;
                previousChar = 0;
                spaceState = NO_SPACE;
                spaceStart = -1;
                wordStart = -1;

                currentType = 0;
                previousType = 0;

                for (int index = 0; index < len; index++) {
                    previousChar = currentChar;
                    currentChar = data[index];
                    // Character.isSpace counts only space, tab, '\n', '\f' and '\r', so a no-break
                    // space is treated as a word character.
                    if (Character.isSpace(currentChar)) {
                        processSpace(index);
                    } else {
                        processWord(index);
                    }
                }
                processLast(len);
            }
        }

        /**
         * In "ab cd", the space at 2 emits word (0,2) and opens a run at 2, and 'c' at 3 emits
         * HSpace at 2, giving offsets 0, 2, 3.
         */
        private void processSpace(int index) {
            if (index > 0 && spaceState == NO_SPACE && wordStart >= 0) {
                int len = index - wordStart;
                m_cursor.addWord(wordStart, len);
            }
            if (currentChar == '\r') {
                // A space run just before a break is emitted first so offsets stay in order.
                if (spaceState == SPACE) {
                    m_cursor.addSpace(spaceStart);
                }
                wordStart = -1;
                spaceStart = -1;
                spaceState = NEWLINE;
                m_cursor.addNewLine(index);
            } else if(currentChar == '\n') {
                if (spaceState == SPACE) {
                    m_cursor.addSpace(spaceStart);
                }
                wordStart = -1;
                spaceStart = -1;
                spaceState = IMG;
                m_cursor.addImg(index);
            } else {
                // Keeping the first offset makes consecutive spaces collapse into one HSpace.
                if (spaceStart == -1) {
                    spaceStart = index;
                }
                spaceState = SPACE;
            }
        }

        private void processWord(int index) {
            switch (spaceState) {
                case NO_SPACE:
                    // word started
                    if (wordStart >= 0) {
                        previousType = currentType;
                        currentType =  Character.getType(currentChar);
                        // "a,b" yields a, "," and b, but a hyphen or apostrophe after a word's
                        // first character stays inside it, so "e-mail" stays whole.
                        if (isPunctuation(currentType)) {
                            if (!isHyphenation(currentChar, index == wordStart)) {
                                m_cursor.addWord(wordStart, index-wordStart);
                                m_cursor.addWord(index, 1);
                                wordStart = -1;
                            }
                        } else if (currentType == Character.OTHER_LETTER) {
                            m_cursor.addWord(wordStart, index-wordStart);
                            m_cursor.addWord(index, 1);
                            wordStart = -1;
                        } else if (canInOneWord(previousChar, currentChar)) {
                            // do nothing
                        } else if (isHyphenation(previousChar, index - 1 == wordStart)
                                || isHyphenation(currentChar, index == wordStart)){
                            // do nothing
                        } else {
                            // Any other change of character class splits without a gap, so "ab12"
                            // becomes "ab" and "12".
                            m_cursor.addWord(wordStart, index-wordStart);
                            wordStart = index;
                        }
                    } else {
                        // wordStart is -1 here at the start of the data or after a punctuation or
                        // OTHER_LETTER split.
                        wordStart = index;
                    }
                    break;
                case NEWLINE:
                case IMG:
                    wordStart = index;
                    break;
                case SPACE:
                    // The space run has just ended, so it is emitted before the word that follows.
                    m_cursor.addSpace(spaceStart);
                    wordStart = index;
                    break;
                default:
                    break;
            }

            spaceState = NO_SPACE;
            spaceStart = -1;
        }

        private boolean isPunctuation(int type) {
            return (type == Character.OTHER_PUNCTUATION
                || type == Character.END_PUNCTUATION
                || type == Character.START_PUNCTUATION
                || type == Character.INITIAL_QUOTE_PUNCTUATION
                || type == Character.START_PUNCTUATION
                || type == Character.FINAL_QUOTE_PUNCTUATION
                || type == Character.DASH_PUNCTUATION
                || type == Character.CONNECTOR_PUNCTUATION);
        }

        private boolean isHyphenation(char ch, boolean isFirstOrLastOfWord) {
            return !isFirstOrLastOfWord && (ch == '-' || ch == '\'' || ch == '\u2019');
        }

        private boolean canInOneWord(char prevCh, char curCh) {
            boolean retval;
            if (Character.isLetter(prevCh) && Character.isLetter(curCh)) {
                retval = true;
                // A letter following an OTHER_LETTER character is not joined to it.
                if (previousType == Character.OTHER_LETTER) {
                    retval = false;
                }
            } else if (Character.isDigit(prevCh) && Character.isDigit(curCh)) {
                retval = true;
            } else {
                retval = false;
            }
            return retval;
        }

        /**
         * An open word runs to len, and a trailing space run is emitted; a final break or image
         * needs nothing further.
         */
        private void processLast(int len) {
            switch (spaceState) {
                case NO_SPACE:
                    if (wordStart >= 0) {
                        m_cursor.addWord(wordStart, len-wordStart);
                    } else if (m_cursor.getElementLength() == 0) {
                        // empty paragraph
                        m_cursor.addWord(0, len);
                    }
                    break;
                case SPACE:
                    if (spaceStart >= 0) {
                        m_cursor.addSpace(spaceStart);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
