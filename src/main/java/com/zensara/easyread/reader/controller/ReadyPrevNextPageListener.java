/*
 * The same page preparation callbacks as ReadyPageListener, without the word batch.
 */
package com.zensara.easyread.reader.controller;

public interface ReadyPrevNextPageListener {
    void onReadyBegin();

    void onPageReady(int currentIndex, int currentTag);

    void onAllPageReady();

    void onReadyEnd();
}
