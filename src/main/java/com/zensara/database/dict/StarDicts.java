/*
 * Finds the .ifo files in one directory, opens each dictionary that reports words and runs lookups
 * across all of them. m_dictInfos and m_dicts are filled together, so index i names the same
 * dictionary in both. A lookup returns the exact hits if any dictionary has one, otherwise every
 * dictionary's suggestion.
 */
package com.zensara.database.dict;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StarDicts {
	private String m_path;
	private List<StarDictInfo> m_dictInfos;
	private List<StarDict> m_dicts;
	
	public StarDicts(String path) {
		m_path = path;
		m_dictInfos = new ArrayList<StarDictInfo>();
		m_dicts = new ArrayList<StarDict>();
	}
	
	public void open() {
		List<String> fileNames = new ArrayList<String>();
		File[] files = (new File(m_path)).listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String fileName = file.getName();
			// Matches ".ifo" anywhere in the name, and replace removes every occurrence: "en.ifo"
			// gives the base path "en".
			if (fileName.contains(".ifo")) {
				fileName = fileName.replace(".ifo", "");
				fileNames.add(fileName);
			}
		}
		
		for (int i = 0; i < fileNames.size(); i++) {
			String dictPath = m_path + "/" + fileNames.get(i);
			StarDictInfo info = new StarDictInfo(dictPath);
			if (info.wordCount() > 0) {
				StarDict dict = new StarDict(dictPath, info);
				// Info and dictionary are added together only when the open succeeds, which keeps
				// the two lists parallel.
				if (dict.open()) {
					m_dictInfos.add(info);
					m_dicts.add(dict);
				}
			}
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
		StarDictInfo info = null;
		if (index >= 0 && index < m_dictInfos.size())
			info = m_dictInfos.get(index);
		return info;
	}
	
	List<StarWordExplanation> lookup(String word) {
		List<StarWordExplanation> exps = new ArrayList<StarWordExplanation>();
		List<StarWordExplanation> suggests = new ArrayList<StarWordExplanation>();
		
		for (int i = 0; i < m_dictInfos.size(); i++) {
			StringBuilder word_suggest = new StringBuilder();
			// The dictionary writes the word it matched into word_suggest.
			List<String> explanations = m_dicts.get(i).lookup(word, word_suggest);
			
			StarWordExplanation exp = new StarWordExplanation(m_dictInfos.get(i), word_suggest.toString(), explanations);
			// Exact means the written word equals the query case-sensitively; "Cat" returned for
			// "cat" counts as a suggestion.
			if (word.compareTo(word_suggest.toString()) == 0) 
				exps.add(exp);
			else
				suggests.add(exp);
		}
		
		if (exps.size() > 0)
			return exps;
		else
			return suggests;
	}
	
	List<StarWordExplanation> lookup(String word, List<String> terms) {
		List<StarWordExplanation> exps = new ArrayList<StarWordExplanation>();
		List<StarWordExplanation> suggests = new ArrayList<StarWordExplanation>();
		
		for (int i = 0; i < m_dictInfos.size(); i++) {
			StringBuilder word_suggest = new StringBuilder();
			List<String> explanations = null;
			// The terms list is passed only to the first dictionary.
			if (i == 0) 
				explanations = m_dicts.get(i).lookup(word, word_suggest, terms);
			else 
				explanations = m_dicts.get(i).lookup(word, word_suggest);
			
			StarWordExplanation exp = new StarWordExplanation(m_dictInfos.get(i), word_suggest.toString(), explanations);
			if (word.compareTo(word_suggest.toString()) == 0) 
				exps.add(exp);
			else
				suggests.add(exp);
		}
		
		if (exps.size() > 0)
			return exps;
		else
			return suggests;
	}
}
