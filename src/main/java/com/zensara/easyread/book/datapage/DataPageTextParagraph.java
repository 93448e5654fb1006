/*
 * Flattens a text-paragraph element's descendants, in deep traversal order, into one char array.
 * For each descendant it records the start offset and a style keyed by that offset. Offset-based
 * lookups then map a character position back to its descendant, style, link, tag or image.
 * Everything is built in the constructor, and an element of any other type yields empty data and
 * no offsets. The cursor is created on first request and cached until clearCursor.
 */
package com.zensara.easyread.book.datapage;

import android.util.SparseArray;

import com.zensara.easyread.book.stylesheet.StyleSheet;
import com.zensara.easyread.core.text.ImageData;
import com.zensara.easyread.core.text.TextParagraph;
import com.zensara.easyread.core.text.TextParagraphCursor;
import com.zensara.easyread.core.text.TextStyle;

import java.util.ArrayList;
import java.util.List;

public class DataPageTextParagraph implements TextParagraph {

    private char[] m_data;

    private DataPageElement m_item;
    private List<DataPageElement> m_itemList;
    private List<Integer> m_itemOffsets;
    private SparseArray<DataPageElementStyle> m_textStyles;
    /**
     * A style with no sheet, returned when an element has no sheet or when no styles were
     * recorded.
     */
    private DataPageElementStyle m_nullTextStyle;

    private TextParagraphCursor m_cursor;

    public DataPageTextParagraph(DataPageElement item) {
        m_itemOffsets = new ArrayList<Integer>();
        m_nullTextStyle = new DataPageElementStyle(null);
        m_textStyles = new SparseArray<DataPageElementStyle>();

        m_item = item;

        getData();
    }

    private void getData() {
        int offset = 0;
        StringBuilder data = new StringBuilder();
        if (m_item.type() == DataPageElement.PageElementType.PageElement_TextParagraph) {
            boolean isLineBlock = isLineBlock(m_item);
            m_itemList = m_item.childsByDeepTravers();
            for (int i = 0; i < m_itemList.size(); i++) {
                // The offset is recorded before appending, so entry i is the start of item i's
                // text. Offsets never decrease, and an item with empty text shares its offset with
                // the next one.
                m_itemOffsets.add(offset);

                DataPageElement item = m_itemList.get(i);
                String text = getElementText(item, i == 0);
                data.append(text);
                DataPageElementStyle textStyle = getDataPageElementStyle(item, isLineBlock);
                // A lone image item defaults to centered and reads text-align only from its own
                // sheet, ignoring ancestors.
                if (isImgText(item) && m_itemList.size() == 1) {
                    textStyle.setDefaultAlign(TextStyle.TextAlign.Align_Center);
                    textStyle.setInheritAlign(false);
                }
                // SparseArray replaces an existing key, so when an empty item shares this offset,
                // the later item's style wins.
                m_textStyles.put(offset, textStyle);
                // also mark the style at the first letter after leading non-letters
                int firstLetterOffset = getFirstLetterOffset(data, offset);
                if (firstLetterOffset > offset) {
                    m_textStyles.put(firstLetterOffset, textStyle);
                }

                offset = data.length();
            }
        }
        m_data = data.toString().toCharArray();
    }

    private boolean isLineBlock(DataPageElement item) {
        return item.isBlock() &&
               item.tag().compareToIgnoreCase("span") == 0;
    }

    private boolean isImgText(DataPageElement item) {
        return item.tag().compareToIgnoreCase("imgText") == 0;
    }

    private int getFirstLetterOffset(StringBuilder data, int offset) {
        int firstLetterOffset = offset;
        while (firstLetterOffset < data.length() && isNotLetter(data.charAt(firstLetterOffset))) {
            ++firstLetterOffset;
        }

        return firstLetterOffset;
    }

    /**
     * Digits and punctuation count as non-letters as well as whitespace.
     */
    private boolean isNotLetter(char ch) {
        return Character.isWhitespace(ch) ||
               !Character.isLetter(ch);
    }

    /**
     * Text with newlines is changed unless it is image text. For the first item, leading newlines
     * are dropped but at least one character is kept, so "\n\nAb" becomes "Ab". Under a pre
     * parent, newlines become '\r'; otherwise they become spaces.
     */
    private String getElementText(DataPageElement item, boolean isFirstElement) {
        String text = item.text();
        if (!isImgText(item) && text.contains("\n")) {
            while (isFirstElement &&
                   text.startsWith("\n") &&
                   text.length() > 1) {
                text = text.substring(1);
            }
            boolean isPreTag = false;
            DataPageElement parent = item.parent();
            if (parent.tag().compareToIgnoreCase("pre") == 0) {
                isPreTag = true;
            }
            if (parent == null || !isPreTag) {
                text = text.replaceAll("\n", " ");
            } else if (isPreTag) {
                text = text.replaceAll("\n", "\r");
            }
        }

        return text;
    }

    private DataPageElementStyle getDataPageElementStyle(DataPageElement item,boolean isLineBlock) {
        StyleSheet styleSheet = item.styleSheet(true);
        if (styleSheet != null) {
            return new DataPageElementStyle(styleSheet);
        } else {
            return m_nullTextStyle;
        }
    }

    public TextParagraphCursor cursor() {
        if (m_cursor == null) {
            m_cursor = new TextParagraphCursor(this);
        }

        return m_cursor;
    }

    public void clearCursor() {
        m_cursor = null;
    }

    public char[] data() {
        return m_data;
    }

    public int length() {
        return m_data.length;
    }

    /**
     * Returns a style only at an exact offset where one was recorded, and null at other offsets,
     * since SparseArray.get returns null for a missing key.
     */
    public TextStyle getChangedStyle(int offset) {
        if (m_textStyles.size() == 0) {
            return m_nullTextStyle;
        } else {
            return m_textStyles.get(offset);
        }
    }

    /**
     * SparseArray keys are kept in ascending order, so scanning down returns the style of the
     * largest key not above index. With keys 0, 5 and 8, index 6 gives key 5's style. Index 0, or
     * any index below the second key, falls through to key 0.
     */
    public TextStyle getStyle(int index) {
        int size = m_textStyles.size();
        if (size > 0) {
            if (index > 0) {
                for (int i = size - 1; i > 0; --i) {
                    int key = m_textStyles.keyAt(i);
                    if (index >= key) {
                        return m_textStyles.get(key);
                    }
                }
            }
            return m_textStyles.get(0);
        } else {
            return m_nullTextStyle;
        }
    }

    public String tag(int index) {
        String tag = "";

        DataPageElement item = getItemByOffset(index);
        if (item != null) {
            tag = item.tag();
        }

        return tag;
    }

    /**
     * The search starts at the item's parent and climbs ancestors to the nearest "a" element,
     * returning "" when there is none.
     */
    public String getLink(int index) {
        String href = "";

        DataPageElement item = getItemByOffset(index);
        if (item != null) {
            DataPageElement parent = item.parent();
            while (parent != null) {
                if (parent.tag().compareToIgnoreCase("a") == 0) {
                    return parent.hrefOfLink();
                }
                parent = parent.parent();
            }
        }

        return href;
    }

    public String getFontSizeTag(int offset) {
        String tag = "";

        DataPageElement item = getItemByOffset(offset);
        if (item != null) {
            // A text node reports its element's parent tag, so plain text inside a heading reports
            // the heading's tag.
            if (item.type() == DataPageElement.PageElementType.PageElement_Text &&
                item.element().parent() != null) {
                tag = item.element().parent().tag();
            } else {
                tag = item.tag();
            }
        }

        return tag;
    }

    public ImageData getImageData(int offset) {
        DataPageElement item = getItemByOffset(offset);
        ImageData imgData = null;
        if (item != null && item.tag().compareToIgnoreCase("imgText") == 0) {
            // Goes through the shared ImageManager, so the same page, element and source always
            // give back the same cached object.
            imgData = ImageManager.instance().getImgData(item.page().index(), item.element().id(), item.src());
        }

        return imgData;
    }

    /**
     * Returns the last item whose start is at or before offset, so among empty items that share an
     * offset, the later one is returned. An offset below zero returns null.
     */
    private DataPageElement getItemByOffset(int offset) {
        int size = m_itemOffsets.size();
        for (int i = size - 1; i >= 0; --i) {
            if (offset >= m_itemOffsets.get(i)) {
                return m_itemList.get(i);
            }
        }

        return null;
    }

    /**
     * Only an exact item start advances. With offsets 0, 4 and 9, nextOffset(4) is 9,
     * nextOffset(5) stays 5, and nextOffset(9) stays 9 because it is the last item.
     */
    public int nextOffset(int offset) {
        int nextOffset = offset;

        int size = m_itemOffsets.size();
        for (int i = 0; i < size - 1; ++i) {
            if (m_itemOffsets.get(i) == offset) {
                nextOffset = m_itemOffsets.get(i + 1);
                break;
            }
        }

        return nextOffset;
    }
}
