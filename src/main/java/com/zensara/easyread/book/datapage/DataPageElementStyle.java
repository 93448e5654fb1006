/*
 * Resolves text styling for one data-page element from its StyleSheet, walking up parent sheets
 * when a property is inherited. Bold and italic are read once in the constructor, while color,
 * size, decoration, indent, line height and alignment are looked up on each call. Alignment also
 * depends on a default and an inherit flag that callers can set after construction.
 */
package com.zensara.easyread.book.datapage;

import com.zensara.easyread.book.stylesheet.StyleSheet;
import com.zensara.easyread.core.text.TextStyle;

public class DataPageElementStyle implements TextStyle {

    private StyleSheet m_styleSheet;
    private boolean m_isBold;
    private boolean m_isItalic;

    /**
     * Shared by all instances; while false, getFontFamily returns "" without reading any sheet.
     */
    public static boolean g_useCssFontFamily = false;

    private boolean m_heritAlign;

    private TextAlign m_defaultAlign = TextAlign.Align_Natural;

    public DataPageElementStyle(StyleSheet styleSheet) {
        m_styleSheet = styleSheet;
        m_heritAlign = true;
        m_isBold = false;
        m_isItalic = false;
        // With a null sheet, getCssValue returns "", so both flags stay false. "bolder" is treated
        // the same as "bold".
        String fontWeight = getCssValue("font-weight", true);
        if (fontWeight.compareToIgnoreCase("bold") == 0 ||
            fontWeight.compareToIgnoreCase("bolder") == 0) {
            m_isBold = true;
        }
        String fontStyle = getCssValue("font-style", true);
        if (fontStyle.compareToIgnoreCase("italic") == 0) {
            m_isItalic = true;
        }
    }

    public String getFontFamily() {
        String fontFamily = "";
        if (g_useCssFontFamily) {
            StyleSheet styleSheet = m_styleSheet;
            // Stops at the first sheet, own or ancestor, that gives a non-empty font-family.
            while (fontFamily.length() == 0 && styleSheet != null) {
                fontFamily = styleSheet.attribute("font-family");
                styleSheet = styleSheet.parent();
            }
        }

        return fontFamily;
    }

    public String textColor() {
        return getCssValue("color", true);
    }

    /**
     * Reads the property from the element's own sheet, then from each parent in turn until a
     * non-empty value appears. With heritFromParent false, only the own sheet is read. With no
     * sheet at all, the result is "".
     */
    private String getCssValue(String cssName, boolean heritFromParent) {
        String value = "";
        if (m_styleSheet != null) {
            StyleSheet styleSheet = m_styleSheet;
            do {
                value = styleSheet.attribute(cssName);
                if ((value != null && value.length() > 0) ||
                    !heritFromParent) {
                    break;
                }
                styleSheet = styleSheet.parent();
            } while (styleSheet != null);
        }

        return value;
    }

    public String getFontSize() {
        String cssFontSize = getCssValue("font-size", true);

        return cssFontSize;
    }

    public boolean isBold() {
        return m_isBold;
    }

    public boolean isItalic() {
        return m_isItalic;
    }

    public boolean isUnderline() {
        String decorationValue = getCssValue("text-decoration", true);
        // Only an exact match counts, so a combined value such as "underline overline" reports
        // false.
        return decorationValue.compareToIgnoreCase("underline") == 0;
    }

    public boolean isStrikeThrough() {
        return false;
    }

    public int getLeftIndent() {
        return 0;
    }

    public int getRightIndent() {
        return 0;
    }

    public String getFirstLineIndent() {
        // Unlike color or font-size, text-indent and line-height are read from the element's own
        // sheet only.
        String cssFirstLineIndent = getCssValue("text-indent", false);

        return cssFirstLineIndent;
    }

    public int getVerticalShift() {
        return 0;
    }

    public String getLineHeight() {
        String cssLineHeight = getCssValue("line-height", false);

        return cssLineHeight;
    }

    public void setDefaultAlign(TextAlign defaultAlign) {
        m_defaultAlign = defaultAlign;
    }

    public void setInheritAlign(boolean heritAlign) {
        m_heritAlign = heritAlign;
    }

    /**
     * "center" maps to Center and "right" to Right. Any other non-empty value, for example
     * "justify", maps to Left, and an empty value keeps m_defaultAlign. Whether parent sheets are
     * searched follows m_heritAlign.
     */
    public TextAlign getAlignment() {
        TextAlign result = m_defaultAlign;

        String cssTextAlign = getCssValue("text-align", m_heritAlign);
        if (cssTextAlign.compareToIgnoreCase("center") == 0) {
            result = TextAlign.Align_Center;
        } else if (cssTextAlign.compareToIgnoreCase("right") == 0) {
            result = TextAlign.Align_Right;
        } else if (cssTextAlign.length() > 0) {
            result = TextAlign.Align_Left;
        }

        return result;
    }

    public boolean allowHyphenations() {
        return true;
    }

}
