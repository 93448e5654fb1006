/*
 * Holds one parsed HTML or XHTML document as a page. open parses the source once, keeps its title,
 * creator and publisher, and attaches style sheets to the element tree. close drops the tree and
 * frees the images stored under the page index. Callers fill the per-tag font sizes through the
 * setters before reading them back.
 */
package com.zensara.easyread.book.model.html;

import com.zensara.easyread.book.datapage.DataPage;
import com.zensara.easyread.book.datapage.ImageManager;
import com.zensara.easyread.book.element.Element;
import com.zensara.easyread.book.model.xml.XmlParser;
import com.zensara.easyread.book.stylesheet.StyleSheetModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HtmlPage
    implements DataPage
{
    private String m_id;
    private String m_src;
    private Element m_rootElement;
    private String m_title;
    private String m_creator;
    private String m_publisher;
    private int m_index;
    private Map<String, Integer> m_fontSizes;
    
    /**
     * flag if the html page is parsed success.
     * @see HtmlPage#open()
     */
    private boolean m_loaded;
    
    public HtmlPage(String id, String src)
    {
        m_id = id;
        m_src = src;
        m_title = "";
        m_creator = "";
        m_publisher = "";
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
            // The second argument is false only for sources whose name ends in "xhtml"; every
            // other name gets true.
            XmlParser parser = new XmlParser(m_src, !m_src.endsWith("xhtml"));
            // Metadata is copied even when the body turns out empty, so title() can change
            // although the page stays unloaded.
            m_title = parser.title();
            m_creator = parser.creator();
            m_publisher = parser.publisher();

            m_rootElement = parser.rootElement();
            // A root with no children leaves m_loaded false, so open returns false and the next
            // call parses the file again.
            if(m_rootElement.childCount() > 0) {
                List<String> contents = parser.cssContents();
                List<String> hrefs = parser.cssHrefs();

                // The style model is applied to the root before buildStyleSheetTree runs and is
                // unloaded right after, so it exists only during this call.
                StyleSheetModel styleSheetModel = new StyleSheetModel();
                styleSheetModel.load(contents, hrefs);
                styleSheetModel.setStyleSheet(m_rootElement);
                m_rootElement.buildStyleSheetTree();
                styleSheetModel.unload();
                
                m_loaded = true;
            } 
        }
        return m_loaded;
    }

    @Override
    public void close()
    {
        m_loaded = false;
        m_rootElement = null;
        
        // Image data is released under m_index, which stays 0 unless setIndex was called, so the
        // index must be set before close.
        ImageManager.instance().releaseImgData(m_index);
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
        return m_title;
    }

    public String creator()
    {
        return m_creator;
    }
    
    public String publisher()
    {
        return m_publisher;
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
        // The map value is unboxed, so a tag must have a size set first; an absent tag throws
        // NullPointerException.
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
        // The given map is stored as is, so later changes the caller makes to it show up here.
        m_fontSizes = sizes;
    }


}
