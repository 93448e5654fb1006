// Stand-in for the zlibrary's hyphenation result (see ZLTextHyphenator).
package org.geometerplus.zlibrary.text.hyphenation;

public class ZLTextHyphenationInfo {
	private final boolean[] mMask;

	ZLTextHyphenationInfo(boolean[] mask) {
		mMask = mask;
	}

	/** Whether the word may break before the character at the position. */
	public boolean isHyphenationPossible(int position) {
		return position > 0 && position < mMask.length && mMask[position];
	}
}
