/*
 * Wraps a gloss string as a TextWord so measuring and drawing code can handle it like text, while
 * refWord keeps the word it explains.
 */
package com.zensara.easyread.reader.controller;

import com.zensara.easyread.core.text.TextWord;

public class Explanation extends TextWord {
	private final TextWord m_refWord;
	private final String m_exp;
	private int m_showPosX; //在文中显示位置的中间位置，进行排版时对应到文中的位置
	/**
	 * Pixel width of the gloss text, as measured and stored by the layout code; zero until set.
	 */
	private int m_showWidth;
	
	public Explanation(TextWord ref, String exp) {
		m_refWord = ref;
		m_exp = exp;
	}
	
	public TextWord refWord() {
		return m_refWord;
	}
	
	/**
	 * Builds a new array from the whole gloss on each call, which is why offset() and wordOffset()
	 * are 0.
	 */
	@Override
	public char[] data() {
		return m_exp.toCharArray();
	}
	
	@Override
	public int offset() {
		return 0;
	}
	
	@Override
	public int wordOffset() {
		return 0;
	}
	
	@Override
	public int length() {
		return m_exp.length();
	}
	
	@Override
	public boolean isExplanation() {
		return true;
	}

	@Override
	public String word() {
		return m_exp;
	}
	
	@Override
	public String toString() {
		return word();
	}
	
	@Override
	public boolean isPartWordWithHead() {
		return false;
	}
	
	@Override
	public boolean isPartWordWithTail() {
		return false;
	}	
	
	public int showWidth() {
		return m_showWidth;
	}
	
	public void setShowWidth(int showWidth) {
		m_showWidth = showWidth;
	}
	
	public int showPositionX() {
		return m_showPosX;
	}
	
	public void setShowPositionX(int posX) {
		m_showPosX = posX;
	}
}
