/*
 * One index record: a headword plus the offset and byte length of its entry in the data file; a
 * size of 0 marks no match.
 */
package com.zensara.stardict;

class DictIdx {
	public String word;
	public long offset = 0;
	public int size = 0;
}
