/*
 * Looks up a word's gloss and falls back to its lowercase form, through one shared instance
 * created on first use.
 */
package com.zensara.easyread.reader.controller;

import android.annotation.SuppressLint;

import com.zensara.easyread.reader.dict.DictForReader;

@SuppressLint("DefaultLocale")
public class DictHelper {
	public class WordExp {
		public String actualWord;
		public String explanation;
		public boolean hasExp() {
			return explanation != null && explanation.length() > 0;
		}
	}
	
	private static DictHelper g_instance = null;	
	public static DictHelper instance() {
		if (g_instance == null)
			g_instance = new DictHelper();
		return g_instance;
	}
	
	public WordExp getExplanation(DictForReader dict, String word) {
		WordExp result = new WordExp();
		
		result.actualWord = word;
		result.explanation = dict.getExplanation(result.actualWord);

		// An empty result counts as a miss. If "Apple" finds nothing, "apple" is looked up, and
		// actualWord stays lowercase even when that also misses. The second lookup is skipped when
		// lowercasing changes nothing.
		if (result.explanation == null || result.explanation.length() <= 0)
		{
			result.actualWord = result.actualWord.toLowerCase();
			if (!result.actualWord.equals(word))
				result.explanation = dict.getExplanation(result.actualWord);	
		}
		return result;
	}
}
