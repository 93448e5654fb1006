/*
 * Stores plain text as a char array and answers every per-offset query the same way: one style,
 * empty tag, link and font-size strings, and no image. Its cursor is created on first request and
 * reused until clearCursor drops it.
 */
package com.zensara.easyread.core.text;

/*
 * @class: StringParagraph
 * @comment: Implement of TextParagraph which only contain a text string with a single style
 */
public class StringParagraph implements TextParagraph {
    private TextParagraphCursor m_cursor;
    private char[] m_data;
    private StringTextStyle m_textStyle;

    public StringParagraph(String str, int fontSize) {
        m_textStyle = new StringTextStyle(fontSize);
        // Both constructors turn each newline into a carriage return before storing the text.
        m_data = str.replaceAll("\n", "\r").toCharArray();
    }

    public StringParagraph(String str, StringTextStyle style) {
        m_textStyle = style;
        m_data = str.replaceAll("\n", "\r").toCharArray();
    }
    
    @Override
    public TextParagraphCursor cursor() {
        if (m_cursor == null) {
            m_cursor = new TextParagraphCursor(this);
        }
        return m_cursor;
    }

    @Override
    public void clearCursor() {
        m_cursor = null;
    }

    @Override
    public char[] data() {
        return m_data;
    }

    public int length() {
        return m_data.length;
    }
    
    @Override
    public TextStyle getChangedStyle(int offset) {
        return m_textStyle;
    }

    @Override
    public TextStyle getStyle(int offset) {
        return m_textStyle;
    }

    @Override
    public String tag(int offset) {
        return "";
    }

    @Override
    public String getLink(int offset) {
        return "";
    }

    @Override
    public String getFontSizeTag(int offset) {
        return "";
    }

    @Override
    public ImageData getImageData(int offset) {
        return null;
    }

    @Override
    public int nextOffset(int offset) {
        // Returning the offset unchanged means no later point where the style changes.
        return offset;
    }
}
