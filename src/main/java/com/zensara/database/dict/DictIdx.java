/*
 * Index entry: a word plus its data's byte offset and length.
 */
package com.zensara.database.dict;

class DictIdx {
	public String word;
	public long offset = 0;
	public int size = 0;
}
