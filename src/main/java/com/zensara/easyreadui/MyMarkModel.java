/*
 * Keeps word marks in memory, keyed by the lowercased word. markType returns 0 for words never
 * marked, and a later mark replaces an earlier one.
 */
package com.zensara.easyreadui;

import java.util.HashMap;
import java.util.Map;

public class MyMarkModel {
	private Map<String, Integer> mMems = new HashMap<String, Integer>();
	
	public void mark(String word, String sentence, int markType) {
		// Stored lowercased, matching the lowercased query in markType.
		mMems.put(word.toLowerCase(), markType);
	}

	public int markType(String word) {
		int rtv = 0;
		String s = word.toLowerCase();
		if (mMems.containsKey(s))
			rtv = mMems.get(s);
		return rtv;
	}
}
