/*
 * A single instance, created on first use, caches image data per data-page index. getImgData
 * reuses an entry that matches the element id and the source, compared case-insensitively, or else
 * appends a new one. releaseImgData recycles each bitmap of a page and drops that page's list, so
 * later requests create fresh objects.
 */
package com.zensara.easyread.book.datapage;

import android.util.SparseArray;

import com.zensara.easyread.core.text.ImageData;

import java.util.ArrayList;
import java.util.List;

public class ImageManager {

    private static ImageManager g_imgManager = null;
    public static ImageManager instance() {
        if (g_imgManager == null) {
            g_imgManager = new ImageManager();
        }

        return g_imgManager;
    }

    private SparseArray<List<DataPageImageData>> m_imgDatas;

    private ImageManager() {
        m_imgDatas = new SparseArray<List<DataPageImageData>>();
    }

    /**
     * Creates the page's list on first use, even when the lookup then adds the first entry.
     */
    public ImageData getImgData(int dataPageIndex, int elementId, String src) {

        List<DataPageImageData> imgDatas = m_imgDatas.get(dataPageIndex);
        if (imgDatas == null) {
           imgDatas = new ArrayList<DataPageImageData>();
           m_imgDatas.put(dataPageIndex, imgDatas);
        }

        for (int i = 0; i < imgDatas.size(); ++i) {
            DataPageImageData imgData = imgDatas.get(i);
            if (imgData.elementId() == elementId &&
                imgData.src().compareToIgnoreCase(src) == 0) {
                return imgDatas.get(i);
            }
        }

        DataPageImageData imgData = new DataPageImageData(dataPageIndex, elementId, src);
        imgDatas.add(imgData);

        return imgData;
    }

    public void releaseImgData(int dataPageIndex) {
        List<DataPageImageData> imgDatas = m_imgDatas.get(dataPageIndex);
        if (imgDatas != null) {
            for (int i = 0; i < imgDatas.size(); ++i) {
                // Each entry's bitmap is recycled before the list is removed.
                imgDatas.get(i).release();
            }

            m_imgDatas.remove(dataPageIndex);
        }
    }

}
