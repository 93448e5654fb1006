/*
 * Loads every dictionary described in one directory and queries them together. open lists names
 * containing ".ifo" and, for each with a positive word count, opens a StarDict, keeping infos and
 * dictionaries in two parallel lists so index i names the same dictionary in both. lookup asks
 * each dictionary in turn and returns the exact headword matches, or when there are none, every
 * dictionary's suggestion. .dict and .ifo files come from dictPath, while .idx files and their
 * generated .pos files live under idxPath.
 */
package com.zensara.stardict;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StarDicts {
	private String m_dictPath;
	private String m_idxPath;
	private List<StarDictInfo> m_dictInfos;
	private List<StarDict> m_dicts;
	
	public StarDicts(String dictPath, String idxPath) {
		super();
		m_dictPath = dictPath;
		m_idxPath = idxPath;
		m_dictInfos = new ArrayList<StarDictInfo>();
		m_dicts = new ArrayList<StarDict>();
	}
	
	public void open() {
		try
		{
			List<String> list = new ArrayList<String>();
			File[] files = new File(m_dictPath).listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File f = files[i];
				String fn = f.getName();
				if (fn.contains(".ifo"))
				{
					// Removes every ".ifo" occurrence, e.g. "en.ifo" becomes "en".
					fn = fn.replace(".ifo", "");
					list.add(fn);
				}
			}

			for (int i = 0; i < list.size(); i++) {
				StarDictInfo info = new StarDictInfo(m_dictPath, list.get(i));
				if (info.wordCount() > 0) {
					StarDict dict = new StarDict(list.get(i), m_dictPath, m_idxPath, info);
					// A dictionary that fails to open joins neither list, keeping the two lists
					// aligned.
					if (dict.open()) {
						m_dictInfos.add(info);
						m_dicts.add(dict);
					}
				}
			}
		} catch (Exception ex) {
			// an unreadable dictionary directory leaves the list as loaded so far
		}
	}
	
	public void close() {
		for (int i = 0; i < m_dicts.size(); i++) {
			m_dicts.get(i).close();
		}
	}
	
	public int dictCount() {
		return m_dictInfos.size();
	}
	
	public StarDictInfo dictInfo(int index) {
		if (index >= 0 && index < m_dictInfos.size()) {
			return m_dictInfos.get(index);
		} else {
			return null;
		}
	}
	
	public List<StarWordExplanation> lookup(String word) {
		List <StarWordExplanation> exps = new ArrayList<StarWordExplanation>();
		List <StarWordExplanation> suggests = new ArrayList<StarWordExplanation>();
		
		for (int i = 0; i < m_dictInfos.size(); i++) {
			StringBuilder word_suggest = new StringBuilder();
            List<String> explanations = m_dicts.get(i).lookup(word, word_suggest);
            StarWordExplanation exp = new StarWordExplanation(m_dictInfos.get(i), word_suggest.toString(), explanations);
            // Exact and case-sensitive: a query "Apple" answered with "apple" lands among the
            // suggestions.
            if (word.compareTo(word_suggest.toString()) == 0) {
            	exps.add(exp);
            } else {
            	suggests.add(exp);
            }
		}
         
		// Each dictionary adds to one of the two lists, so the result is empty only when no
		// dictionary is loaded.
		if (exps.size() <= 0){
			exps = suggests;
		}

        return exps;
	}
	
	public List<StarWordExplanation> lookup(String word, List<String> list) {
		List <StarWordExplanation> exps = new ArrayList<StarWordExplanation>();
		List <StarWordExplanation> suggests = new ArrayList<StarWordExplanation>();
		
		for (int i = 0; i < m_dictInfos.size(); i++) {
			StringBuilder word_suggest = new StringBuilder();
			List<String> explanations;
			// Only the first dictionary fills the caller's list, with up to 20 neighbouring
			// headwords.
			if (i == 0) {
				explanations = m_dicts.get(i).lookup(word, word_suggest, list);
			}
			else {
				explanations = m_dicts.get(i).lookup(word, word_suggest);
			}
            
            StarWordExplanation exp = new StarWordExplanation(m_dictInfos.get(i), word_suggest.toString(), explanations);
            if (word.compareTo(word_suggest.toString()) == 0) {
            	exps.add(exp);
            } else {
            	suggests.add(exp);
            }
		}
         
		if (exps.size() <= 0){
			exps = suggests;
		}

        return exps;
	}
}
