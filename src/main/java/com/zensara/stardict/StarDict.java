/*
 * Reads entry bodies from a dictionary's .dict file using records supplied by a StarDictIdx, and
 * splits each body into sections. open must succeed before any lookup, since lookups read through
 * both the index and the data file it opens. A lookup resolves a word to a record, writes the
 * matched or original word into the caller's builder, then seeks to the record's offset and reads
 * its size bytes. With a sametypesequence in the info, each character of it names one section;
 * otherwise the whole entry becomes one string.
 */
package com.zensara.stardict;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class StarDict {
	static String DICT_DATA_TYPE_SEARCH_DATA_STR = "mgxtykwh";
	
	private String m_dictName;
	private String m_path;
	private StarDictInfo m_info;
	private StarDictIdx m_idx;
	private RandomAccessFile m_dictFile;

	/**
	 * The index is only constructed here; open opens it first and then the data file at
	 * dictPath/dictName.dict.
	 */
	public StarDict(String dictName, String dictPath, String idxPath, StarDictInfo info) {
		super();
		m_dictName = dictName;
		m_path = dictPath;
		m_info = info;
		m_idx = new StarDictIdx(m_dictName, idxPath, info);
	}
	
	/**
	 * Returns false if the index fails to open, in which case the data file is not opened, or if
	 * the .dict file is missing.
	 */
	public boolean open() {
		boolean result = m_idx.open();
		
		try {
			if (result) {
				m_dictFile = new RandomAccessFile(m_path + "/" + m_dictName + ".dict", "r");
			}
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void close() {
		try {
			m_idx.close();
			m_dictFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A record of size zero counts as no hit, so exps stays null and the query itself is echoed
	 * back; callers compare the builder with the query to tell exact hits from suggestions.
	 */
	List<String> lookup(String word, StringBuilder word_suggest) {
		List <String> exps = null;
        DictIdx idx = m_idx.getIdx(word);
        if (idx.size > 0) {
        	word_suggest.append(idx.word);
        	exps = getExp(idx);
        } else {
        	word_suggest.append(word);
        }
        
        return exps;
	}
	
	/**
	 * Asks for up to 20 neighbouring records; the first supplies the explanation and every
	 * returned headword is appended to wordList, which gains nothing when no record is returned.
	 */
	List<String> lookup(String word, StringBuilder word_suggest, List<String> wordList) {
		List <String> exps = null;
		List<DictIdx> idxs = m_idx.getIdxList(word, 20);
		if (idxs.size() > 0) {
			word_suggest.append(idxs.get(0).word);
        	exps = getExp(idxs.get(0));
        } else {
        	word_suggest.append(word);
        }
		
		for (int i = 0; i < idxs.size(); i++) {
			wordList.add(idxs.get(i).word);
		}
		
        return exps;
	}
	
	List<String> getExp(DictIdx idx) {
		List<String> exps = new ArrayList<String>();
		try {
			// Rejects negative offsets or sizes, a size of Integer.MAX_VALUE (size + 1 would
			// overflow the allocation below), and any record whose bytes would run past the end of
			// the file.
			if (idx.size < 0 || idx.size == Integer.MAX_VALUE || idx.offset < 0
					|| idx.offset > m_dictFile.length() - idx.size) {
				return exps;
			}
			m_dictFile.seek(idx.offset);
			// The extra byte holds a 0 so strlen on an unterminated last section stops inside the
			// array.
			byte[] data = new byte[idx.size + 1];
			m_dictFile.read(data, 0, idx.size);
			data[idx.size] = 0;
			
			// The entry is not NULL-terminated; its length comes from the idx item size.
        	String stSeq = m_info.sameTypeSequence();
        	if (stSeq != null && stSeq.length() > 0) {
        		// With sametypesequence the type identifiers are omitted.
                // A section of an upper case type is preceded by a
                // network-endian 32-bit size; other sections end with '\0'.
        		int stLen = stSeq.length();
        		int size = 0;
        		int offset = 0;
        		// Every section except the last is walked here, because only the last may end
        		// exactly at idx.size with no terminator.
        		for (int i = 0; i < stLen - 1; i++) {
        			if (offset > idx.size) {
        				return exps;
        			}
        			if (is_dict_data_type_upper_case(stSeq.charAt(i))) {
        				if (idx.size - offset < 4) {
        					return exps;
        				}
        				// Example: bytes 00 00 01 2C give a section of 300 bytes, read right after
        				// the 4-byte prefix.
        				size = StarDictIdx.byteArrayToInt(data, offset);
        				offset += 4;
        				if (size < 0 || size > idx.size - offset) {
        					return exps;
        				}
        				exps.add(new String(data, offset, size));
        				offset += size;
        			} else {
        				// The +1 steps over the terminator; if none appears before idx.size,
        				// strlen stops at the 0 written at data[idx.size].
        				size = StarDictIdx.strlen(data, offset) + 1;
            			exps.add(new String(data, offset, size - 1));
            			offset += size;
        			}
        		}
        		
        		// 最后一个比较特殊，大小写仍有区别，但是大写时长度比较好算
        		size = idx.size - offset;
        		if (size < 0) {
        			return exps;
        		}
        		if (is_dict_data_type_upper_case(stSeq.charAt(stLen - 1))) {
        			// 大写的情况
        			if (size < 4) {
        				return exps;
        			}
        			size = StarDictIdx.byteArrayToInt(data, offset);
    				offset += 4;
    				if (size < 0 || size > idx.size - offset) {
    					return exps;
    				}
    				exps.add(new String(data, offset, size));
        		} else {
        			// The lower-case last section is simply the rest of the entry, e.g. idx.size
        			// 50 with offset 20 yields a 30-byte string.
        			exps.add(new String(data, offset, size));
        		}
        	} else {
        		// 如果没有定义相同数据，则每个包含了一个类型的id,以0结尾
        		exps.add(new String(data));
        	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return exps;
	}

	boolean is_dict_data_type_lower_case(String c) {
		return "mtygxkwhnr".contains(c);
	}
	
	/**
	 * Types A to Z are read by getExp with a 4-byte big-endian length prefix; any other character
	 * is treated as NUL-terminated.
	 */
	boolean is_dict_data_type_upper_case(char c) {
		return (c >= 'A' && c <= 'Z');
	}
	
	boolean is_dict_data_type_search_data(String c) {
		return DICT_DATA_TYPE_SEARCH_DATA_STR.contains(c);
	}
}
