/*
 * Describes a span of one paragraph through its TextParagraphCursor. It gives start and end
 * offsets by character and by word, plus element access and the per-element style, link and
 * size-tag lookups the cursor offers.
 */
package com.zensara.easyread.core.text;

import java.util.List;

public interface TextParagraphRange {
    boolean isClosed();
    TextParagraphCursor paragraphCursor();
    void setEndPostion(int elementIndex, int charIndex);
    int endOffset();
    int endWordOffset();
    int startOffset();
    int startWordOffset();
    TextElement getElement(int index);
    int getElementLength();
    TextStyle getStyle(TextElement element);
    String getFontSizeTag(TextElement element);
    int internalNextStyleOffset(TextElement element);
    TextStyle getInternalNextStyle(TextElement element);
    TextStyle getChangedStyle(TextElement element);
    String getLink(TextElement element);
    boolean isLastElement(int index);
    boolean isToEnd();
    List<String> getAllWords();
}
