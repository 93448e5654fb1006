/*
 * Callbacks for page preparation, reporting a ready page's index and tag and a batch of words.
 */
package com.zensara.easyread.reader.controller;

public interface ReadyPageListener {
    void onReadyBegin();

    void onPageReady(int currentIndex, int currentTag);

    void onAllPageReady();

    void onReadyWords(String[] words);

    void onReadyEnd();
}
