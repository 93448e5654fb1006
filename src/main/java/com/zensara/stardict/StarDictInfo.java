/*
 * Parses a dictionary's .ifo file of key=value lines into fields exposed by getters. Splitting
 * stops at the first '=', so values may themselves contain '='. Unknown keys and lines without '='
 * are skipped; absent keys leave strings null and numbers 0. wordcount and idxoffsetbits steer
 * loading: StarDicts skips dictionaries whose wordcount is not positive, and only an idxoffsetbits
 * of 64 selects 8-byte offsets.
 */
package com.zensara.stardict;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public class StarDictInfo {
	private String m_fileName;
	
	private String m_name;
	private String m_author;
	private String m_email;
	private String m_website;
	private String m_desc;
	private String m_date;
	private String m_dictType;
	private String m_sameTypeSeq;
	private int m_wordCount;
	private int m_synWordCount;
	private int m_idxFileSize;
	private int m_idxOffsetBits;
	
	public StarDictInfo(String path, String fileName) {
		super();
		m_fileName = path + "/" + fileName + ".ifo";
		
		try {
			// Decoded with the platform default charset; keys must match exactly, while values are
			// trimmed.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(m_fileName)));
			
			String data;
			while ((data = br.readLine()) != null) {
				String[] pair = data.split("=", 2);
				if (pair.length == 2) {
					if (pair[0].equals("bookname")) {
						m_name = pair[1].trim();
					} else if (pair[0].equals("author")) {
						m_author = pair[1].trim();
					} else if (pair[0].equals("email")) {
						m_email = pair[1].trim();
					} else if (pair[0].equals("website")) {
						m_website = pair[1].trim();
					} else if (pair[0].equals("description")) {
						m_desc = pair[1].trim();
					} else if (pair[0].equals("date")) {
						m_date = pair[1].trim();
					} else if (pair[0].equals("dicttype")) {
						m_dictType = pair[1].trim();
					} else if (pair[0].equals("sametypesequence")) {
						m_sameTypeSeq = pair[1].trim();
					} else if (pair[0].equals("wordcount")) {
						// A non-numeric value throws NumberFormatException, caught below, which
						// stops reading any later lines but keeps the fields already set.
						m_wordCount = Integer.parseInt(pair[1].trim());
					} else if (pair[0].equals("synwordcount")) {
						m_synWordCount = Integer.parseInt(pair[1].trim());
					} else if (pair[0].equals("idxfilesize")) {
						m_idxFileSize = Integer.parseInt(pair[1].trim());
					} else if (pair[0].equals("idxoffsetbits")) {
						m_idxOffsetBits = Integer.parseInt(pair[1].trim());
					}
				}
			}	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String bookName() {
	    return m_name;
	}

	public String author() {
	    return m_author;
	}

	public String email() {
	    return m_email;
	}

	public String website() {
	    return m_website;
	}

	public String desc() {
	    return m_desc;
	}

	public String date() {
	    return m_date;
	}

	public String dictType() {
	    return m_dictType;
	}

	public String sameTypeSequence() {
	    return m_sameTypeSeq;
	}

	public int wordCount() {
	    return m_wordCount;
	}
	
	public int synWordCount() {
	    return m_synWordCount;
	}
	
	public int idxFileSize() {
	    return m_idxFileSize;
	}
	
	public int idxOffsetBits() {
		return m_idxOffsetBits;
	}
}
