/*
 * Plain holder pairing an element id with a start offset.
 */
package com.zensara.easyread.book.datapage;

public class DataPageMark {
    public int elementStartOffset;
    public long elementId;
}
