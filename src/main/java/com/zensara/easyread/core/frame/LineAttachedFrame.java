/*
 * Something drawn below a text line that reports its height, so TextFrame can reserve that space
 * under the line.
 */
package com.zensara.easyread.core.frame;

import android.graphics.Canvas;

import com.zensara.easyread.core.text.TextPaintContext;

import java.util.List;

public interface LineAttachedFrame {
    int height();

    List<String> expWords();

    void draw(Canvas canvas,TextPaintContext context, int x, int y);
}
