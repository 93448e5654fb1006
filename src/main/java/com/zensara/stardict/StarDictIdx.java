/*
 * Maps words to records of a dictionary's .idx file, where each record is a NUL-terminated word
 * followed by a big-endian data offset (4 or 8 bytes, by idxoffsetbits) and a 4-byte size. open
 * builds, or reuses, a companion .idx.pos file holding a 4-byte count of usable records followed
 * by one 4-byte file position per record, which gives access by record number. Lookups
 * binary-search those positions with stardict_collate and, when no record is equal, fall back to
 * mostMatch, which picks a neighbour by shared lowercase prefix. firstIdx and lastIdx cache the
 * two ends; open must run before any lookup.
 */
package com.zensara.stardict;

import com.zensara.util.fileutil.FileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StarDictIdx {
	/**
	 * A word of this many bytes or more ends the scan in open, so it and all later records stay
	 * unindexed.
	 */
	private static int MAX_WORD_LEN = 256;
	
	private String m_fileName;
	private StarDictInfo m_info;
	private RandomAccessFile m_idxFile;
	private RandomAccessFile m_posIdxFile;
	private int m_validWordCount;
	private DictIdx m_firstIdx, m_lastIdx;
	
	public StarDictIdx(String fileName, String path, StarDictInfo info) {
		super();
		m_fileName = path + "/" + fileName + ".idx";
		m_info = info;
	}
	
	/**
	 * Big-endian: bytes 00 00 01 00 give 256; a first byte of 0x80 or more gives a negative int.
	 */
	public static int byteArrayToInt(byte[] b, int offset)
    {
        int value= 0;
        int i;
        
        for (i = 0; i < 4; i++)
        {
            int shift= (3 - i) * 8;
            value +=(b[i + offset] & 0xFF) << shift;
        }
        
        return value;
    }

	/**
	 * Counts bytes from offset up to the first 0 or the end of buf, so unterminated data yields
	 * the remaining length instead of an exception.
	 */
	public static int strlen(byte[] buf, int offset) {
		int len = 0;
		for (int i = offset; i < buf.length; i++) {
			if (buf[i] != 0) {
				len++;
			} else {
				return len;
			}
		}

		return len;
	}
	
	/**
	 * The .pos file is written only when absent; an existing one is read as is. Only a
	 * FileNotFoundException makes this return false, other IO errors are printed and true is
	 * returned.
	 */
	public boolean open() {
		boolean result = true;
		try {
			m_idxFile = new RandomAccessFile(m_fileName, "r");
			String posIdxFileName = m_fileName + ".pos";
			if (!FileUtil.fileExist(posIdxFileName)) {
				m_posIdxFile = new RandomAccessFile(posIdxFileName, "rw");
				
				// Reserves the 4-byte count header; the real count is written over it after the
				// scan.
				m_posIdxFile.writeInt(m_validWordCount);
				// 缓存idx中词汇存在的位置
				int offsetAndSizeLen; // section offset and section size
				// A 64-bit offset plus 32-bit size is 12 bytes after the word's terminator;
				// otherwise 8.
				if (m_info.idxOffsetBits() == 64) {
					offsetAndSizeLen = 12;
		        } else {
		        	offsetAndSizeLen = 8;
		        }

				byte[] buf = new byte[MAX_WORD_LEN + 1];
				int index = 0;
				for (index = 0; index < m_info.wordCount(); index++) {
					long itemPos = m_idxFile.getFilePointer(); 
					int byteRead = m_idxFile.read(buf, 0, MAX_WORD_LEN);
					// Caps strlen at 256 even when no terminator was read.
					buf[MAX_WORD_LEN] = 0;

					// 判断idx文件是否正常反问到了结尾。存在缺失的现象
					if (byteRead <= 0) {
						break;
					}

					int bufLen = strlen(buf, 0);
						
					// There are words whose size are > 256 byte.
					if (bufLen >= MAX_WORD_LEN) {
						break;
					}
						
					// Record positions are stored as 4-byte ints, so the long file position is
					// cast down.
					m_posIdxFile.writeInt((int)itemPos);

					long curPos = m_idxFile.getFilePointer();
					// Example: word "cat" (bufLen 3), 32-bit offsets, 256 bytes read: 8 + 3 + 1 -
					// 256 = -244 moves the pointer from itemPos + 256 back to itemPos + 12, the
					// next record.
					int offset = offsetAndSizeLen + bufLen + 1 - byteRead;
					m_idxFile.seek(offset + curPos);
				}

				// After a break, index is the first unusable record, so only records before it are
				// addressable.
				if (index < m_info.wordCount()) {
					m_validWordCount = index;
				} else {
					m_validWordCount = m_info.wordCount();
				}

				m_posIdxFile.seek(0);
				m_posIdxFile.writeInt(m_validWordCount);
			} else {
				m_posIdxFile = new RandomAccessFile(posIdxFileName, "r");
				
				m_validWordCount = m_posIdxFile.readInt();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void close() {
		try {
			m_idxFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 字典排序
	private int stardict_collate(String w1, String w2) 
	{
		// Orders case-insensitively and breaks ties by exact comparison, e.g. "Apple" before
		// "apple", both before "banana"; the binary searches assume the .idx file is sorted this
		// way.
		int r = w1.compareToIgnoreCase(w2);
		if (r == 0) {
			return w1.compareTo(w2);
		}
		
	    return r;
	  
	} 
		
	/**
	 * Length of the common prefix after lowercasing in the default locale, e.g. "Hello" and "help"
	 * give 3.
	 */
	private int prefix_match(String w1, String w2) 
	{	
		int matched = 0;
		int l1, l2;

		String s1 = w1.toLowerCase(Locale.getDefault());
		String s2 = w2.toLowerCase(Locale.getDefault());

		l1 = s1.length();
		l2 = s2.length();
		
		for (int i = 0; i < l1 && i < l2 && s1.charAt(i) == s2.charAt(i); i++) {
			matched++;
		}
		
		return matched;
	}
		
	/**
	 * On a miss, retries recursively with the last character removed while the word is longer than
	 * two, e.g. "walked" then "walke" then "walk".
	 */
	public DictIdx getIdx(String word)
	{
		Integer idxIndex = 0;
		DictIdx idx = getIdx(word, idxIndex);
		if (idx.size == 0 && word.length() > 2) {
			idx = getIdx(word.substring(0, word.length()-1));
		}
		
		return idx;
	}

	List<DictIdx> getIdxList(String word, int limit)
	{
		List<DictIdx> idxs = new ArrayList<DictIdx>();
		Integer idxIndex = 0;
		DictIdx idx = getIdx(word, idxIndex);
		if (idx.size > 0) {
			// The match's position is found again by headword, because reassigning the Integer
			// argument inside getIdx(String, Integer) never reaches this variable.
			idxIndex = indexOfWord(idx.word);
			idxs.add(idx);
			for (int i = 0; i < limit - 1; i++) {
				idxIndex++;
				idx = getIdx(idxIndex);
				if (idx.size == 0) {
					break;
				} else {
					idxs.add(idx);
				}
			}
		} else {
			idxs = getIdxList(word.substring(0, word.length()-1), limit);
		}
		
		return idxs;
	}
	
	/**
	 * Exact binary search by headword; returns 0 when the word is absent.
	 */
	private int indexOfWord(String w) {
		int iFrom = 0;
		int iTo = m_validWordCount - 1;
		while (iFrom <= iTo) {
			int mid = (iFrom + iTo) / 2;
			int cmp = stardict_collate(w, getIdx(mid).word);
			if (cmp > 0) {
				iFrom = mid + 1;
			} else if (cmp < 0) {
				iTo = mid - 1;
			} else {
				return mid;
			}
		}
		return 0;
	}

	/**
	 * Words sorting before the first or after the last record return that end record. Otherwise a
	 * binary search runs, and on a miss iFrom is the insertion point handed to mostMatch.
	 */
	DictIdx getIdx(String word, Integer idxIndex) {
		Integer iIndex;
		DictIdx idx = new DictIdx();
		boolean bFound = false;
		iIndex = -1;
		
		if (stardict_collate(word, firstIdx().word) < 0) {
			iIndex = 0;
			idx = firstIdx();
			
		} else if (stardict_collate(word, lastIdx().word) > 0) {
			iIndex = m_validWordCount - 1;
			idx = lastIdx();
		} else {
			int iFrom=0;
			int iTo=m_validWordCount-1;
			while (iFrom<=iTo) {
				iIndex=(iFrom+iTo)/2;
				idx = getIdx(iIndex);
				int cmpint=stardict_collate(word, idx.word);
				if (cmpint > 0) {
					iFrom=iIndex+1;
				} else if (cmpint < 0) {
					iTo=iIndex-1;
				} else {
					bFound=true;
					break;
				}
			}
	
			if (!bFound) {
				// Example: searching "catt" among cat, catch, cattle puts iFrom at "cattle", which
				// shares 4 characters while "catch" shares 3, so "cattle" is chosen.
				idx = mostMatch(word, iFrom);
				if (idx.size > 0) {
					iIndex = iFrom;
				} else {
					return idx;
				}
			}
		}

		return idx;

	}
	
	/**
	 * Returns an empty record (size 0, word null) for numbers outside the usable range or when
	 * nothing is read; word and trailer come from one read.
	 */
	DictIdx getIdx(int index) {
		DictIdx idx = new DictIdx();

		if (index < 0 || index >= m_validWordCount) {
			return idx;
		}

		int offsetAndSizeLen; // section offset and section size
		if (m_info.idxOffsetBits() == 64) {
			offsetAndSizeLen = 12;
        } else {
        	offsetAndSizeLen = 8;
        }
		
		long pos = getIdxItemPostions(index);
		try {
			m_idxFile.seek(pos);
			byte[] buf = new byte[MAX_WORD_LEN + offsetAndSizeLen];
			int byteRead = m_idxFile.read(buf, 0, buf.length);
			if (byteRead <= 0) {
				return idx;
			}
				
			int len = strlen(buf, 0);
			idx.word = new String(buf, 0, len);
			int offset = len + 1;
				
			if (m_info.idxOffsetBits() == 64) {
				idx.offset = byteArrayToInt(buf, offset);
				// 64-bit offset is high word shifted then low word added as an unsigned value.
				idx.offset <<= 32;
				idx.offset += byteArrayToInt(buf, offset + 4) & 0xFFFFFFFFL;
				idx.size = byteArrayToInt(buf, offset + 8);
			} else {
				idx.offset = byteArrayToInt(buf, offset);
				idx.size = byteArrayToInt(buf, offset + 4);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		return idx;
	}
		
	/**
	 * A cached size-zero record is re-read on the next call.
	 */
	DictIdx firstIdx() {
		if (m_firstIdx == null || m_firstIdx.size == 0) {
			m_firstIdx = getIdx(0);
		}
		
        return m_firstIdx;
	}

	DictIdx lastIdx() {
		if (m_lastIdx == null || m_lastIdx.size == 0) {
			m_lastIdx = getIdx(m_validWordCount - 1);
		}
		
        return m_lastIdx;
	}
		
	/**
	 * Walks back from the insertion point while earlier words share a nonzero prefix at least as
	 * long as the best, ending on the earliest such word. Only if none qualified does it walk
	 * forward through words with a strictly longer prefix than the insertion point's. A result
	 * sharing no prefix becomes an empty record.
	 */
	DictIdx mostMatch(String word, Integer suggust) {
		int from=suggust;
		int to=from;

		DictIdx idx = getIdx(from);
		int best = prefix_match(word, idx.word);

		// walk back while earlier words share at least as long a prefix
		while (--to >= 0) {
			DictIdx prefIdx = getIdx(to);
			int w = prefix_match(word, prefIdx.word);
			
			if (w != 0 && w >= best) {
				best = w;
				suggust = to;
				idx = prefIdx;
			} else {
				break;
			}
		}
		
		// nothing better before: walk forward while later words share a longer prefix
		if (suggust == from) {
			to = from;
			while (++to < m_validWordCount) {
				DictIdx prefIdx = getIdx(to);
				int w = prefix_match(word, prefIdx.word);
				if (w > best) {
					idx = prefIdx;
				} else {
					break;
				}
			}
		}
		
		if (prefix_match(word, idx.word) == 0) {
			idx = new DictIdx();
		}

        return idx;
    }

	/**
	 * Record i's position sits at byte 4 + 4 * i, after the count header; a failed read yields 0.
	 */
	int getIdxItemPostions(int index) {
		int pos = 0;
		try {
			m_posIdxFile.seek(index * 4 + 4);
			pos = m_posIdxFile.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return pos;
	}
}
