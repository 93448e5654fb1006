/*
 * Holds one laid-out page built from a DataPage: an ordered list of PageElement items, a root
 * element, the measured content height and an optional title. title prefers the explicit title,
 * then the data page's title, then an empty string. getRenderWords gathers the words of the page's
 * text paragraphs.
 */
package com.zensara.easyread.reader.model.page;

import com.zensara.easyread.book.datapage.DataPage;
import com.zensara.easyread.book.datapage.DataPageElement;
import com.zensara.easyread.core.frame.TextFrame;
import com.zensara.easyread.core.text.TextParagraphRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Page {
    private DataPage			m_dataPage;
    private List<PageElement>	m_items;
    private PageElement			m_rootItem;
    private int					m_contentHeight;
    /**
     * Null means no override has been set, so title falls back to the data page.
     */
    private String				m_title;
    
    public Page(DataPage dataPage) {
        m_dataPage = dataPage;
        m_items = new ArrayList<PageElement>();
    }
    
    public void setRootItem(PageElement rootItem) {
    	m_rootItem = rootItem;
    }
    public PageElement rootItem() {
    	return m_rootItem;
    }
    public void addPageItem(PageElement item) {
        m_items.add(item);
    }
    public void insertPageItem(int pos, PageElement item) {
    	 m_items.add(pos, item);
    }
    public void removePageItem(PageElement item) {
        m_items.remove(item);
    }
    public int itemCount() {
        return m_items.size();
    }
    /**
     * Out-of-range indices return null instead of throwing.
     */
    public PageElement item(int index) {
        if (index >= 0 && index < m_items.size())
            return m_items.get(index);
        else
            return null;
    }
    public void setContentHeight(int contentHeight) {
    	m_contentHeight = contentHeight;
    }
    public int contentHeight() {
    	return m_contentHeight;
    }
    public String title() {
    	if (m_title != null)
    		return m_title;
    	else if (m_dataPage != null)
    		return m_dataPage.title();
    	else
    		return "";
    }
    /**
     * A null title is ignored, so once set the override can't be cleared back to the data page
     * title.
     */
    public void setTitle(String title) {
    	if (title != null)
    		m_title = title;
    }
    /**
     * Needs a non-null data page; a Page built with null fails here.
     */
    public int dataPageIndex() {
    	return m_dataPage.index();
    }
    
    /**
     * Adds into the caller's set, so a word repeated across paragraphs appears once. Paragraphs
     * tagged img, compared ignoring case, are skipped. Every other text-paragraph item must have a
     * text frame with a paragraph range.
     */
    public void getRenderWords(Set<String> words) {
        int     count = itemCount();
        for (int i = 0; i < count; i++) {
            PageElement box = item(i);
            if (box.type() == DataPageElement.PageElementType.PageElement_TextParagraph && box.tag().compareToIgnoreCase("img") != 0) {
                TextFrame	textFrame = box.textFrame();
                TextParagraphRange paraphRange = textFrame.paragraphRange();
                List<String> frameWords = paraphRange.getAllWords();
                words.addAll(frameWords);
            }
        }
    }
}
