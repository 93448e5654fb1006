/*
 * A fixed text style in which only font family, color, size and alignment can vary. The size is
 * kept as a string with a "px" suffix, so 16 becomes "16px". Every other property is constant: no
 * bold, italic, underline or strike-through, left indent 10, right indent 0, 120 percent line
 * spacing, empty first-line indent and line height, and hyphenation allowed.
 */
package com.zensara.easyread.core.text;

public class StringTextStyle implements TextStyle {
    private String m_fontFamily = "";
    private String m_fontSize;
    private String m_fontColor = "";
    private TextAlign m_align = TextAlign.Align_Left;
    
    /**
     * Leaves font family and color as empty strings and alignment as left.
     */
    public StringTextStyle(int fontSize) {
        m_fontSize = fontSize + "px";
    }

    public StringTextStyle(String fontFamily, String color, int fontSize) {
        m_fontFamily = fontFamily;
        m_fontColor = color;
        m_fontSize = fontSize + "px";
        m_align = TextAlign.Align_Left;
    }
    
    @Override
    public String getFontFamily() {
        return m_fontFamily;
    }

    @Override
    public String textColor() {
        return m_fontColor;
    }

    /**
     * The string is stored as given, so no "px" is added here.
     */
    public void setFontSize(String fontSize) {
        m_fontSize = fontSize;
    }
    
    @Override
    public String getFontSize() {
        return m_fontSize;
    }

    @Override
    public boolean isBold() {
        return false;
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
    public int getLeftIndent() {
        return 10;
    }

    @Override
    public int getRightIndent() {
        return 0;
    }

    @Override
    public String getFirstLineIndent() {
        return "";
    }

    public int getLineSpacePercent() {
        return 120;
    }

    @Override
    public int getVerticalShift() {
        return 0;
    }

    @Override
    public String getLineHeight() {
        return "";
    }

    public void setTextAlign(TextAlign align) {
        m_align = align;
    }
    @Override
    public TextAlign getAlignment() {
        return m_align;
    }

    @Override
    public boolean allowHyphenations() {
        return true;
    }
}
