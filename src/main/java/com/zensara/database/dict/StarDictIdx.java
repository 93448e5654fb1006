/*
 * Reads a StarDict word index (.idx) and answers lookups by word or by entry number. The first
 * open scans the index once and writes a side file (same name plus ".pos") holding an entry count
 * and then one 4-byte start position per entry, so any entry can later be reached with one seek;
 * later opens only read the count back. Each entry is a NUL-terminated word followed by an offset
 * and a size, taking 8 bytes, or 12 when the info reports 64-bit offsets. Word lookup
 * binary-searches entries through these positions with a case-insensitive-first collation and, on
 * a miss, falls back to a nearby entry sharing the longest prefix, leaving the chosen entry number
 * in m_matchIndex for getIdxList to continue from.
 */
package com.zensara.database.dict;

import android.annotation.SuppressLint;

import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "UseValueOf", "UseValueOf" })
public class StarDictIdx {
	// Words must be shorter than this many bytes; the scan in open() stops at the first entry
	// whose word has no NUL within the window.
	private static int MAX_WORD_LEN = 256;
	private String m_fileName;
	private RandomAccessFile m_idxFile;
	private RandomAccessFile m_posIdxFile;
	private StarDictInfo m_info;
	private DictIdx m_firstIdx;
	private DictIdx m_lastIdx;
	// Number of entries with a recorded position, and the upper bound for every entry number; it
	// is lower than the info's word count when the scan stopped early.
	private int m_validWordCount;
	// Entry number of the last word match, written by getIdx(String, Integer) and mostMatch.
	private int m_matchIndex;

	// Big-endian: bytes 00 00 01 02 give 258; the 0xFF mask stops negative bytes from
	// sign-extending into the upper bits.
	public static int byteArrayToInt(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}

	// Counts bytes up to the first zero, or to the end of the buffer when none is found.
	public static int strlen(byte[] buf, int offset) {
		int len = 0;
		for (int i = offset; i < buf.length; i++) {
			if (buf[i] == 0)
				break;
			len++;
		}
		return len;
	}

	// Keeps only the last path component: "/a/b/en" becomes the database dir plus "/en.idx".
	public StarDictIdx(String fileName, StarDictInfo info) {
		m_fileName = fileName + ".idx";
		m_fileName = Pref.instance().databaseDir() + "/"
				+ m_fileName.substring(m_fileName.lastIndexOf("/") + 1);
		m_info = info;
	}

	public boolean open() {
		boolean result = true;
		try {
			// open word idx file
			m_idxFile = new RandomAccessFile(m_fileName, "r");

			// load or create word idx position file
			String posIdxFileName = m_fileName + ".pos";
			if (!FileUtil.fileExist(posIdxFileName)) {
				// the pos idx file doesn't exist, create it
				m_posIdxFile = new RandomAccessFile(posIdxFileName, "rw");
				// Placeholder count, rewritten once the scan knows the real number.
				m_posIdxFile.writeInt(m_validWordCount);

				int offsetAndSizeLen = 0;
				if (m_info.idxOffsetBits() == 64)
					offsetAndSizeLen = 4 * 3;
				else
					offsetAndSizeLen = 4 * 2;

				int index = 0;

				// The extra byte is forced to zero below so strlen always stops inside the buffer.
				byte[] buf = new byte[MAX_WORD_LEN + 1];
				for (; index < m_info.wordCount(); index++) {
					long itemPos = m_idxFile.getFilePointer();
					int byteRead = m_idxFile.read(buf, 0, MAX_WORD_LEN);
					buf[MAX_WORD_LEN] = 0;
					if (byteRead <= 0)
						break;
					int bufLen = strlen(buf, 0);
					// A word filling the whole window cannot be parsed, so entries from here on
					// get no position.
					if (bufLen >= MAX_WORD_LEN)
						break;
					// Positions are cast to int, so the .pos file holds 32-bit positions.
					m_posIdxFile.writeInt((int) itemPos);
					long curPos = m_idxFile.getFilePointer();
					// Moves back over bytes read past the entry: for "cat" with 32-bit offsets and
					// 256 bytes read, 8+3+1-256 = -244, landing 12 bytes after the entry start, at
					// the next word.
					int offset = offsetAndSizeLen + bufLen + 1 - byteRead;
					m_idxFile.seek(offset + curPos);
				}
				if (index < m_info.wordCount())
					m_validWordCount = index;
				else
					m_validWordCount = m_info.wordCount();

				// Overwrites the placeholder at the head of the file with the final count.
				m_posIdxFile.seek(0);
				m_posIdxFile.writeInt(m_validWordCount);
			} else {
				// the pos idx file exist, load it
				m_posIdxFile = new RandomAccessFile(posIdxFileName, "r");
				// An existing .pos file is used as is; its header becomes m_validWordCount.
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

	// Case-insensitive order first, then case-sensitive as the tie break: "Apple" and "apple" tie,
	// then 'A' < 'a' puts "Apple" first.
	private int stardict_collate(String w1, String w2) {
		int r;
		r = w1.compareToIgnoreCase(w2);
		if (0 == r)
			r = w1.compareTo(w2);
		return r;
	}
	
	// Length of the common prefix ignoring case: "cats" and "Cast" give 2.
	private int prefix_match(String w1, String w2) {
		int matched = 0;
		String s1 = w1.toLowerCase();
		String s2 = w2.toLowerCase();
		
		for (int i = 0; i < s1.length() && i < s2.length(); i++) {
			if (s1.charAt(i) == s2.charAt(i))
				matched++;
			else {
				break;
			}
		}
		return matched;
	}

	public DictIdx getIdx(String word) {
		Integer idxIndex = new Integer(0);
		DictIdx idx = getIdx(word, idxIndex);
		// Drops one trailing character and retries recursively until an entry is found or the word
		// is 2 characters long: "walkz" is retried as "walk".
		if (idx.size == 0 && word.length() > 2)
			idx = getIdx(word.substring(0, word.length() - 1));

		return idx;
	}
	
	// Returns up to limit consecutive entries starting at the match; when nothing matches, retries
	// with one character fewer.
	List<DictIdx> getIdxList(String word, final int limit) {
		List<DictIdx> idxs = new ArrayList<DictIdx>();
		Integer idxIndex = new Integer(0);
		DictIdx idx = getIdx(word, idxIndex);
		if (idx.size > 0) {
			idxs.add(idx);
			// Continues from the entry number recorded by the getIdx call just above.
			idxIndex = m_matchIndex;
			for (int i = 0; i < limit - 1; i++) {
				idxIndex++;
				idx = getIdx(idxIndex);
				// getIdx(int) returns an empty entry past the last valid one, which ends the list.
				if (idx.size == 0) 
					break;
				idxs.add(idx);				
			}			
		} else {
			idxs = getIdxList(word.substring(0, word.length() - 1), limit);
		}

		return idxs;		
	}

	// Words before the first entry map to entry 0 and words after the last to the last entry;
	// otherwise a binary search runs, and a miss falls back to mostMatch.
	DictIdx getIdx(String word, Integer idxIndex) {
		DictIdx idx = new DictIdx();
		boolean bFound = false;
		Integer nTimes = -1;
		if (stardict_collate(word, firstIdx().word) < 0) {
			nTimes = 0;
			idx = firstIdx();
		} else if (stardict_collate(word, lastIdx().word) > 0) {
			nTimes = m_validWordCount - 1;
			idx = lastIdx();
		} else { 
			int iFrom = 0;
			int iTo = m_validWordCount - 1;
			while (iFrom <= iTo) {
				int iIndex = (iFrom + iTo) / 2;
				idx = getIdx(iIndex);
				int cmpint = stardict_collate(word, idx.word);
				if (cmpint > 0)
					iFrom = iIndex + 1;
				else if (cmpint < 0) 
					iTo = iIndex - 1;
				else {
					bFound = true;
					nTimes = iIndex;
					break;
				}
			}
			if (!bFound) {
				// After the loop iFrom is the first entry collating after the word; mostMatch
				// records m_matchIndex itself, hence the early return.
				idx = mostMatch(word, iFrom);
				if (idx.size > 0) {
					nTimes = iFrom;
					return idx;
				}				
			} 
		}

		m_matchIndex = nTimes;
		return idx;
	}

	DictIdx getIdx(int index) {
		DictIdx idx = new DictIdx();

		// Out-of-range numbers return a fresh DictIdx, which callers test through size == 0.
		if (index >= 0 && index < m_validWordCount) {
			try {
				long pos = getIdxItemPostions(index);
				int offsetAndSizeLen = 0;

				if (m_info.idxOffsetBits() == 64)
					offsetAndSizeLen = 4 * 3;
				else
					offsetAndSizeLen = 4 * 2;

				m_idxFile.seek(pos);
				// Large enough for the longest accepted word plus the offset and size fields.
				byte[] buf = new byte[MAX_WORD_LEN + offsetAndSizeLen];
				int byteRead = m_idxFile.read(buf, 0, buf.length);
				if (byteRead > 0) {
					int len = strlen(buf, 0);
					idx.word = new String(buf, 0, len);

					// The offset and size fields start right after the word's NUL.
					int offset = len + 1;
					if (m_info.idxOffsetBits() == 64) {
						idx.offset = byteArrayToInt(buf, offset);
						// The 64-bit offset is the high word shifted left, plus the unsigned low word.
						idx.offset <<= 32;
						idx.offset += byteArrayToInt(buf, offset + 4) & 0xFFFFFFFFL;
						idx.size = byteArrayToInt(buf, offset + 8);						
					} else {
						idx.offset = byteArrayToInt(buf, offset);
						idx.size = byteArrayToInt(buf, offset + 4);						
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return idx;
	}

	DictIdx firstIdx() {
		// Cached, but read again while the cached entry has size 0.
		if (m_firstIdx == null || m_firstIdx.size == 0)
			m_firstIdx = getIdx(0);
		return m_firstIdx;
	}
	
	DictIdx lastIdx() {
		if (m_lastIdx == null || m_lastIdx.size == 0)
			m_lastIdx = getIdx(m_validWordCount -1);
		return m_lastIdx;		
	}
	
	// Starting at suggust, walks backwards while the prefix match doesn't shrink. If it never
	// moved, walks forward while the match grows. An empty result means no shared prefix.
	// The walks stop at the first and the last entry.
	DictIdx mostMatch(String word, Integer suggust) {
		DictIdx idx;
		int from;
		int to;
		from = suggust; to = suggust;
		
		idx = getIdx(from);
		int best = prefix_match(word, idx.word);

		// Walks backwards while the prefix match holds or grows; ties keep moving, so the earliest
		// of equal matches wins.
		for (to--; to >= 0; to--) {
			DictIdx prefIdx = getIdx(to);
			int matched = prefix_match(word, prefIdx.word);
			if (matched == 0 || matched < best)
				break;
			best = matched;
			suggust = to;
			idx = prefIdx;
		}
	
		// The forward walk runs only when the backward walk did not move, and needs a strictly
		// longer match.
		if (suggust == from)
			for (to++; to < m_validWordCount; to++) {
				DictIdx prefIdx = getIdx(to);
				int matched = prefix_match(word, prefIdx.word);
				if (matched <= best)
					break;
				suggust = to;
				idx = prefIdx;
			}
		
		if (prefix_match(word, idx.word) == 0)
			idx = new DictIdx();

		m_matchIndex = suggust;
		return idx;
	}

	// Entry n's position sits after the 4-byte count header: entry 3 is read at byte 16.
	int getIdxItemPostions(int index) {
		int readInt = 0;
		try {
			m_posIdxFile.seek(index * 4 + 4);
			readInt = m_posIdxFile.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return readInt;

	}

}
