/*
 * Contract for stepping through a list of font sizes. It checks and moves one step up or down,
 * reads the current, default and difference values and their indexes, and sets the index directly.
 */
package com.zensara.easyread.reader.theme;

import java.util.List;

public interface FontSizeRange {
	public List<Integer> fontSizes();
	public boolean decreaseFontSizeValid();
	public boolean increaseFontSizeValid();
	public boolean decreaseFontSize();
	public boolean increaseFontSize();
	public int currentFontSize();
	public int getDiffFontSize();
	public int curFontSizeIndex();
	public void setCurFontSizeIndex(int index);
	public int defaultFontSize();
	public int defaultFontSizeIndex();
}
