/*
 * Wraps one HTML file as a book with a single page. open builds an HtmlPage for the file, parses
 * it, and copies its title, creator and publisher into the book's own fields. Every page request
 * then returns that one page, and close passes through to it.
 */
package com.zensara.easyread.book.model.html;

import com.zensara.easyread.book.bookItem.Author;
import com.zensara.easyread.book.bookItem.Book;
import com.zensara.easyread.book.bookItem.Catalog;
import com.zensara.easyread.book.bookItem.Cover;
import com.zensara.easyread.book.bookItem.Publisher;
import com.zensara.easyread.book.datapage.DataPage;

public class HtmlBook
    implements Book
{
    private HtmlPage m_page;
    private String m_title;
    private Author m_author;
    private Publisher m_publisher;
    
    public HtmlBook()
    {
    }
    
    @Override
    public boolean open(String fileName)
    {
        boolean result = false;
        
        // The page is stored before parsing is tried, so pageCount reports 1 even when open
        // returns false.
        m_page = new HtmlPage("", fileName);
        if(m_page.open()) {
            m_title = m_page.title();
            m_author = new Author(m_page.creator());
            m_publisher = new Publisher(m_page.publisher());
            result = true;
        }
                        
        return result;
    }

    @Override
    public void close()
    {
        if(m_page != null) {
            m_page.close();
        }
    }

    @Override
    public String title()
    {
        return m_title;
    }

    @Override
    public Cover cover()
    {
        return null;
    }

    @Override
    public Author author()
    {
        return m_author;
    }

    @Override
    public Publisher publisher()
    {
        return m_publisher;
    }

    @Override
    public String language()
    {
        return "en-US";
    }

    @Override
    public Catalog catalog()
    {
        return null;
    }

    @Override
    public int pageCount()
    {
        // Counts 1 once open has been called at all; close leaves m_page set.
        return m_page != null ? 1 : 0;
    }

    @Override
    public DataPage page(int index)
    {
        // The index is ignored: any index, including out-of-range ones, yields the single page, or
        // null before open.
        return m_page;
    }

    @Override
    public int pageIndex(String link)
    {
        return 0;
    }

}
