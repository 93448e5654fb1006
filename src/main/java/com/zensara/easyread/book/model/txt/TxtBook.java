/*
 * Builds a book from one or more plain text files. open reads a list of file names from index.txt
 * in the given directory, or treats the path itself as the only file, and makes one TxtPage per
 * name. Pages that fail to open are skipped. The rest are kept in list order and served by
 * position until close closes and clears them.
 */
package com.zensara.easyread.book.model.txt;

import com.zensara.easyread.book.bookItem.Author;
import com.zensara.easyread.book.bookItem.Book;
import com.zensara.easyread.book.bookItem.Catalog;
import com.zensara.easyread.book.bookItem.Cover;
import com.zensara.easyread.book.bookItem.Publisher;
import com.zensara.easyread.book.datapage.DataPage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TxtBook
    implements Book
{
    /**
     * Holds only pages whose open succeeded; close empties it so the book can be opened again
     * without duplicates.
     */
    private List<TxtPage> m_pages = new ArrayList<TxtPage>();
    private String m_name;
    
    @Override
    public boolean open(String fileName)
    {
        List<String> txtFileNames = parseTxtPath(fileName);
        for(int i = 0; i < txtFileNames.size(); ++ i) {
            // The id passed is always empty, and the source is the line exactly as written in
            // index.txt, not joined to the directory.
            TxtPage page = new TxtPage("", txtFileNames.get(i));
            if(page != null && page.open()) {
                 // The index is the line position, not the list position, so a skipped page leaves
                 // a gap: if the second of three files fails, the pages hold indices 0 and 2, and
                 // page(1) returns the one with index 2.
                 page.setIndex(i);
                 m_pages.add(page);
            }
        }
        return m_pages.size() > 0;
    }
    
    @Override
    public void close()
    {
        for(int i = 0; i < m_pages.size(); ++ i) {
            m_pages.get(i).close();
        }
        m_pages.clear();
    }
    
    @Override
    public String title()
    {
        return m_name;
    }

    @Override
    public Cover cover()
    {
        return null;
    }

    @Override
    public Author author()
    {
        return null;
    }

    @Override
    public Publisher publisher()
    {
        return null;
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
        return m_pages != null ? m_pages.size() : 0;
    }

    @Override
    public DataPage page(int index)
    {
        // Out-of-range indices return null rather than throwing.
        return m_pages != null && index >= 0 && index < m_pages.size() 
                ? m_pages.get(index) : null;
    }

    @Override
    public int pageIndex(String link)
    {
        return 0;
    }

    private List<String> parseTxtPath(String path)
    {
        List<String> fileNames = new ArrayList<String>();
        
        String indexFileName = path + "/index.txt";
        try {
            BufferedReader reader = new BufferedReader(
                    new FileReader(indexFileName));
            // An empty index.txt is not ready, so no lines are read and the fallback below
            // applies.
            if(reader.ready()) {
                try {
                    while(true) {
                        String line = reader.readLine();
                        // Blank lines are skipped; the loop ends only when readLine returns null.
                        if(line != null && line.length() > 0) {
                            fileNames.add(line);
                        }
                        
                        if(line == null) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                reader.close();
            }
        } catch (FileNotFoundException e1) {
            // A missing index.txt is printed and otherwise ignored, which leads to the fallback
            // below.
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // With no names found, the path itself is treated as one text file.
        if(fileNames.size() == 0) {
            fileNames.add(path);
        }
        
        return fileNames;
    }
}
