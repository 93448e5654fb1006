/*
 * Holds one audio file name with two integer lists, positions and lens, which the constructor
 * creates empty so callers can append to them at once.
 */
package com.zensara.database.krecord;

import java.util.ArrayList;
import java.util.List;

public class AudioFileInfo {
    public AudioFileInfo() {
        positions = new ArrayList<Integer>();
        lens = new ArrayList<Integer>();
    }

    public String fileName;
    public List<Integer> positions;
    public List<Integer> lens;
}
