/*
 * Wraps a paragraph range and presents its elements with dictionary explanations inserted after
 * chosen words, while offsets and the styling of ordinary elements come from the wrapped range.
 * processExp stores the theme, the dictionary and a shared set of already-explained words, then
 * builds the expanded element list. update later rebuilds that list, recomputing only one word's
 * entries and reusing cached explanations for the rest. Inserted words get their own style but
 * take the link and font size tag of the word they explain.
 */
package com.zensara.easyread.reader.controller;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.zensara.easyread.core.text.TextElement;
import com.zensara.easyread.core.text.TextPaintContext;
import com.zensara.easyread.core.text.TextParagraphCursor;
import com.zensara.easyread.core.text.TextParagraphRange;
import com.zensara.easyread.core.text.TextSelections;
import com.zensara.easyread.core.text.TextStyle;
import com.zensara.easyread.core.text.TextWord;
import com.zensara.easyread.reader.dict.DictForReader;
import com.zensara.easyread.reader.theme.IReaderTheme;
import com.zensara.easyread.reader.theme.WordStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class ExplanationParagraphRange implements TextParagraphRange {

    /**
     * Only stores the context and the wrapped range; the element list stays empty until processExp
     * runs.
     */
    public ExplanationParagraphRange(TextPaintContext context, TextParagraphRange range)
    {
        m_elements = new ArrayList<>();
        m_expElements = new SparseArray<>();
        m_context = context;
        m_range = range;
    }

    @Override
    public TextParagraphCursor paragraphCursor() {
        return m_range.paragraphCursor();
    }

    /**
     * Matches case-insensitively against the wrapped range's own words, so inserted explanation
     * text is never matched.
     */
    public boolean containWord(String word)
    {
        for(int i = 0; i < m_range.getElementLength(); i++) {
            TextElement element = m_range.getElement(i);
            if(element instanceof TextWord) {
                TextWord textWord = (TextWord)element;
                String text = textWord.word().toLowerCase();
                if(text.equals(word.toLowerCase()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the list from the wrapped range using the theme and dictionary stored by
     * processExp, so processExp must run first. Words other than updateWord keep their cached
     * explanation, compared case-insensitively. For updateWord the cached entry is dropped and
     * recomputed, which can add or remove its explanation.
     */
    public void update(Set<String> expSet, IReaderTheme markModel, DictForReader dict, String updateWord)
    {
        m_elements.clear();

        for(int i = 0; i < m_range.getElementLength(); i++) {
            TextElement element = m_range.getElement(i);
            m_elements.add(element);

            if(element instanceof TextWord) {
                TextWord textWord = (TextWord)element;
                // Elements flagged by isPartWordWithHead stay in the list but never get an
                // explanation.
                if(textWord.isPartWordWithHead())
                    continue;

                String word = textWord.word();
                if(!word.toLowerCase().equals(updateWord.toLowerCase())) {
                    TextWord exp = m_expElements.get(i);
                    if(exp != null)
                        m_elements.add(exp);
                }
                else {
                    // The stale entry is dropped first, so if no explanation is produced now,
                    // later updates will not reinsert one.
                    m_expElements.remove(i);

                    word = textWord.getWordForExp();
                    if (word.length() == 0)
                        continue;
                    WordStyle wordStyle = m_readerTheme.wordStyle(word);
                    if (wordStyle != null && wordStyle.showExplanation) {
                        DictHelper.WordExp exp = DictHelper.instance().getExplanation(m_dict, word);
                        if (needShowExplanation(textWord, exp)) {
                            TextWord expTextWord = new Explanation(textWord,"(" + exp.explanation + ")");
                            m_elements.add(expTextWord);
                            m_expElements.put(i, expTextWord);

                            if (m_hasExps != null)
                                m_hasExps.add(exp.actualWord);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the shared state that update also relies on, and builds a fresh ExplanationStyle from
     * the theme before the first pass.
     */
    public void processExp(Set<String> expSet, IReaderTheme markModel, DictForReader dict)
    {
        m_hasExps = expSet;
        m_readerTheme = markModel;
        m_dict = dict;
        m_expStyle = new ExplanationStyle(m_readerTheme);

        processExps();
    }

    /**
     * Appends each wrapped element. After a word whose theme style enables explanations and that
     * passes needShowExplanation, it also appends a word holding the explanation in parentheses,
     * e.g. "(a fruit)". The inserted word is cached under the source index i, not under its
     * position in the expanded list.
     */
    private void processExps()
    {
        for(int i = 0; i < m_range.getElementLength(); i++) {
            TextElement element = m_range.getElement(i);
            m_elements.add(element);

            if(element instanceof TextWord) {
                TextWord textWord = (TextWord)element;
                if(textWord.isPartWordWithHead())
                    continue;

                String word = textWord.getWordForExp();
                if(word.length() == 0)
                    continue;

                WordStyle wordStyle = m_readerTheme.wordStyle(word);
                if(wordStyle != null && wordStyle.showExplanation) {
                    DictHelper.WordExp exp = DictHelper.instance().getExplanation(m_dict, word);
                    if(needShowExplanation(textWord, exp)) {
                        TextWord expTextWord = new Explanation(textWord, "(" + exp.explanation + ")");
                        m_elements.add(expTextWord);
                        m_expElements.put(i, expTextWord);

                        // Recording the dictionary's actual word makes later occurrences that
                        // share this set skip their explanation unless they are selected.
                        if(m_hasExps != null)
                            m_hasExps.add(exp.actualWord);
                    }
                }
            }
        }
    }

    /**
     * Returns false when the dictionary has no explanation or no shared set was given. A word
     * inside the current text selection is always explained. Any other word is explained only if
     * its actual dictionary word is not yet in the set, so the first occurrence gets an
     * explanation and a later one does not.
     */
    private boolean needShowExplanation(TextWord textWord, DictHelper.WordExp exp)
    {
        if(!exp.hasExp() || m_hasExps == null)
            return false;

        TextSelections selections = m_context.textSelections();
        if(selections.inSelection(textWord))
            return true;

        if(m_hasExps.contains(exp.actualWord))
            return false;

        return true;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public void setEndPostion(int elementIndex, int charIndex) {

    }

    @Override
    public int startOffset() {
        return m_range.startOffset();
    }

    @Override
    public int endOffset() {
        return m_range.endOffset();
    }

    @Override
    public int startWordOffset() {
        return m_range.startWordOffset();
    }

    @Override
    public int endWordOffset() {
        return m_range.endWordOffset();
    }

    @Override
    public boolean isToEnd() {
        return m_range.isToEnd();
    }

    /**
     * Measured against the expanded list, so an inserted explanation can be the last element.
     */
    @Override
    public boolean isLastElement(int index) {
        return index == m_elements.size() - 1;
    }

    /**
     * The count includes inserted explanations, so indexes here differ from the wrapped range's
     * indexes.
     */
    @Override
    public int getElementLength() {
        return m_elements.size();
    }

    @Override
    public TextElement getElement(int index) {
        return m_elements.get(index);
    }

    /**
     * Walks the expanded list, so inserted explanation words also go through getWordForExp; empty
     * results are dropped.
     */
    @Override
    public List<String> getAllWords() {
        List<String> result = new ArrayList<>();
        int count = getElementLength();
        for(int i = 0; i < count; i++) {
            TextElement element = getElement(i);
            if(element instanceof TextWord) {
                String word = ((TextWord) element).getWordForExp();
                if (word.length() > 0)
                    result.add(word);
            }
        }

        return result;
    }

    /**
     * Inserted explanations use the shared ExplanationStyle; every other element keeps the wrapped
     * range's style.
     */
    @Override
    public TextStyle getStyle(TextElement element) {

        if(element instanceof TextWord) {
            TextWord word = (TextWord)element;

            return word.isExplanation() ? m_expStyle : m_range.getStyle(element);
        }
        else {
            return m_range.getStyle(element);
        }
    }

    @Override
    public TextStyle getInternalNextStyle(TextElement element) {

        if(element instanceof TextWord) {
            return m_range.getInternalNextStyle(element);
        }
        else {
            return null;
        }
    }

    @Override
    public TextStyle getChangedStyle(TextElement element) {
        if(element instanceof TextWord) {
            TextWord word = (TextWord) element;
            return word.isExplanation() ? m_expStyle : m_range.getChangedStyle(element);
        }

        return m_range.getChangedStyle(element);
    }

    /**
     * An explanation reuses the link of the word returned by its refWord. The cast assumes every
     * word reporting isExplanation is an Explanation.
     */
    @Override
    public String getLink(TextElement element) {

        String link;
        if(element instanceof TextWord) {
            TextWord word = (TextWord)element;

            if(!word.isExplanation())
                link = m_range.getLink(element);
            else {
                Explanation exp = (Explanation)element;
                link = m_range.getLink(exp.refWord());
            }
        }
        else {
            link = m_range.getLink(element);
        }

        return link;
    }

    /**
     * Follows the same rule as getLink: an explanation takes the font size tag of its referenced
     * word.
     */
    @Override
    public String getFontSizeTag(TextElement element) {
        String fontSize;
        if(element instanceof TextWord) {
            TextWord word = (TextWord)element;

            if(!word.isExplanation())
                fontSize = m_range.getFontSizeTag(element);
            else {
                Explanation exp = (Explanation)element;
                fontSize = m_range.getFontSizeTag(exp.refWord());
            }
        }
        else {
            fontSize = m_range.getFontSizeTag(element);
        }

        return fontSize;

    }

    /**
     * -1 marks no inner style offset, both for explanations and for non-word elements.
     */
    @Override
    public int internalNextStyleOffset(TextElement element) {
        if(element instanceof TextWord) {
            TextWord word = (TextWord)element;

            return word.isExplanation() ? -1 : m_range.internalNextStyleOffset(element);
        }
        else {
            return -1;
        }
    }


    private ArrayList<TextElement> m_elements;
    /**
     * Inserted explanation keyed by the source word's index in the wrapped range; update reuses
     * it.
     */
    private SparseArray<TextWord> m_expElements;
    /**
     * Actual dictionary words already explained. It is passed in by the caller and grows as
     * explanations are inserted.
     */
    private Set<String> m_hasExps;
    private ExplanationStyle m_expStyle;
    private TextPaintContext m_context;
    private TextParagraphRange m_range;
    private DictForReader m_dict;
    private IReaderTheme m_readerTheme;
}
