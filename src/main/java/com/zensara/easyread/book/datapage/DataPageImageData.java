/*
 * Holds one image, identified by page index, element id and source path. The bitmap is decoded
 * from the source file on the first getData call and cached until release recycles it. The render
 * size is only stored here for callers to read back.
 */
package com.zensara.easyread.book.datapage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.core.text.ImageData;

public class DataPageImageData implements ImageData {

    private int m_dataPageIndex;
    private int m_elementId;
    private String m_src;

    private Bitmap m_bitmap;

    private BoxSize m_renderSize;

    public DataPageImageData(int dataPageIndex, int elementId, String src) {
        m_dataPageIndex = dataPageIndex;
        m_elementId = elementId;
        m_src = src;

        m_bitmap = null;
        m_renderSize = null;
    }

    /**
     * Recycles and drops the bitmap, so a later getData decodes the file again.
     */
    public void release() {
        if (m_bitmap != null) {
            m_bitmap.recycle();
            m_bitmap = null;
        }
    }

    public int dataPageIndex() {
        return m_dataPageIndex;
    }

    public int elementId() {
        return m_elementId;
    }

    public String src() {
        return m_src;
    }

    public Bitmap getData() {
        if (m_bitmap == null) {
            // decodeFile returns null when the file cannot be decoded, and in that case the next
            // call tries again.
            m_bitmap = BitmapFactory.decodeFile(m_src);
        }

        return m_bitmap;
    }

    public void setRenderSize(BoxSize renderSize) {
        m_renderSize = renderSize;
    }

    public BoxSize renderSize() {
        return m_renderSize;
    }
}
