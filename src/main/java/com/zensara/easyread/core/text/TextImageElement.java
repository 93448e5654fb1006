/*
 * Element wrapping ImageData so that images can sit among paragraph text elements.
 */
package com.zensara.easyread.core.text;

public class TextImageElement extends TextElement {
    private ImageData m_imgData;

    public TextImageElement(ImageData data) {
        m_imgData = data;
    }
    
    public ImageData imgData() {
        return m_imgData;
    }
}
