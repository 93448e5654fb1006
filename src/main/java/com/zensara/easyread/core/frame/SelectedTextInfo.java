/*
 * Carries the result of a hit test on laid-out text: the word found, its sentence, any link target
 * and where the line sits. TextFrame.selectTextByPosition returns an empty one when no line
 * matches.
 */
package com.zensara.easyread.core.frame;

import com.zensara.easyread.core.text.TextWord;

public class SelectedTextInfo {
    private TextWord m_textWord;
    private String m_sentence;
    private String m_linkHref;
    private int m_positionX;
    private int m_positionY;
    private int m_lineHeight;

    public SelectedTextInfo() {
    }

    /**
     * Gives an empty string rather than null when no word is set, so isWordValid can call length()
     * directly.
     */
    public String word() {
        if (m_textWord != null)
            return m_textWord.word();
        return "";
    }

    public TextWord textWord() {
        return m_textWord;
    }

    public void setTextWord(TextWord textWord) {
        this.m_textWord = textWord;
    }

    public String sentence() {
        return m_sentence;
    }

    public void setSentence(String sentence) {
        this.m_sentence = sentence;
    }

    public String linkHref() {
        return m_linkHref;
    }

    public void setLinkHref(String link) {
        this.m_linkHref = link;
    }

    public int positionX() {
        return  m_positionX;
    }

    public void setPositionX(int posX) {
        m_positionX = posX;
    }

    public int positionY() {
        return  m_positionY;
    }

    public void setPositionY(int posY) {
        m_positionY = posY;
    }

    public int lineHeight() {
        return  m_lineHeight;
    }

    public void setLineHeight(int height) {
        m_lineHeight = height;
    }

    /**
     * True only when a word is set and TextWord reports it as the head or tail part of a split
     * word.
     */
    public boolean isPartWord() {
        return m_textWord != null &&(m_textWord.isPartWordWithHead() || m_textWord.isPartWordWithTail());
    }

    public boolean isWordValid() { return word().length() > 0; }

    /**
     * A link counts only when it is both non-null and non-empty.
     */
    public boolean isLinkValid() { return m_linkHref != null && m_linkHref.length() > 0; }

    /**
     * Delegates to the word and returns false when none is set.
     */
    public boolean isExplanation() {
        if (m_textWord != null)
            return m_textWord.isExplanation();
        return false;
    }
}
