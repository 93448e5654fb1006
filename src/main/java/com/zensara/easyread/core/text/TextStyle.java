/*
 * Style attributes an element is drawn with; font size, line height and first-line indent are
 * strings, while the side indents are ints.
 */
package com.zensara.easyread.core.text;

public interface TextStyle {

    int getLeftIndent();
    int getRightIndent();

    // 竖直偏移。上标、下标有用。
    int getVerticalShift();

    boolean allowHyphenations();
    String textColor();

    String getFontFamily();
    String getFontSize();

    boolean isBold();
    boolean isItalic();
    boolean isUnderline();
    boolean isStrikeThrough();

    String getLineHeight();
    String getFirstLineIndent();

    enum TextAlign {
        Align_Natural, // default behaviour, depends on text direction
        Align_Left,
        Align_Center,
        Align_Right
    }
    TextAlign getAlignment();
}
