/*
 * Drives reading of an opened book: a PageSplitter splits each data page of the book into display
 * pages asynchronously, and the reader keeps the split pages of the current data page and its
 * neighbours, tracks the position in a PageMark, and can build a whole-book page index from the
 * page counts. Only one split runs at a time. Data pages requested while the splitter is busy wait
 * in a queue, and when a split ends onSplitEnded records the page count and starts the next queued
 * or index-building split. Position, statistics, index and bookmarks are stored with Java
 * serialization in the index directory, under names made from the book path's hash and, except for
 * bookmarks, the splitter's layout context id. A book must be opened before any navigation.
 * Navigation methods move the PageMark and call openCurrentPage, which reports the page at once or
 * leaves that to later split callbacks.
 */
package com.zensara.easyread.reader.model.reader;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.zensara.easyread.book.bookItem.Book;
import com.zensara.easyread.book.bookItem.Catalog;
import com.zensara.easyread.book.bookItem.CatalogItem;
import com.zensara.easyread.book.datapage.DataPage;
import com.zensara.easyread.book.datapage.DataPageElement;
import com.zensara.easyread.book.datapage.DataPageTextParagraph;
import com.zensara.easyread.book.model.BookModel;
import com.zensara.easyread.core.text.TextParagraphCursor;
import com.zensara.easyread.reader.model.page.Page;
import com.zensara.easyread.reader.model.page.PageElement;
import com.zensara.easyread.reader.model.splitter.PageSplitListener;
import com.zensara.easyread.reader.model.splitter.PageSplitter;
import com.zensara.easyread.util.fileutil.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements both the reader interface and the splitter's callback; splits started here pass this
 * object to the splitter, so their progress arrives in onSplitEnded.
 */
public class DefaultReader implements Reader, PageSplitListener {
    private int m_id;
    private Book m_book;
    /**
     * The book path and index directory also name the persisted files; an empty index directory
     * stops savePageMark and savePageIndexInfo from writing, but not saveBookMarks.
     */
    private String m_bookPath;
    private String m_bookType;
    private String m_indexPath;
    private ReaderListener m_listener;
    private BuildIndexListener m_buildListener;
    private DataPageOperationListener m_dataPageListener;
    /**
     * When true, navigation prepares three following and two preceding pages instead of one each,
     * and toPage rounds to the even page of a spread.
     */
    private boolean m_doublePage;

    /**
     * Only one split runs at a time; m_isSplitting guards it, and m_waitOpenList holds data page
     * indexes, without duplicates, that wait to be split for reading.
     */
    private PageSplitter m_spliter;
    private boolean m_isSplitting;
    private List<Integer> m_waitOpenList;

    /**
     * Current position as dataPageIndex plus pageIndexOfDataPage: a negative sub-page counts from
     * the end of the data page (-1 is the last), and the value -99999999 makes the page be found
     * again from elementId and elementStartOffset.
     */
    private PageMark m_pageMark;
    /**
     * Position in the whole book, only set once the index is built; -1 means unknown.
     */
    private int m_pageIndex;
    /**
     * Split pages kept open for reading, keyed by data page index; an entry is read while its
     * split is still running.
     */
    private SparseArray<List<Page>> m_pagesForRead;
    /**
     * The key is put when a split for reading starts or a build split is taken over; onSplitEnded
     * uses its presence to tell reading splits from index-only ones.
     */
    private SparseBooleanArray m_isSplitEndOfPagesForRead;  // 阅读中的DataPage是否已分页结束

    /**
     * Persisted index: the header with counts and the built flag, plus one PageIndex per data page
     * holding its page count, its first book-wide page index and its anchor sub-pages.
     */
    private PageIndexHeader m_indexHeader;
    private SparseArray<PageIndex> m_indexInfos;

    /**
     * Bookmarks keyed by the element id of the first text paragraph on the marked page, so one
     * element has at most one bookmark.
     */
    private Map<Long, BookMark> m_bookMarks;

    private ReadStatistics m_stat;

    /**
     * Data page being split only to count its pages for the index, or -1; readyCurrentPrevNextPage
     * does not close it while that split runs.
     */
    private int m_dataPageIndexForBuildIndex;
    /**
     * Set by buildPageIndexes; clearing it stops openForBuildIndex from starting further build
     * splits.
     */
    private boolean m_isBuildIndexing;

    /**
     * Starts with no book, an empty unbuilt index and no open pages; m_pageMark is only created in
     * open, so open must come before any navigation.
     */
    public DefaultReader(int id, PageSplitter splitter) {
        m_id = id;
        m_spliter = splitter;

        m_isSplitting = false;
        m_waitOpenList = new ArrayList<>();

        m_pagesForRead = new SparseArray<>();
        m_isSplitEndOfPagesForRead = new SparseBooleanArray();

        m_indexHeader = new PageIndexHeader();
        m_indexInfos = new SparseArray<>();
        m_dataPageIndexForBuildIndex = -1;
        m_isBuildIndexing = false;

        m_doublePage = false;

        m_bookMarks = new HashMap<>();
        m_stat = new ReadStatistics();
    }

    @Override
    public int id() {
        return m_id;
    }

    @Override
    public String getLanguage() {
        // Without a book the language is "en"; otherwise the part after the first hyphen is
        // dropped, e.g. "pt-BR" gives "pt", while a hyphen at position 0 leaves the string
        // unchanged.
        String language = "en";
        if (m_book != null) {
            language = m_book.language();
            int pos = language.indexOf("-");
            if (pos > 0)
                language = language.substring(0, pos);
        }
        return language;
    }

    @Override
    public void setListener(ReaderListener listener) {
        m_listener = listener;
    }

    @Override
    public void setBuildIndexListener(BuildIndexListener listener) {
        m_buildListener = listener;
    }

    @Override
    public void setDataPageOperationListener(DataPageOperationListener listener) {
        m_dataPageListener = listener;
    }

    @Override
    public void setDoublePageMode(boolean doublePage) {
        m_doublePage = doublePage;
    }

    @Override
    public boolean open(String bookPath, String type, String indexFilePath) {
        // Closing first cancels a build, closes the previous book's open data pages and saves its
        // bookmarks under the old path, before the path fields are overwritten.
        close();

        boolean result = false;
        m_bookPath = bookPath;
        m_bookType = type;
        m_indexPath = indexFilePath;

        // The mark carries the splitter's layout context id, which is part of the mark and index
        // file names, so each layout context keeps its own position file and page counts.
        m_pageMark = new PageMark(m_spliter.contextId());

        BookModel bookModel = new BookModel();
        m_book = bookModel.openBook(m_bookPath, m_bookType);
        if (m_book != null) {
            // Order matters: the mark is loaded before the index because the index file name uses
            // the mark's context id, and openCurrentPage needs both.
            loadPageMark();
            loadPageIndexInfo();
            loadBookMarks();
            openCurrentPage();
            result = true;
        }
        return result;
    }

    /**
     * Stamps the statistics with the current time, the book-wide page index and the total page
     * count; readPercent is set to 0 only when no total is known and is otherwise left as loaded.
     */
    private void getReadTime() {
        String sFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat now = new SimpleDateFormat(sFormat, Locale.getDefault());
        m_stat.readTime = now.format(new Date());

        if (m_pageIndex >= 0) {
            m_stat.pageIndex = m_pageIndex;
        } else {
            m_stat.pageIndex = -1;
        }

        m_stat.pageTotal = pageCount();
        if (m_stat.pageTotal <= 0)
            m_stat.readPercent = 0;
    }

    private boolean loadPageMark() {
        boolean result = false;
        // The file is <index dir>/<abs of path hash>-<context id>.pmk; the PageMark and then the
        // ReadStatistics are read in the order savePageMark writes them.
        String indexFileName = String.format(Locale.getDefault(), "%s/%d-%d.pmk", m_indexPath, Math.abs(
                m_bookPath.hashCode()), m_pageMark.contextId);
        try {
            ObjectInput in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(indexFileName)));
            PageMark pageMark = (PageMark) in.readObject();
            // A mark without the expected magic number is ignored, leaving the fresh mark created
            // in open.
            if (pageMark.magicNumber == PageMark.MARK_HEADER_MAGIC) {
                m_pageMark = pageMark;
                ReadStatistics stat = (ReadStatistics) in.readObject();
                if (stat != null)
                    m_stat = stat;
                result = true;
            }
            in.close();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs whether or not loading succeeded, so the statistics carry the current open time.
        getReadTime();

        return result;
    }

    private boolean loadPageIndexInfo() {
        boolean result = false;

        // Reset first, so a missing or invalid file still leaves one empty PageIndex per data page
        // of the book.
        initIndexInfo();
        String indexFileName = String.format(Locale.getDefault(), "%s/%d-%d.inx", m_indexPath, Math.abs(
                m_bookPath.hashCode()), m_pageMark.contextId);
        try {
            ObjectInput in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(indexFileName)));
            PageIndexHeader indexHeader = (PageIndexHeader) in.readObject();
            // Counts come only from a file with the expected magic; the header's dataPageCount
            // decides how many PageIndex objects follow, matching savePageIndexInfo.
            if (indexHeader.magicNumber == PageIndexHeader.INDEX_HEADER_MAGIC) {
                SparseArray<PageIndex> indexInfos = new SparseArray<>();
                for (int i = 0; i < indexHeader.dataPageCount; ++i) {
                    PageIndex info = (PageIndex) in.readObject();
                    indexInfos.put(i, info);
                }
                // The fields are replaced only after every entry has been read, so a failure
                // midway keeps the reset index.
                m_indexHeader = indexHeader;
                m_indexInfos = indexInfos;
                result = true;
            }
            in.close();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Catalog page numbers are filled in only from a complete index.
        if (result && m_indexHeader.indexBuilded) {
            updateCatalogPageIndex();
        }

        return result;
    }

    private void initIndexInfo() {
        // 初始化索引
        m_indexHeader.indexBuilded = false;
        m_indexHeader.totalPageCount = 0;
        m_indexHeader.buildedCount = 0;
        m_indexHeader.dataPageCount = m_book.pageCount();
        m_indexInfos.clear();
        for (int i = 0; i < m_indexHeader.dataPageCount; ++i) {
            m_indexInfos.put(i, new PageIndex(i));
        }
    }

    /**
     * Gives each catalog item a book-wide page index: the first page of its data page plus, for an
     * anchored item, the sub-page stored for that anchor; items pointing outside the index get -1.
     * E.g. a data page starting at page 40 with the anchor on its sub-page 3 gives 43.
     */
    private void updateCatalogPageIndex() {
        if (m_book == null || m_book.catalog() == null || m_indexInfos.size() <= 0) return;

        Collection<CatalogItem> catalogItems = m_book.catalog().traverse();
        Iterator<CatalogItem> ite = catalogItems.iterator();
        while (ite.hasNext()) {
            CatalogItem catalogItem = ite.next();
            int dataPageIndex = catalogItem.dataPageIndex();
            if (dataPageIndex < 0 || dataPageIndex >= m_indexInfos.size()) {
                catalogItem.setPageIndex(-1);
                continue;
            }
            String anchor = catalogItem.anchor();
            if (anchor.length() == 0) {
                catalogItem.setPageIndex(m_indexInfos.get(dataPageIndex).pageIndex);
                continue;
            }
            PageIndex indexInfo = m_indexInfos.get(dataPageIndex);

            catalogItem.setSubPageIndex(indexInfo.getAnchorSubPageIndex(anchor));
            catalogItem.setPageIndex(m_indexInfos.get(dataPageIndex).pageIndex + catalogItem.subPageIndex());
        }
    }

    private void loadBookMarks() {
        m_bookMarks.clear();

        // This file name has no context id; bookmarks locate text by element id and offset, not by
        // page number.
        String bookMarkFileName = String.format(Locale.getDefault(), "%s/%d.bmk", m_indexPath, Math.abs(
                m_bookPath.hashCode()));
        try {
            ObjectInput in = new ObjectInputStream(
                    new BufferedInputStream(new FileInputStream(bookMarkFileName)));
            // Format is an int count followed by that many BookMark objects; a later mark with the
            // same element id replaces an earlier one.
            int count = in.readInt();
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    BookMark mark = (BookMark) in.readObject();
                    m_bookMarks.put(mark.elementId, mark);
                }
            }
            in.close();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the data page is open, the page is reported at once only if it can be settled now: a
     * negative sub-page needs the split to have ended so the count from the end is known, a
     * non-negative one needs the data page's count to exceed it. Otherwise nothing happens here
     * and onSplitEnded reports the page later.
     */
    private void openCurrentPage() {
        // 如果已经打开，直接赋值
        if (m_pagesForRead.indexOfKey(m_pageMark.dataPageIndex) < 0) {
            openPageForRead(m_pageMark.dataPageIndex);
        } else {
            if (m_pageMark.pageIndexOfDataPage < 0 && dataPageSplitEnd(m_pageMark.dataPageIndex)) {
                onCurrentPageReady();
            } else if (m_pageMark.pageIndexOfDataPage >= 0 && pageCountInCurrentDataPage() > m_pageMark.pageIndexOfDataPage) {
                onCurrentPageReady();
            }
        }
    }

    /**
     * For a data page not yet open there are three outcomes: start a split when the splitter is
     * idle, take over the pages of a running index-build split of the same data page so it
     * continues for reading, or queue the data page until the running split ends.
     */
    private void openPageForRead(int dataPageIndex) {
        // 如果已经打开，不重新打开
        if (m_pagesForRead.indexOfKey(dataPageIndex) < 0) {
            // 如果没有正在分割
            if (!m_isSplitting) {
                m_isSplitEndOfPagesForRead.put(dataPageIndex, false);
                if (splitDataPage(dataPageIndex)) {
                    // Stored right after the split starts; later callbacks read this data page's
                    // pages through this entry.
                    List<Page> pages = m_spliter.getPages();
                    m_pagesForRead.put(dataPageIndex, pages);
                }
            } else {
                // 如果正在为建索引而分割
                if (m_dataPageIndexForBuildIndex == dataPageIndex) {
                    m_isSplitEndOfPagesForRead.put(dataPageIndex, false); // 尚未分割结束
                    List<Page> pages = m_spliter.getPages();
                    m_pagesForRead.put(dataPageIndex, pages);
                    // The build split may already have produced the marked page, so it is reported
                    // now; onSplitEnded skips per-page reports while a build split runs.
                    if (m_pageMark.dataPageIndex == dataPageIndex
                            && m_pageMark.pageIndexOfDataPage >= 0
                            && m_pageMark.pageIndexOfDataPage < pages.size())
                        onCurrentPageReady();
                } else {
                    // 如果不为建索引而分割，加入等待队列
                    if (!m_waitOpenList.contains(dataPageIndex))
                        m_waitOpenList.add(dataPageIndex);
                }
            }
        }
    }

    /**
     * Returns false without opening anything when a split is already running or the book has no
     * such data page; otherwise the data page is opened and handed to the splitter with this
     * object as listener.
     */
    private boolean splitDataPage(int dataPageIndex) {
        boolean split = false;
        if (!m_isSplitting) {
            DataPage dataPage = openDataPage(dataPageIndex);
            if (dataPage != null) {
                m_isSplitting = true;
                m_spliter.split(dataPage, this);
                split = true;
            }
        }
        return split;
    }

    /**
     * Opens the data page between the two listener notifications; when the book has no page at
     * that index it returns null without notifying.
     */
    private DataPage openDataPage(int dataPageIndex) {
        DataPage dataPage = m_book.page(dataPageIndex);
        if (dataPage != null) {
            if (m_dataPageListener != null)
                m_dataPageListener.willOpenDataPage(dataPageIndex);
            Log.v("test", "open data page begin:" + dataPageIndex);
            dataPage.open();
            Log.v("test", "open data page end:" + dataPageIndex);
            if (m_dataPageListener != null)
                m_dataPageListener.dataPageOpend(dataPageIndex);
        }
        return dataPage;
    }

    /**
     * False for a data page never opened for reading or whose split is still running.
     */
    private boolean dataPageSplitEnd(int dataPageIndex) {
        // 只有以前打开过的dataPage才可以查询到是否已经分页完毕
        // 暂时没有出现出现未打开状态的查询
        Boolean isSplitEnd = m_isSplitEndOfPagesForRead.get(dataPageIndex);
        return isSplitEnd == null ? false : isSplitEnd;
    }

    private int pageCountInCurrentDataPage() {
        return pageCountInDataPage(m_pageMark.dataPageIndex);
    }

    /**
     * While the split runs the count is one more than the pages produced so far, treating a
     * further page as pending; a data page not open for reading counts 0. E.g. 4 pages so far give
     * 5 until the split ends, then 4.
     */
    private int pageCountInDataPage(int dataPageIndex) {
        int count = 0;
        // 只有以前打开过的dataPage才可以查询到dataPage中页的数量
        List<Page> pages = m_pagesForRead.get(dataPageIndex);
        if (pages != null) {
            count = dataPageSplitEnd(dataPageIndex) ? pages.size() : pages.size() + 1;
        }
        return count;
    }

    /**
     * Settles the marked sub-page, records the first text paragraph's element id and start offset
     * so the position can be found again after re-splitting, marks the page ready, recomputes the
     * book-wide index, saves the mark and then prepares the neighbouring data pages.
     */
    private void onCurrentPageReady() {
        if (m_pageMark.pageIndexOfDataPage == -99999999) {
            seekToPageByElementInfo();
        } else {
            if (m_pageMark.pageIndexOfDataPage < 0) {
                // A negative sub-page counts from the end: with 5 pages, -1 becomes 4 and -2
                // becomes 3.
                m_pageMark.pageIndexOfDataPage = pageCountInCurrentDataPage() + m_pageMark.pageIndexOfDataPage;
            }

            // An offset reaching back past the first page falls back to the first page.
            if (m_pageMark.pageIndexOfDataPage < 0) {
                Log.e("test", "error in onCurrentPageReady");
                m_pageMark.pageIndexOfDataPage = 0;
            }

            // recordCurrentPageElementInfo
            Page page = currentPage();
            PageElement pageItem = getFirstTextOrImgItemInPage(page);
            if (pageItem != null) {
                m_pageMark.elementId = pageItem.elementId();
                m_pageMark.elementStartOffset = pageItem.startOffset();
            }
        }
        m_pageMark.pageReady = true;
        countCurrentPageIndex();
        // Saved on each settled page, so the position survives closing the app between page turns.
        savePageMark();

        // 打开前一页和后一页做好准备
        readyCurrentPrevNextPage();
    }

    /**
     * Searches the data page from its first page for the recorded element; when it is not found,
     * the first page is used.
     */
    private void seekToPageByElementInfo() {
        m_pageMark.pageIndexOfDataPage = subPageIndexByElementInfo(0, m_pageMark);
        if (m_pageMark.pageIndexOfDataPage < 0) {
            Log.e("test", "error in seekToPageByElementInfo");
            m_pageMark.pageIndexOfDataPage = 0;
        }
    }

    /**
     * Returns the first page at or after startPageIndex containing the recorded element with text
     * reaching past the recorded start offset, or -1; nothing is searched when elementId is not
     * positive or the offset is negative.
     */
    private int subPageIndexByElementInfo(int startPageIndex, PageMark pageMark) {
        int pageIndex = -1;

        List<Page> pages = m_pagesForRead.get(pageMark.dataPageIndex);
        if (pages != null && pageMark.elementId > 0 && pageMark.elementStartOffset >= 0) {
            for (int i = startPageIndex; i < pages.size() && pageIndex == -1; ++i) {
                Page page = pages.get(i);
                int itemCount = page.itemCount();
                for (int j = 0; j < itemCount; ++j) {
                    PageElement pageItem = getTextOrImgItemByElementId(page.item(j),
                            pageMark.elementId, pageMark.elementStartOffset);
                    if (pageItem != null) {
                        pageIndex = i;
                        break;
                    }
                }
            }
        }
        return pageIndex;
    }

    /**
     * Depth-first; an item matches when its element id equals the given one and it ends after
     * begOffset or has a negative end offset, so a paragraph split over pages matches the page
     * holding the offset. E.g. a paragraph broken at offset 120: with begOffset 130 the part
     * ending at 120 fails and the next part matches.
     */
    private PageElement getTextOrImgItemByElementId(PageElement pageItem, long elementId,
                                                    int begOffset) {
        PageElement item = null;

        if (pageItem.elementId() == elementId
                && (pageItem.endOffset() < 0 || pageItem.endOffset() > begOffset)) {
            return pageItem;
        }

        int childCount = pageItem.childCount();
        for (int i = 0; i < childCount; ++i) {
            PageElement child = pageItem.child(i);
            item = getTextOrImgItemByElementId(child, elementId, begOffset);
            if (item != null) {
                break;
            }
        }
        return item;
    }

    /**
     * Returns the first text paragraph with a non-zero element id found depth-first over the
     * page's items, or null for a null or empty page.
     */
    private PageElement getFirstTextOrImgItemInPage(Page page) {
        if (page != null && page.itemCount() > 0) {
            int itemCount = page.itemCount();
            for (int i = 0; i < itemCount; ++i) {
                PageElement pageItem = getFirstTextOrImgItem(page.item(i));
                if (pageItem != null) {
                    return pageItem;
                }
            }
        }
        return null;
    }

    /**
     * Only text paragraphs with a non-zero element id are accepted; any other item is searched
     * through its children.
     */
    private PageElement getFirstTextOrImgItem(PageElement pageItem) {
        PageElement item = null;

        if (pageItem.type() == DataPageElement.PageElementType.PageElement_TextParagraph && pageItem.elementId() != 0) {
            return pageItem;
        }

        int childCount = pageItem.childCount();
        for (int i = 0; i < childCount; ++i) {
            PageElement child = pageItem.child(i);
            item = getFirstTextOrImgItem(child);
            if (item != null) {
                break;
            }
        }
        return item;
    }

    /**
     * Adds the page counts of the data pages before the current one and the current sub-page; e.g.
     * counts 3, 5, 2 and data page 2, sub-page 1 give 3 + 5 + 1 = 9. Without a built index or with
     * a negative sub-page the result is -1.
     */
    private void countCurrentPageIndex() {
        m_pageIndex = -1;
        if (m_pageMark.pageIndexOfDataPage >= 0 && m_indexHeader.indexBuilded) {
            m_pageIndex = 0;
            for (int i = 0; i < m_indexInfos.size(); ++i) {
                PageIndex info = m_indexInfos.get(i);
                // Index entries are in data page order, so the loop stops at the current data
                // page.
                if (m_pageMark.dataPageIndex <= info.dataPageIndex)
                    break;
                m_pageIndex += info.pageCount;
            }
            m_pageIndex += m_pageMark.pageIndexOfDataPage;
        }
    }

    /**
     * Writes the mark then the statistics, the order loadPageMark reads them; returns false
     * without writing when no index directory is set.
     */
    private boolean savePageMark() {
        boolean result = false;

        if (m_indexPath.length() == 0) {
            return result;
        }

        String indexFileName = String.format(Locale.getDefault(), "%s/%d-%d.pmk", m_indexPath, Math.abs(
                m_bookPath.hashCode()), m_pageMark.contextId);
        try {
            ObjectOutput out = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(indexFileName)));
            out.writeObject(m_pageMark);
            out.writeObject(m_stat);
            out.flush();
            out.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    // 分页结束，保证后一页已经做好准备
    private void readyCurrentPrevNextPage() {
        // 需要打开的页面
        List<Integer> needOpenDataPageIndexes = new ArrayList<>();

        // Collects the data pages holding the next page, or the next three pages in double-page
        // mode; a negative result (unknown or past the end) stops the scan, since further pages
        // cannot be located either.
        for (int pageOffset = 1; pageOffset <= (m_doublePage ? 3 : 1); ++pageOffset) {
            int nextDataPageIndex = dataPageIndexOfNextPage(pageOffset, m_pageMark.dataPageIndex,
                    m_pageMark.pageIndexOfDataPage);
            if (nextDataPageIndex < 0)
                break;

            if (nextDataPageIndex != m_pageMark.dataPageIndex
                    && !needOpenDataPageIndexes.contains(nextDataPageIndex)) {
                needOpenDataPageIndexes.add(nextDataPageIndex);
            }
        }

        // Same for the previous page, or the previous two in double-page mode.
        for (int pageOffset = -1; pageOffset >= (m_doublePage ? -2 : -1); --pageOffset) {
            int prevDataPageIndex = dataPageIndexOfPrevPage(pageOffset, m_pageMark.dataPageIndex,
                    m_pageMark.pageIndexOfDataPage);
            if (prevDataPageIndex < 0)
                break;

            if (prevDataPageIndex != m_pageMark.dataPageIndex
                    && !needOpenDataPageIndexes.contains(prevDataPageIndex)) {
                needOpenDataPageIndexes.add(prevDataPageIndex);
            }
        }

        // Any open data page that is not current, not a needed neighbour and not being split for
        // the index is closed. Closing runs before opening: closing a data page whose split is
        // still running cancels that split and frees the splitter, so a needed page can start
        // splitting instead of being queued.
        List<Integer> needCloseDataPageIndexes = new ArrayList<>();
        for (int i = 0; i < m_pagesForRead.size(); ++i) {
            int dataPageIndex = m_pagesForRead.keyAt(i);
            if (m_dataPageIndexForBuildIndex != dataPageIndex
                    && dataPageIndex != m_pageMark.dataPageIndex
                    && !needOpenDataPageIndexes.contains(dataPageIndex)) {
                needCloseDataPageIndexes.add(dataPageIndex);
            }
        }

        // 关闭不需要的页面
        for (int i = 0; i < needCloseDataPageIndexes.size(); ++i)
            closeDataPageRead(needCloseDataPageIndexes.get(i));

        // 打开新页面
        for (int i = 0; i < needOpenDataPageIndexes.size(); ++i)
            openPageForRead(needOpenDataPageIndexes.get(i));
    }

    /**
     * Uses the current mark as the starting position.
     */
    private int dataPageIndexOfNextPage(int index) {
        return dataPageIndexOfNextPage(index, m_pageMark.dataPageIndex,
                m_pageMark.pageIndexOfDataPage);
    }

    /**
     * Returns the data page holding the page index pages ahead of the given position: -1 when
     * there is no next page or it cannot be located yet, and -2, only for index 2 or 3, when it
     * lies past the last data page. Any other index gives -1.
     */
    private int dataPageIndexOfNextPage(int index, int curDataPageIndex,
                                        int curPageIndexOfDataPage) {
        int dataPageIndex = -1;
        int pageCountInCurrentDataPage = pageCountInDataPage(curDataPageIndex);
        switch (index) {
            case 1:
                if (curPageIndexOfDataPage < pageCountInCurrentDataPage - 1) {
                    dataPageIndex = curDataPageIndex;
                } else if (curDataPageIndex < m_book.pageCount() - 1) {
                    dataPageIndex = curDataPageIndex + 1;
                }
                break;
            case 2:
            case 3:
                int diff = index == 2 ? 2 : 3;
                // Subtracts the pages left after the current one; e.g. 4 pages, at sub-page 2,
                // looking 3 ahead: diff = 3 - 1 = 2 pages still to find in later data pages.
                diff -= pageCountInCurrentDataPage - (curPageIndexOfDataPage + 1);
                if (diff <= 0) {
                    dataPageIndex = curDataPageIndex;
                } else if (dataPageSplitEnd(curDataPageIndex)) {
                    if (curDataPageIndex + 1 == m_book.pageCount()) {
                        dataPageIndex = -2;
                    } else {
                        for (int i = curDataPageIndex + 1; i < m_book.pageCount(); ++i) {
                            int pageCount = pageCountInDataPage(i);
                            // A data page not open for reading counts as one page, so the walk can
                            // still name it as the data page to open.
                            if (pageCount == 0)
                                pageCount = 1;
                            diff -= pageCount;
                            if (diff <= 0) {
                                dataPageIndex = i;
                                break;
                            } else {
                                // A data page still splitting has no final count, so nothing
                                // beyond it can be located and the result stays -1.
                                if (!dataPageSplitEnd(i))
                                    break;
                                if (i + 1 == m_book.pageCount()) {
                                    dataPageIndex = -2;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
        }
        return dataPageIndex;
    }

    private int dataPageIndexOfPrevPage(int index) {
        return dataPageIndexOfPrevPage(index, m_pageMark.dataPageIndex, m_pageMark.pageIndexOfDataPage);
    }

    /**
     * Returns the data page holding the page one (index -1) or two (index -2) pages back from the
     * given position, or -1 when there is none or it cannot be located; any other index gives -1.
     */
    private int dataPageIndexOfPrevPage(int index, int curDataPageIndex, int curPageIndexOfDataPage) {
        int dataPageIndex = -1;
        switch (index) {
            case -1:
                if (curPageIndexOfDataPage > 0) {
                    dataPageIndex = curDataPageIndex;
                } else if (curDataPageIndex > 0) {
                    dataPageIndex = curDataPageIndex - 1;
                }
                break;
            case -2:
                int diff = 2;
                // From sub-page 2 on, two back stays in this data page; otherwise earlier data
                // pages are walked, unopened ones counting as one page. E.g. at sub-page 0 with a
                // previous data page of 3 pages: diff 2 - 0 = 2, then 2 - 3 = -1, so that data
                // page is returned.
                diff -= curPageIndexOfDataPage;
                if (diff <= 0) {
                    dataPageIndex = curDataPageIndex;
                } else {
                    if (curDataPageIndex > 0) {
                        for (int i = curDataPageIndex - 1; i >= 0; --i) {
                            int pageCount = pageCountInDataPage(i);
                            if (pageCount == 0)
                                pageCount = 1;
                            diff -= pageCount;
                            if (diff <= 1) {
                                dataPageIndex = i;
                                break;
                            }
                            // The walk stops at a data page whose split has not ended.
                            if (!dataPageSplitEnd(i))
                                break;
                        }
                    }
                }
                break;
        }
        return dataPageIndex;
    }

    /**
     * A queued data page is only dropped from the queue. An open one is closed, and if its split
     * has not ended it is the running split, so that split is cancelled and the splitter marked
     * idle.
     */
    private void closeDataPageRead(int dataPageIndex) {
        if (m_waitOpenList.contains(dataPageIndex)) {
            // Removes by value; remove(int) would remove by position.
            m_waitOpenList.remove(Integer.valueOf(dataPageIndex));
            m_isSplitEndOfPagesForRead.delete(dataPageIndex);
        } else {
            List<Page> pages = m_pagesForRead.get(dataPageIndex);
            if (pages != null) {
                if (!dataPageSplitEnd(dataPageIndex)) {
                    m_spliter.cancelSplit();
                    m_isSplitting = false;
                }
                m_isSplitEndOfPagesForRead.delete(dataPageIndex);
                closeDataPage(dataPageIndex);
                m_pagesForRead.remove(dataPageIndex);
            }
        }
    }

    /**
     * Notifies the listener around closing the book's data page; the reading maps are left to the
     * callers.
     */
    private void closeDataPage(int dataPageIndex) {
        if (m_book != null) {
            DataPage dataPage = m_book.page(dataPageIndex);
            if (m_dataPageListener != null)
                m_dataPageListener.willCloseDataPage(dataPageIndex);
            dataPage.close();
            if (m_dataPageListener != null)
                m_dataPageListener.dataPageClosed(dataPageIndex);
        }
    }

    /**
     * Does nothing without an open book. Otherwise it cancels the build flag, closes every open
     * data page, saves bookmarks and clears the index and build marker so a later open starts
     * fresh.
     */
    @Override
    public void close() {
        if (m_book != null) {
            cancelBuildPageIndexes();

            closeAllDataPageForRead();
            saveBookMarks();

            m_indexInfos.clear();
            m_book = null;
            m_dataPageIndexForBuildIndex = -1;
        }
    }

    /**
     * Takes the key at position 0 on each pass and relies on closeDataPageRead to remove that
     * entry from the map.
     */
    private void closeAllDataPageForRead() {
        while (m_pagesForRead.size() > 0) {
            int dataPageIndex = m_pagesForRead.keyAt(0);
            closeDataPageRead(dataPageIndex);
        }
    }

    /**
     * Writes the count and then the bookmarks sorted by element id, the format loadBookMarks
     * reads.
     */
    private void saveBookMarks() {
        String bookMarkFileName = String.format(Locale.getDefault(), "%s/%d.bmk", m_indexPath, Math.abs(
                m_bookPath.hashCode()));
        try {
            ObjectOutput out = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(bookMarkFileName)));
            out.writeInt(m_bookMarks.size());
            if (m_bookMarks.size() > 0) {
                List<BookMark> bookMarks = bookMarks();
                for (int i = 0; i < bookMarks.size(); ++i) {
                    out.writeObject(bookMarks.get(i));
                }
            }
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelBuildPageIndexes() {
        if (m_isBuildIndexing) {
            m_isBuildIndexing = false;
            if (m_buildListener != null)
                m_buildListener.onBuildCanceled();
        }
    }

    @Override
    public void clearPageIndexes() {
        cancelBuildPageIndexes();
        String indexPath = m_indexPath;
        String extention = "inx";
        FileUtil.delFile(indexPath, extention);
    }

    @Override
    public void reOpenPage() {
        closeAllDataPageForRead();
        if (m_isSplitting) {
            m_spliter.cancelSplit();
            m_isSplitting = false;
        }

        m_pageMark.contextId = m_spliter.contextId();
        m_pageMark.pageIndexOfDataPage = -99999999;
        m_pageMark.pageReady = false;
        m_dataPageIndexForBuildIndex = -1;
        // Saving before loading means loadPageMark reads back this mark under the new context's
        // file name instead of an older mark stored for that context; loadPageIndexInfo then loads
        // that context's own index.
        savePageMark();

        loadPageMark();
        loadPageIndexInfo();
        openCurrentPage();
    }

    @Override
    public int dataPageCount() {
        return m_book != null ? m_book.pageCount() : 0;
    }

    @Override
    public int dataPageIndex() {
        return m_pageMark.dataPageIndex;
    }

    @Override
    public int pageIndexOfDataPage() {
        return m_pageMark.pageIndexOfDataPage;
    }

    @Override
    public Catalog catalog() {
        return m_book != null ? m_book.catalog() : null;
    }

    @Override
    public int pageCount() {
        // 0 until the index is built; the navigation checks use this to choose between book-wide
        // and per-data-page logic.
        return m_indexHeader.totalPageCount;
    }

    @Override
    public int pageIndex() {
        // Computed on demand when unknown; stays -1 without a built index.
        if (m_pageIndex < 0) {
            countCurrentPageIndex();
        }
        return m_pageIndex;
    }

    @Override
    public boolean pageReading() {
        // True while the current page has not been settled by onCurrentPageReady.
        return !m_pageMark.pageReady;
    }

    /**
     * A negative sub-page counts from the end, but only once the data page's split has ended; e.g.
     * with 6 pages, -1 gives 5 and -2 gives 4. Returns null when the data page is not open or the
     * page does not exist yet; a returned page gets its catalog title.
     */
    @Override
    public Page getPage(int dataPageIndex, int pageIndexOfDataPage) {
        Page page = null;
        List<Page> pages = m_pagesForRead.get(dataPageIndex);
        if (pages != null) {
            int subPageIndex = -1;
            if (pageIndexOfDataPage >= 0 && pageIndexOfDataPage < pages.size()) {
                subPageIndex = pageIndexOfDataPage;
            } else if (pageIndexOfDataPage < 0 && dataPageSplitEnd(dataPageIndex)
                    && pages.size() + pageIndexOfDataPage >= 0) {
                subPageIndex = pages.size() + pageIndexOfDataPage;
            }

            if (subPageIndex >= 0) {
                page = pages.get(subPageIndex);
                page.setTitle(getPageTitle(dataPageIndex, subPageIndex));
            }
        }
        return page;
    }

    /**
     * Walks the catalog in traversal order and, among items of this data page, keeps the title of
     * the last one starting at or before the sub-page; of several items on one sub-page the first
     * wins, and the walk stops at a later item or one with a negative sub-page. E.g. items at 0
     * "A", 2 "B", 2 "C", 5 "D" and sub-page 3 give "B".
     */
    private String getPageTitle(int dataPageIndex, int subPageIndex) {
        if (m_book.catalog() != null) {
            String s = null;
            int prevIndex = -1;
            Collection<CatalogItem> catalogItems = m_book.catalog().traverse();
            Iterator<CatalogItem> ite = catalogItems.iterator();
            while (ite.hasNext()) {
                CatalogItem catalogItem = ite.next();
                if (catalogItem.dataPageIndex() == dataPageIndex) {
                    if (catalogItem.subPageIndex() >= 0) {
                        int curIndex = catalogItem.subPageIndex();
                        if (subPageIndex >= curIndex) {
                            if (prevIndex < curIndex) {
                                s = catalogItem.title();
                            }
                            prevIndex = curIndex;
                        } else
                            break;
                    } else
                        break;
                }
            }
            return s;
        }
        return null;
    }

    /**
     * Null while the mark is negative or the page has not been produced yet.
     */
    @Override
    public Page currentPage() {
        Page page = null;
        List<Page> pages = m_pagesForRead.get(m_pageMark.dataPageIndex);
        if (pages != null && m_pageMark.pageIndexOfDataPage >= 0
                && m_pageMark.pageIndexOfDataPage < pages.size()) {
            page = pages.get(m_pageMark.pageIndexOfDataPage);
            page.setTitle(getPageTitle(m_pageMark.dataPageIndex, m_pageMark.pageIndexOfDataPage));
        }
        return page;
    }

    /**
     * With a built index the answer is m_pageIndex + pageOffset < total; e.g. 100 pages at index
     * 98: offset 1 yes, 2 no. Without one it asks whether the data page of that page is known,
     * which is false both past the end (-2) and when it cannot be located yet (-1). With the
     * -99999999 mark the answer is false.
     */
    @Override
    public boolean hasNextPage(int pageOffset) {
        boolean result = false;
        if (m_pageMark.pageIndexOfDataPage != -99999999) {
            int total = pageCount();
            if (total > 0) {
                result = m_pageIndex + pageOffset >= total ? false : true;
            } else {
                if (m_pageMark.pageReady == true) {
                    if (dataPageIndexOfNextPage(pageOffset) >= 0)
                        result = true;
                } else {
                    // Before the page is settled, only a mark counting from the end may look
                    // ahead.
                    if (m_pageMark.pageIndexOfDataPage < 0) {
                        if (dataPageIndexOfNextPage(pageOffset) >= 0)
                            result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * An unknown position is not treated as the end: without an index only the -2 result, past the
     * last data page, counts as the end, and the -99999999 mark never does.
     */
    @Override
    public boolean isEndOfBook(int pageOffset) {
        boolean isEnd = true;
        if (m_pageMark.pageIndexOfDataPage == -99999999) {
            isEnd = false;
        } else {
            int total = pageCount();
            if (total > 0) {
                if (m_pageIndex + pageOffset < total)
                    isEnd = false;
            } else {
                if (dataPageIndexOfNextPage(pageOffset) != -2)
                    isEnd = false;
            }
        }
        return isEnd;
    }

    /**
     * Finds the page 1, 2 or 3 ahead, crossing into following data pages case by case; when a data
     * page turns out to hold fewer pages than needed, the first page of the one after it is tried.
     * Any other offset returns null.
     */
    @Override
    public Page nextPage(int pageOffset) {
        Page page = null;
        if (pageOffset == 1) {
            if (m_pageMark.pageIndexOfDataPage < pageCountInCurrentDataPage() - 1) {
                page = getPage(m_pageMark.dataPageIndex, m_pageMark.pageIndexOfDataPage + 1);
            } else if (m_pageMark.dataPageIndex < m_book.pageCount() - 1) {
                page = getPage(m_pageMark.dataPageIndex + 1, 0);
            }
        } else if (pageOffset == 2) {
            int curPageCount = pageCountInCurrentDataPage();
            if (m_pageMark.pageIndexOfDataPage < curPageCount - 2) {
                page = getPage(m_pageMark.dataPageIndex, m_pageMark.pageIndexOfDataPage + 2);
            } else if (m_pageMark.dataPageIndex < m_book.pageCount() - 1) {
                // Counts include a pending page while splitting; here the current page is
                // second-to-last, so two ahead is the next data page's first page.
                if (m_pageMark.pageIndexOfDataPage == curPageCount - 2) { // 最后一页
                    page = getPage(m_pageMark.dataPageIndex + 1, 0);
                } else {
                    // From the last page, two ahead is the next data page's second page, or the
                    // first page of the data page after it when that second page is not available.
                    page = getPage(m_pageMark.dataPageIndex + 1, 1);
                    if (page == null && m_pageMark.dataPageIndex < m_book.pageCount() - 2) {
                        page = getPage(m_pageMark.dataPageIndex + 2, 0);
                    }
                }
            }
        } else if (pageOffset == 3) {
            int curPageCount = pageCountInCurrentDataPage();
            if (m_pageMark.pageIndexOfDataPage < curPageCount - 3) {
                page = getPage(m_pageMark.dataPageIndex, m_pageMark.pageIndexOfDataPage + 3);
            } else if (m_pageMark.dataPageIndex < m_book.pageCount() - 1) {
                if (m_pageMark.pageIndexOfDataPage == curPageCount - 3) { // 最后一页
                    page = getPage(m_pageMark.dataPageIndex + 1, 0);
                } else if (m_pageMark.pageIndexOfDataPage == curPageCount - 2) {
                    page = getPage(m_pageMark.dataPageIndex + 1, 1);
                    if (page == null && dataPageSplitEnd(m_pageMark.dataPageIndex + 1)
                            && m_pageMark.dataPageIndex < m_book.pageCount() - 2) {
                        page = getPage(m_pageMark.dataPageIndex + 2, 0);
                    }
                } else if (m_pageMark.pageIndexOfDataPage == curPageCount - 1) {
                    page = getPage(m_pageMark.dataPageIndex + 1, 2);
                    if (page == null && dataPageSplitEnd(m_pageMark.dataPageIndex + 1)
                            && m_pageMark.dataPageIndex < m_book.pageCount() - 2) {
                        int pageCount = pageCountInDataPage(m_pageMark.dataPageIndex + 1);
                        if (pageCount == 1) {
                            page = getPage(m_pageMark.dataPageIndex + 2, 1);
                            if (page == null && dataPageSplitEnd(m_pageMark.dataPageIndex + 2)
                                    && m_pageMark.dataPageIndex < m_book.pageCount() - 3) {
                                page = getPage(m_pageMark.dataPageIndex + 3, 0);
                            }
                        } else {
                            page = getPage(m_pageMark.dataPageIndex + 2, 0);
                        }
                    }
                }
            }
        }
        return page;
    }

    @Override
    public boolean hasPrevPage(int pageOffset) {
        boolean result = false;
        if (m_pageMark.pageIndexOfDataPage != -99999999) {
            int total = pageCount();
            if (total > 0) {
                result = m_pageIndex + pageOffset < 0 ? false : true;
            } else {
                if (m_pageMark.pageReady == true) {
                    if (dataPageIndexOfPrevPage(pageOffset) >= 0)
                        result = true;
                } else {
                    if (m_pageMark.pageIndexOfDataPage == 0) {
                        if (dataPageIndexOfPrevPage(pageOffset) >= 0)
                            result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds the page one or two back; -1 and -2 passed to getPage for a previous data page only
     * resolve once its split has ended. Any other offset returns null.
     */
    @Override
    public Page prevPage(int pageOffset) {
        Page page = null;
        if (pageOffset == -1) {
            if (m_pageMark.pageIndexOfDataPage > 0) {
                page = getPage(m_pageMark.dataPageIndex, m_pageMark.pageIndexOfDataPage - 1);
            } else if (m_pageMark.dataPageIndex > 0) {
                page = getPage(m_pageMark.dataPageIndex - 1, -1);
            }
        } else if (pageOffset == -2) {
            if (m_pageMark.pageIndexOfDataPage > 1) {
                page = getPage(m_pageMark.dataPageIndex, m_pageMark.pageIndexOfDataPage - 2);
            } else if (m_pageMark.dataPageIndex > 0) {
                if (m_pageMark.pageIndexOfDataPage == 1) {
                    page = getPage(m_pageMark.dataPageIndex - 1, -1);
                } else { // 0
                    // From sub-page 0, two back is the second-to-last page of the previous data
                    // page, or the last page of the one before it when that page is not available.
                    page = getPage(m_pageMark.dataPageIndex - 1, -2);
                    if (page == null && m_pageMark.dataPageIndex > 1) {
                        page = getPage(m_pageMark.dataPageIndex - 2, -1);
                    }
                }
            }
        }
        return page;
    }

    /**
     * Moves forward one page per step, and the book-wide index follows only when known. If no step
     * could be taken the mark saved before the loop is restored; otherwise openCurrentPage settles
     * the new page. A partial move still returns true.
     */
    @Override
    public boolean toNextPage(int pageOffset) {
        boolean result = false;
        if (m_pageMark.pageIndexOfDataPage != -99999999) {
            PageMark oldMark = new PageMark(m_pageMark);

            for (int i = 0; i < pageOffset; ++i) {
                // A negative mark counts from the end of a data page not fully split: stepping
                // forward raises it, and going from -1 to 0 moves to the first page of the next
                // data page.
                if (m_pageMark.pageIndexOfDataPage < 0) {
                    ++m_pageMark.pageIndexOfDataPage;
                    if (m_pageMark.pageIndexOfDataPage == 0)
                        ++m_pageMark.dataPageIndex;
                    result = true;
                } else if (m_pageMark.pageIndexOfDataPage < 0) {
                    break;
                } else if (m_pageMark.pageIndexOfDataPage < pageCountInCurrentDataPage() - 1) {
                    if (m_pageIndex >= 0)
                        ++m_pageIndex;
                    ++m_pageMark.pageIndexOfDataPage;
                    result = true;
                } else if (m_pageMark.dataPageIndex < m_book.pageCount() - 1) {
                    if (m_pageIndex >= 0)
                        ++m_pageIndex;
                    ++m_pageMark.dataPageIndex;
                    m_pageMark.pageIndexOfDataPage = 0;
                    result = true;
                }
            }

            if (result) {
                openCurrentPage();
            } else {
                m_pageMark = oldMark;
            }
            getReadTime();
        }
        return result;
    }

    /**
     * Moves back |pageOffset| pages; when any step is impossible, at the first page of the book,
     * the whole move is undone and false returned.
     */
    @Override
    public boolean toPrevPage(int pageOffset) {
        if (m_pageMark.pageIndexOfDataPage != -99999999) {
            PageMark oldMark = new PageMark(m_pageMark);

            boolean result = true;
            for (int i = 0; i < Math.abs(pageOffset); ++i) {
                if (m_pageMark.pageIndexOfDataPage > 0) {
                    if (m_pageIndex > 0)
                        --m_pageIndex;
                    --m_pageMark.pageIndexOfDataPage;
                } else if (m_pageMark.dataPageIndex > 0 && m_pageMark.pageIndexOfDataPage == 0) {
                    if (m_pageIndex > 0)
                        --m_pageIndex;
                    --m_pageMark.dataPageIndex;
                    // Entering the previous data page lands on its last page, or on -1 when its
                    // count is not final yet.
                    if (dataPageSplitEnd(m_pageMark.dataPageIndex)) {
                        m_pageMark.pageIndexOfDataPage = (pageCountInCurrentDataPage() - 1);
                    } else {
                        m_pageMark.pageIndexOfDataPage = -1;
                    }
                } else if (m_pageMark.pageIndexOfDataPage < 0) {
                    // Already counting from the end, so one more page back: -1 becomes -2.
                    --m_pageMark.pageIndexOfDataPage;
                } else {
                    result = false;
                    break;
                }
            }

            if (result) {
                openCurrentPage();
            } else {
                m_pageMark = oldMark;
            }

            getReadTime();
            return result;
        }
        return false;
    }

    /**
     * Needs a built index, since pageCount is 0 otherwise. In double-page mode an odd page is
     * rounded down to the even page of its spread, e.g. 7 becomes 6.
     */
    @Override
    public boolean toPage(int pageIndex) {
        boolean result = false;
        if (m_doublePage) {
            if ((pageIndex + 1) % 2 == 0)
                pageIndex -= 1;
        }
        if (pageIndex >= 0 && pageIndex < pageCount()) {
            m_pageIndex = pageIndex;
            // Takes the first data page whose range reaches past the target: with starts 0 and 3
            // and counts 3 and 5, page 6 is sub-page 3 of data page 1.
            for (int i = 0; i < m_indexInfos.size(); ++i) {
                PageIndex info = m_indexInfos.get(i);
                if (info.pageIndex + info.pageCount > pageIndex) {
                    m_pageMark.pageIndexOfDataPage = pageIndex - info.pageIndex;
                    m_pageMark.dataPageIndex = info.dataPageIndex;
                    openCurrentPage();
                    result = true;
                    break;
                }
            }
        }

        getReadTime();
        return result;
    }

    @Override
    public boolean toPageByLink(String link) {
        // Resolves the link to a data page through the book and goes to that data page's first
        // page; false when the book returns a negative index.
        boolean result = false;
        if (m_book != null) {
            int dataPageIndex = m_book.pageIndex(link);
            if (dataPageIndex >= 0) {
                result = toDataPage(dataPageIndex, 0 /*pageIndexOfDataPage*/);
            }
        }
        return result;
    }

    @Override
    public boolean toPageByBookMark(long bookMarkId) {
        // Uses the -99999999 sub-page so the page is found from the bookmark's element id and
        // start offset once the data page has been split.
        boolean result = false;
        if (m_book != null) {
            BookMark bookMark = m_bookMarks.get(bookMarkId);
            if (bookMark != null) {
                m_pageMark.dataPageIndex = bookMark.dataPageIndex;
                m_pageMark.elementId = bookMark.elementId;
                m_pageMark.pageIndexOfDataPage = -99999999;
                m_pageMark.elementStartOffset = bookMark.elementStartOffset;
                openCurrentPage();
                result = true;
            }
        }
        getReadTime();
        return result;
    }

    @Override
    public boolean toDataPage(int dataPageIndex, int pageIndexOfDataPage) {
        // Returns false only for a negative data page; moving to the position already held does
        // nothing and still returns true. The index is not checked against the book's page count.
        boolean result = true;
        if (dataPageIndex < 0) {
            result = false;
        } else {
            if (m_pageMark.pageIndexOfDataPage != pageIndexOfDataPage
                    || m_pageMark.dataPageIndex != dataPageIndex) {
                m_pageMark.dataPageIndex = dataPageIndex;
                m_pageMark.pageIndexOfDataPage = pageIndexOfDataPage;
                getReadTime();
                openCurrentPage();
            }
        }
        return result;
    }

    @Override
    public boolean needBuildPageIndexes() {
        return !m_indexHeader.indexBuilded;
    }

    @Override
    public boolean isBuildPageIndexes() {
        return m_isBuildIndexing;
    }

    @Override
    public void buildPageIndexes() {
        // Does nothing once the index is built. If a split is running, building starts when it
        // ends, through openNext.
        if (needBuildPageIndexes()) {
            m_isBuildIndexing = true;
            if (m_buildListener != null)
                m_buildListener.onBuildBegin(dataPageCount());
            if (!m_isSplitting) {
                openForBuildIndex();
            }
        }
    }

    /**
     * Splits the next data page still without a page count, searching first after the current data
     * page and then from the start; data pages the book cannot open are skipped. Nothing happens
     * when the build was not requested, was cancelled or is complete.
     */
    private void openForBuildIndex() {
        if (!m_isBuildIndexing || m_indexHeader.indexBuilded)
            return;
        for (int i = m_pageMark.dataPageIndex + 1; i < m_indexHeader.dataPageCount; ++i) {
            PageIndex index = m_indexInfos.get(i);
            if (index.pageCount <= 0) {
                if (splitDataPage(i)) {
                    m_dataPageIndexForBuildIndex = i;
                    return;
                }
            }
        }

        for (int i = 0; i < m_indexHeader.dataPageCount; ++i) {
            PageIndex index = m_indexInfos.get(i);
            if (index.pageCount <= 0) {
                if (splitDataPage(i)) {
                    m_dataPageIndexForBuildIndex = i;
                    return;
                }
            }
        }
    }

    @Override
    public void onSplitEnded(int dataPageIndex, int index) {
        // A negative index ends the split of a data page with abs(index) pages; a non-negative one
        // reports that this page of the data page has been produced.
        if (m_book != null) {
            if (index < 0) {
                // A key in m_isSplitEndOfPagesForRead marks a reading split whose pages stay open;
                // a data page split only for the index is closed once counted.
                boolean isForRead = m_isSplitEndOfPagesForRead.indexOfKey(dataPageIndex) >= 0;
                if (isForRead) {
                    m_isSplitEndOfPagesForRead.put(dataPageIndex, true);
                    onPageReady(dataPageIndex, index);
                    updatePageIndexInfo(dataPageIndex, Math.abs(index));
                } else {
                    updatePageIndexInfo(dataPageIndex, Math.abs(index));
                    closeDataPage(dataPageIndex);
                }
                // The splitter is free again: the oldest queued data page is split next, or else
                // index building goes on.
                m_isSplitting = false;
                openNext();
            } else {
                // Per-page reports are skipped while an index-build split runs, including one
                // taken over for reading.
                if (m_dataPageIndexForBuildIndex < 0)
                    onPageReady(dataPageIndex, index);
            }
        }
    }

    /**
     * Tells the listener which page, relative to the current one, has become available (pageOffet
     * gives -2 to 3) and prepares further neighbours in double-page mode; offset 0 settles the
     * current page. Otherwise, while the page is sought by element in this data page, the new page
     * is checked.
     */
    private void onPageReady(int dataPageIndex, int index) {
        // 异步的时候，需要判断是否需要通知UI显示page
        int realIndex = index >= 0 ? index : Math.abs(index) - 1;
        int pageOffset = pageOffet(dataPageIndex, index, realIndex);
        if (pageOffset == 0) {
            onCurrentPageReady();
            if (m_listener != null)
                m_listener.onPageReady(pageOffset);
        } else if (pageOffset == -1) {
            if (m_pageMark.pageReady) {
                if (m_listener != null) {
                    m_listener.onPageReady(pageOffset);
                    // A finished previous data page with two or more pages also provides the page
                    // two back.
                    if (index < -1)
                        m_listener.onPageReady(-2);
                }
                if (m_doublePage) {
                    readyPrevPage(dataPageIndex, realIndex);
                }
            }
        } else if (pageOffset == -2) {
            if (m_listener != null)
                m_listener.onPageReady(pageOffset);
        } else if (pageOffset == 1) {
            if (m_listener != null)
                m_listener.onPageReady(pageOffset);
            if (m_doublePage) {
                // While the mark still counts from the end, for instance after pageOffet moved it
                // back a data page, the data page before this one is opened too.
                if (m_pageMark.pageIndexOfDataPage < 0)
                    readyPrevPage(dataPageIndex, 0);
                readyNextPage(dataPageIndex, realIndex);
            }
        } else if (pageOffset == 2) {
            if (m_listener != null)
                m_listener.onPageReady(pageOffset);
            readyNextPage(dataPageIndex, realIndex);
        } else if (pageOffset == 3) {
            if (m_listener != null)
                m_listener.onPageReady(pageOffset);
        } else {
            if (m_pageMark.pageIndexOfDataPage == -99999999 && m_pageMark.dataPageIndex == dataPageIndex) {
                // Searching from realIndex on is enough, since earlier pages of this data page
                // were checked as they arrived.
                if (checkLastPageByElementInfo(realIndex)) {
                    onCurrentPageReady();
                    if (m_listener != null)
                        m_listener.onPageReady(0);
                }
            }
        }
    }

    /**
     * Returns the offset of the new page from the current one, or 99999999 outside -2..3. For a
     * later data page it is the pages left in the current one, plus those of data pages in between
     * (stopping once at least 3), plus realIndex + 1; e.g. 4 pages at sub-page 2 and realIndex 0
     * in the next data page give 1 + 1 = 2.
     */
    private int pageOffet(int dataPageIndex, int index, int realIndex) {
        int result = 99999999;
        int diff = 99999999;

        if (dataPageIndex == m_pageMark.dataPageIndex) {
            if (m_pageMark.pageIndexOfDataPage >= 0) {
                diff = realIndex - m_pageMark.pageIndexOfDataPage;
            } else if (index < 0) {
                // The mark counts back further than the finished data page has pages, e.g. -5 with
                // 3 pages: the mark moves to the last page of the previous data page, making this
                // one the next data page, or is clamped to page 0 at the first data page. This
                // changes m_pageMark.
                if (m_pageMark.pageIndexOfDataPage > -99999999 && m_pageMark.pageIndexOfDataPage < index) {
                    diff = 1;
                    if (m_pageMark.dataPageIndex > 0) {
                        --m_pageMark.dataPageIndex;
                        m_pageMark.pageIndexOfDataPage = -1;
                    } else {
                        m_pageMark.pageIndexOfDataPage = 0;
                        diff = 0;
                    }
                } else {
                    // Otherwise, including the -99999999 mark, the split end lets the current page
                    // be settled now.
                    diff = 0;
                }
            }
        } else {
            if (dataPageIndex > m_pageMark.dataPageIndex) {
                diff = pageCountInCurrentDataPage() - (m_pageMark.pageIndexOfDataPage + 1);
                for (int i = m_pageMark.dataPageIndex + 1; i < dataPageIndex; ++i) {
                    diff += pageCountInDataPage(i);
                    if (diff >= 3) {
                        break;
                    }
                }
                diff += realIndex + 1;
            } else if (dataPageIndex < m_pageMark.dataPageIndex && index < 0) {
                diff = 0;
                // An earlier data page is reported at its split end as the offset of its last
                // page; e.g. at sub-page 0 with the finished data page directly before, -1.
                diff -= (m_pageMark.pageIndexOfDataPage + 1);
                for (int i = m_pageMark.dataPageIndex - 1; i > dataPageIndex; --i) {
                    diff -= pageCountInDataPage(i);
                    if (diff < -2)
                        break;
                }
            }
        }
        if (diff >= -2 && diff <= 3)
            result = diff;
        return result;
    }

    /**
     * Opens the data page holding the page before the given position when it is a different data
     * page.
     */
    private void readyPrevPage(int currentDataPageIndex, int pageIndexOfCurrentDataPage) {
        int prevDataPageIndex = dataPageIndexOfPrevPage(-1, currentDataPageIndex,
                pageIndexOfCurrentDataPage);
        if (prevDataPageIndex >= 0 && prevDataPageIndex != currentDataPageIndex) {
            openPageForRead(prevDataPageIndex);
        }
    }

    /**
     * Opens the data page holding the page after the given position when it is a different data
     * page.
     */
    private void readyNextPage(int currentDataPageIndex, int pageIndexOfCurrentDataPage) {
        int nextDataPageIndex = dataPageIndexOfNextPage(1, currentDataPageIndex,
                pageIndexOfCurrentDataPage);
        if (nextDataPageIndex >= 0 && nextDataPageIndex != currentDataPageIndex) {
            openPageForRead(nextDataPageIndex);
        }
    }

    /**
     * Does nothing once the index is built. Records a data page's count the first time it is
     * known, reports progress as a percentage (3 of 12 data pages give 25), stores its anchors'
     * sub-pages and saves the index.
     */
    private void updatePageIndexInfo(int dataPageIndex, int pageCount) {
        if (!m_indexHeader.indexBuilded) {
            // This data page's build split is over, so readyCurrentPrevNextPage no longer keeps it
            // open on that account.
            if (m_dataPageIndexForBuildIndex == dataPageIndex) {
                m_dataPageIndexForBuildIndex = -1;
            }

            PageIndex indexInfo = m_indexInfos.get(dataPageIndex);
            if (indexInfo != null && indexInfo.pageCount <= 0) {
                ++m_indexHeader.buildedCount;
                indexInfo.pageCount = pageCount;

                if (m_buildListener != null)
                    m_buildListener.onBuildProgress((m_indexHeader.buildedCount * 100)
                            / m_indexHeader.dataPageCount);

                saveAnchorCatalogItemPageIndex(dataPageIndex);

                if (m_indexHeader.buildedCount == m_indexHeader.dataPageCount) {
                    // Recounted from scratch so only data pages with a positive count are counted.
                    m_indexHeader.buildedCount = 0;
                    int total = 0;
                    boolean success = true;
                    for (int i = 0; i < m_indexHeader.dataPageCount; ++i) {
                        PageIndex indexInfo1 = m_indexInfos.get(i);
                        // Each start is the sum of the counts before it: counts 3, 5, 2 give
                        // starts 0, 3, 8 and a total of 10.
                        indexInfo1.pageIndex = total;
                        if (indexInfo1.pageCount <= 0) {
                            success = false;
                        } else {
                            total += indexInfo1.pageCount;
                            ++m_indexHeader.buildedCount;
                        }
                    }
                    if (success) {
                        m_indexHeader.indexBuilded = true;
                        m_indexHeader.totalPageCount = total;
                        updateCatalogPageIndex();
                        // The end is reported only when a build was requested; counts gathered
                        // during plain reading can also complete the index.
                        if (m_isBuildIndexing && m_buildListener != null)
                            m_buildListener.onBuildEnd();
                    }
                }
                // Saved after each new count, so a partial index survives a restart.
                savePageIndexInfo();
            }
        }
    }

    /**
     * For each catalog item of this data page that has an anchor, stores the sub-page holding the
     * anchor in the data page's PageIndex, where updateCatalogPageIndex reads it.
     */
    private void saveAnchorCatalogItemPageIndex(int dataPageIndex) {
        if (m_book != null && m_book.catalog() != null) {
            Collection<CatalogItem> catalogItems = m_book.catalog().traverse();
            Iterator<CatalogItem> ite = catalogItems.iterator();
            while (ite.hasNext()) {
                CatalogItem catalogItem = ite.next();
                if (catalogItem.dataPageIndex() == dataPageIndex) {
                    String anchor = catalogItem.anchor();
                    if (anchor.length() > 0) {
                        int subPageIndex = getSubPageIndexWithAnchor(dataPageIndex, anchor);
                        PageIndex indexInfo = m_indexInfos.get(dataPageIndex);
                        indexInfo.setAnchorSubPageIndex(anchor, subPageIndex);
                    }
                }
            }
        }
    }

    /**
     * Uses the pages kept for reading or, for a build-only split, the splitter's pages, since
     * onSplitEnded calls this before closing the data page; returns the first sub-page whose
     * top-level item contains the anchor, or 0 when none does.
     */
    private int getSubPageIndexWithAnchor(int dataPageIndex, String anchor) {
        int result = 0;
        List<Page> pages = m_pagesForRead.get(dataPageIndex);
        if (pages == null)
            pages = m_spliter.getPages();
        if (pages != null) {
            for (int i = 0; i < pages.size(); ++i) {
                Page page = pages.get(i);
                int itemCount = page.itemCount();
                for (int j = 0; j < itemCount; ++j) {
                    PageElement pageItem = page.item(j);
                    DataPageElement dataeElement = pageItem.dataPageElement();
                    if (dataeElement != null) {
                        if (dataeElement.inElement(anchor)) {
                            result = i;
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes the header and then one PageIndex per data page in index order, the layout
     * loadPageIndexInfo reads; skipped when no index directory is set.
     */
    private boolean savePageIndexInfo() {
        boolean result = false;

        if (m_indexPath.length() == 0) {
            return result;
        }

        String indexFileName = String.format(Locale.getDefault(), "%s/%d-%d.inx", m_indexPath, Math.abs(
                m_bookPath.hashCode()), m_pageMark.contextId);
        try {
            ObjectOutput out = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(indexFileName)));
            out.writeObject(m_indexHeader);
            for (int i = 0; i < m_indexHeader.dataPageCount; ++i) {
                out.writeObject(m_indexInfos.get(i));
            }
            out.flush();
            out.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void openNext() {
        // Queued reading requests come before index building, oldest first.
        if (m_waitOpenList.size() == 0) {
            // 继续为建索引而分割
            openForBuildIndex();
        } else {
            int dataPageIndex = m_waitOpenList.remove(0);
            openPageForRead(dataPageIndex);
        }
    }

    /**
     * Updates the mark only when the element is found at or after lastIndex.
     */
    private boolean checkLastPageByElementInfo(int lastIndex) {
        List<Page> pages = m_pagesForRead.get(m_pageMark.dataPageIndex);
        if (pages != null) {
            int pageIndex = subPageIndexByElementInfo(lastIndex, m_pageMark);
            if (pageIndex >= 0) {
                m_pageMark.pageIndexOfDataPage = pageIndex;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean currentPageMarked(int subPageIndex) {
        // Sub-page 0 or less means the current page, anything higher the next page; the page
        // counts as marked when its first text paragraph's element id has a bookmark.
        Page page;
        if (subPageIndex <= 0) {
            page = currentPage();
        } else {
            page = nextPage(1);
        }
        PageElement pageItem = getFirstTextOrImgItemInPage(page);
        return pageItem != null ? m_bookMarks.containsKey(pageItem.elementId()) : false;
    }

    @Override
    public boolean createBookMark(int subPageIndex) {
        // Marks the current or next page by its first text paragraph; false when the page has none
        // or it is already marked. The bookmark stores the current data page index, element id and
        // start offset, and the bookmarks are saved at once.
        boolean result = false;

        Page page;
        if (subPageIndex <= 0) {
            page = currentPage();
        } else {
            page = nextPage(1);
        }
        PageElement pageItem = getFirstTextOrImgItemInPage(page);
        if (pageItem != null && !m_bookMarks.containsKey(pageItem.elementId())) {
            BookMark bookMark = new BookMark();
            bookMark.dataPageIndex = m_pageMark.dataPageIndex;
            bookMark.elementId = pageItem.elementId();
            bookMark.elementStartOffset = pageItem.startOffset();

            // A paragraph with at most one unit of data gives no usable title, so the first text
            // paragraph on the page with an element length above one supplies it; the bookmark
            // keeps the first item's element and offset.
            DataPageTextParagraph paragraph = new DataPageTextParagraph(pageItem.wrapDataPageElement());
            if (paragraph.data().length <= 1) {
                pageItem = getFirstTextItemInPage(page);
                if (pageItem != null) {
                    paragraph = new DataPageTextParagraph(pageItem.wrapDataPageElement());
                }
            }

            // The title takes at most 80 units from the start offset, with "..." added when 80 or
            // more remain; e.g. 200 units at offset 50 give the 80 units from 50 plus "...".
            int len = paragraph.data().length - bookMark.elementStartOffset;
            if (len < 80) {
                bookMark.title = new String(paragraph.data(), bookMark.elementStartOffset, len);
            } else {
                bookMark.title = new String(paragraph.data(), bookMark.elementStartOffset, 80) + "...";
            }

            String sFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat now = new SimpleDateFormat(sFormat, Locale.getDefault());
            bookMark.createTime = now.format(new Date());

            m_bookMarks.put(bookMark.elementId, bookMark);
            result = true;

            saveBookMarks();
        }
        return result;
    }

    private PageElement getFirstTextItemInPage(Page page) {
        if (page != null && page.itemCount() > 0) {
            int itemCount = page.itemCount();
            for (int i = 0; i < itemCount; ++i) {
                PageElement pageItem = getFirstTextItem(page.item(i));
                if (pageItem != null) {
                    return pageItem;
                }
            }
        }
        return null;
    }

    /**
     * Like getFirstTextOrImgItem, but a paragraph is accepted only when its cached cursor exists
     * and has an element length above one.
     */
    private PageElement getFirstTextItem(PageElement pageItem) {
        PageElement item = null;
        if (pageItem.type() == DataPageElement.PageElementType.PageElement_TextParagraph && pageItem.elementId() != 0) {
            TextParagraphCursor paragraph = pageItem.cacheParagraphCursor();
            if (paragraph != null && paragraph.getElementLength() > 1)
                return pageItem;
        }

        int childCount = pageItem.childCount();
        for (int i = 0; i < childCount; ++i) {
            PageElement child = pageItem.child(i);
            item = getFirstTextItem(child);
            if (item != null) {
                break;
            }
        }
        return item;
    }

    @Override
    public void removeCurrentBookMark(int subPageIndex) {
        // Removes the bookmark of the current or next page's first text paragraph; nothing is
        // saved here, so the change is written by close or the next createBookMark.
        Page page;
        if (subPageIndex <= 0) {
            page = currentPage();
        } else {
            page = nextPage(1);
        }
        PageElement pageItem = getFirstTextOrImgItemInPage(page);
        if (pageItem != null) {
            m_bookMarks.remove(pageItem.elementId());
        }
    }

    @Override
    public void removeBookMark(long bookMarkId) {
        // Likewise not saved until close or the next createBookMark.
        m_bookMarks.remove(Long.valueOf(bookMarkId));
    }

    @Override
    public List<BookMark> bookMarks() {
        // A new list in ascending element id order, holding the BookMark objects of the map.
        List<BookMark> result = new ArrayList<>();
        if (m_bookMarks.size() > 0) {
            Set<Long> keys = m_bookMarks.keySet();
            TreeSet<Long> sortKeys = new TreeSet<Long>();
            sortKeys.addAll(keys);
            Iterator<Long> keyIte = sortKeys.iterator();
            while (keyIte.hasNext()) {
                long key = keyIte.next();
                result.add(m_bookMarks.get(key));
            }
        }
        return result;
    }

    @Override
    public ReadStatistics readStatistics() {
        // Returns the statistics object that getReadTime updates.
        return m_stat;
    }

    @Override
    public boolean isLastPageInDataPage() {
        // True when the page after the current one, or after the current spread in double-page
        // mode, falls outside the data page; false while the split has not ended. E.g.
        // double-page, 6 pages, at sub-page 4: 4 + 2 = 6, so true.
        boolean isLast = true;
        if (dataPageSplitEnd(m_pageMark.dataPageIndex)) {
            int pageIndexOfDataPage = m_pageMark.pageIndexOfDataPage;
            pageIndexOfDataPage += (m_doublePage ? 2 : 1);
            if (pageIndexOfDataPage >= pageCountInCurrentDataPage()) {
                isLast = true;
            } else {
                isLast = false;
            }
        } else {
            isLast = false;
        }
        return isLast;
    }
}
