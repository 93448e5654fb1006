/*
 * Contract for looking up an explanation text for one word.
 */
package com.zensara.easyread.reader.dict;

public interface DictForReader {
	public String getExplanation(String word);
}
