/*
 * Base element type, with HSpace and NewLine as shared marker instances.
 */
package com.zensara.easyread.core.text;

public class TextElement {
    public static final TextElement HSpace = new TextElement();
    public static final TextElement NewLine = new TextElement();
}
