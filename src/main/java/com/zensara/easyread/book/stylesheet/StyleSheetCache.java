package com.zensara.easyread.book.stylesheet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.css.CSSStyleSheet;

//
// Parsed stylesheets by css file name, shareable across books that use the same css file.
//
public class StyleSheetCache {
    private Map<String, List<CSSStyleSheet>> m_caches;

    public StyleSheetCache() {
        m_caches = new HashMap<String, List<CSSStyleSheet>>();
    }

    /**
     * Overwrites any earlier entry for the same name; the list is shared, not copied, so callers
     * must not change it.
     */
    public void addCache(String fileName, List<CSSStyleSheet> sheets) {
        m_caches.put(fileName, sheets);
    }

    public List<CSSStyleSheet> getCache(String fileName) {
        // Returns null for unknown names, and also for a name cached with a null list.
        return m_caches.containsKey(fileName) ? m_caches.get(fileName) : null;
    }

    public void clear() {
        m_caches.clear();
    }
}
