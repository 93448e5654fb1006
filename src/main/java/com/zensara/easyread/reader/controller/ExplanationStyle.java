/*
 * Supplies the text style for inserted explanation words. Family, size, boldness and color come
 * from the theme's explanation style, which is read once at construction. Every other attribute is
 * fixed: no italics, underline, strike-through, indents or vertical shift, left alignment, and
 * hyphenation allowed.
 */
package com.zensara.easyread.reader.controller;

import com.zensara.easyread.core.text.TextStyle;
import com.zensara.easyread.reader.theme.IReaderTheme;

public class ExplanationStyle implements TextStyle {

    public ExplanationStyle(IReaderTheme readerTheme) {
        m_readerTheme = readerTheme;
        m_style = m_readerTheme.explanationStyle();
    }

    @Override
    public String getFontFamily() {
        return m_style.family;
    }

    @Override
    public String getFontSize() {
        // The theme size is a number of sp, so 14 becomes "14sp".
        return m_style.fontSize + "sp";
    }

    @Override
    public boolean isBold() {
        return m_style.isBold;
    }

    @Override
    public boolean isItalic() {
        return false;
    }

    @Override
    public boolean isUnderline() {
        return false;
    }

    @Override
    public boolean isStrikeThrough() {
        return false;
    }

    @Override
    public String textColor() { return m_style.textColor;}

    @Override
    public int getLeftIndent() {
        return 0;
    }

    @Override
    public int getRightIndent() {
        return 0;
    }

    @Override
    public String getFirstLineIndent() {
        return "0px";
    }

    @Override
    public int getVerticalShift() {
        return 0;
    }

    @Override
    public String getLineHeight() {
        return "";
    }

    @Override
    public boolean allowHyphenations() {
        return true;
    }

    @Override
    public TextAlign getAlignment() {
        return TextAlign.Align_Left;
    }

    /**
     * Captured in the constructor, so a later replacement of the theme's explanation style object
     * is not seen; a new instance must be built.
     */
    private com.zensara.easyread.reader.theme.ExplanationStyle m_style;
    private IReaderTheme m_readerTheme;
}
