/*
 * Value for a span of characters: the char array it lies in, a start offset and a length. Two
 * positions count as being in the same paragraph only when they hold the very same array instance.
 */
package com.zensara.easyread.core.text;

public class TextPosition {

    private final char[] m_data;
    private final int m_offset;
    private final int m_length;

    public TextPosition(char[] data, int offset, int length) {
        m_data = data;
        m_offset = offset;
        m_length = length;
    }

    public TextPosition(TextParagraph paragraph, int offset, int length) {
        m_data = paragraph.data();
        m_offset = offset;
        m_length = length;
    }

    public TextPosition(TextWord word) {
        m_data = word.data();
        m_offset = word.offset();
        m_length = word.length();
    }

    public boolean inSameParagraph(TextPosition postion) {
        return m_data == postion.m_data;
    }

    /**
     * Compares start offsets only and is false across different arrays, so after and before can
     * both be false.
     */
    public boolean after(TextPosition position) {
        return (m_data == position.m_data && m_offset > position.m_offset);
    }

    public boolean before(TextPosition position) {
        return (m_data == position.m_data && m_offset < position.m_offset);
    }

    /**
     * Equality needs the same array instance, offset and length, so two positions with the same
     * start but different lengths are unequal.
     */
    @Override
    public boolean equals(Object other) {
        boolean retval = false;
        if (other == this) {
            retval = true;
        } else if (!(other instanceof TextPosition)) {
            retval = false;
        } else {
            TextPosition position = (TextPosition) other;
            if (m_data != position.m_data) {
                retval = false;
            } else if (m_offset != position.m_offset) {
                retval = false;
            } else if (m_length != position.m_length) {
                retval = false;
            } else {
                retval = true;
            }
        }
        return retval;
    }
}
