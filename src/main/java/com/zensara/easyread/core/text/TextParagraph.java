/*
 * Gives indexed access to a paragraph's characters and their style, tag, link, image and font-size
 * tag, plus its cursor.
 */
package com.zensara.easyread.core.text;

public interface TextParagraph {
    char[] data();
    int nextOffset(int index);
    TextStyle getStyle(int index);
    TextStyle getChangedStyle(int index);
    String tag(int index);
    String getLink(int index);
    ImageData getImageData(int index);
    String getFontSizeTag(int index);

    TextParagraphCursor cursor();
    void clearCursor();
}
