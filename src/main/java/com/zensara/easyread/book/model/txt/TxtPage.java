/*
 * Holds one plain text file as a page. open runs a text parser over the file once, gives each
 * top-level paragraph a margin style, and builds the style tree; close drops the tree. The title
 * is always empty, and callers fill the per-tag font sizes through the setters.
 */
package com.zensara.easyread.book.model.txt;

import com.zensara.easyread.book.datapage.DataPage;
import com.zensara.easyread.book.element.Element;
import com.zensara.easyread.book.stylesheet.BaseStyleSheet;

import java.util.HashMap;
import java.util.Map;

public class TxtPage
    implements DataPage
{
    private String m_id;
    private String m_src;
    private Element m_rootElement;
    private Map<String, Integer> m_fontSizes;
    private boolean m_loaded;
    private int m_index;
    
    public TxtPage(String id, String src)
    {
        m_id = id;
        m_src = src;
        m_fontSizes = new HashMap<String, Integer>();
        m_loaded = false;
    }
    
    @Override
    public boolean isOpen()
    {
        return m_loaded;
    }

    @Override
    public boolean open()
    {
        if(!m_loaded) {
            TxtParser parser = new TxtParser();
            // A file that can't be read leaves the page unloaded, and open() returns false.
            if(parser.parse(m_src)) {
                m_rootElement = parser.elements();
                
                // Only direct children of the root are checked, and only those tagged exactly "p"
                // in lower case get a style.
                for(int i = 0; i < m_rootElement.childCount(); ++ i) {
                    Element e = m_rootElement.child(i);
                    if(e.tag().compareTo("p") == 0) {
                        BaseStyleSheet baseStyleSheet = new BaseStyleSheet();
                        e.setStyleSheet(baseStyleSheet);
                        // The shorthand gives 10px above and below each paragraph and none at the
                        // sides; each paragraph gets its own style object.
                        baseStyleSheet.setAttribute("margin", "10px 0px");
                    }
                }
                // Runs after the paragraph styles are set so the built tree includes them.
                m_rootElement.buildStyleSheetTree();
                m_loaded = true;
            }
        }
        return m_loaded;
    }

    @Override
    public void close()
    {
        m_loaded = false;
        // Clearing the flag lets a later open parse the file again.
        m_rootElement = null;
    }

    @Override
    public String id()
    {
        return m_id;
    }

    @Override
    public String src()
    {
        return m_src;
    }

    @Override
    public String title()
    {
        return "";
    }
    
    public void setIndex(int index)
    {
        m_index = index;
    }

    @Override
    public int index()
    {
        return m_index;
    }

    @Override
    public Element rootElement()
    {
        return m_rootElement;
    }

    @Override
    public int fontSize(String tag)
    {
        // A tag must have a size set before this call, since the map value is unboxed.
        return m_fontSizes.get(tag);
    }

    @Override
    public void setFontSize(String tag, int size)
    {
        m_fontSizes.put(tag, size);
    }

    @Override
    public void setFontSizes(Map<String, Integer> sizes)
    {
        // The given map is kept as is, not copied.
        m_fontSizes = sizes;
    }
}
