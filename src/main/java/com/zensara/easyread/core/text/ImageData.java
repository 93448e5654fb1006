/*
 * Bitmap-backed image with a settable render size, a source string and explicit release.
 */
package com.zensara.easyread.core.text;

import android.graphics.Bitmap;

import com.zensara.easyread.core.box.BoxSize;

public interface ImageData {
    Bitmap getData();

    BoxSize renderSize();
    void setRenderSize(BoxSize size);

    void release();

    String src();
}
