/*
 * Holds one dictionary's answer to a lookup: its info, the word it matched and its explanation
 * strings, stored as given.
 */
package com.zensara.database.dict;

import java.util.List;

public class StarWordExplanation {
	private StarDictInfo m_info;
	private String m_word;
	private List<String> m_explanations;
	
	public StarWordExplanation(StarDictInfo info, String word, List<String> exps) {
		m_info = info;
		m_word = word;
		m_explanations = exps;
	}
	
	public StarDictInfo info() {
		return m_info;
	}
	
	public String word() {
		return m_word;
	}
	public List<String> explanation() {
		return m_explanations;
	}
}
