/*
 * Coordinates one open book for a reading view. It opens a cached book file, a downloaded URL or
 * raw HTML through a Reader, and keeps a pool of PageRender objects tagged as previous, current or
 * next pages around the reader's position. Page turns shift those tags and refill only the freed
 * renders, while full reloads re-tag every render. In double-page mode six renders cover two pages
 * per slot; otherwise three cover one each. Reader callbacks, such as page-ready and index-build
 * events, and downloader notifications come back through the listener and Observer methods. Word
 * lists for newly shown pages and for upcoming pages go to the ReadyPageListener, the upcoming
 * ones from a background task.
 */
package com.zensara.easyread.reader.controller;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.zensara.easyread.book.bookItem.Catalog;
import com.zensara.easyread.core.box.BoxRect;
import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.reader.bookManager.BookCaches;
import com.zensara.easyread.reader.bookManager.BookManager;
import com.zensara.easyread.reader.bookManager.Downloader;
import com.zensara.easyread.reader.bookManager.FileDownloadNotify;
import com.zensara.easyread.reader.bookManager.HtmlDownloader;
import com.zensara.easyread.reader.bookManager.HtmlResourceDownloader;
import com.zensara.easyread.reader.dict.DictForReader;
import com.zensara.easyread.reader.model.page.Page;
import com.zensara.easyread.reader.model.reader.BookMark;
import com.zensara.easyread.reader.model.reader.BuildIndexListener;
import com.zensara.easyread.reader.model.reader.DataPageOperationListener;
import com.zensara.easyread.reader.model.reader.ReadStatistics;
import com.zensara.easyread.reader.model.reader.Reader;
import com.zensara.easyread.reader.model.reader.ReaderListener;
import com.zensara.easyread.reader.model.reader.ReaderManager;
import com.zensara.easyread.reader.model.splitter.ReaderPageSplitter;
import com.zensara.easyread.reader.theme.IReaderTheme;
import com.zensara.easyread.util.fileutil.FileUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;

import org.geometerplus.zlibrary.text.hyphenation.ZLTextHyphenator;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

public class ReaderController implements Observer, ReaderListener, DataPageOperationListener, BuildIndexListener {
    /**
     * Each render carries a tag and a sub-tag. In double-page mode the pairs (PREV,0), (PREV,1),
     * (CUR,0), (CUR,1), (NEXT,0) and (NEXT,1) map to page offsets -2, -1, 0, +1, +2 and +3 from
     * the reader's page index. Single-page mode uses sub-tag -1 with offsets -1, 0 and +1, as
     * loadRender and resetPageIndex assign them.
     */
    public static final int INVALID_PAGE_TAG = -1;
    public static final int PREV_PAGE_TAG = 0;
    public static final int CUR_PAGE_TAG = 1;
    public static final int NEXT_PAGE_TAG = 2;

    /**
     * Last id handed out. It is incremented before use, so the first controller gets 1, leaving 0
     * free as the failure result of the open methods.
     */
    private static int g_id = 0;
    /**
     * Number of live controllers. The first one sets up shared hyphenation and library state, and
     * the last release deletes the hyphenator instance.
     */
    private static int g_instanceCount = 0;
    /**
     * Guards the ZLAndroidLibrary construction so it happens at most once per process, even if the
     * instance count drops to zero and rises again.
     */
    private static boolean g_initZlib = false;
    private int m_id;

    /**
     * Requested double-page flag. It only takes effect while multi-page display is on; see
     * isDoublePageMode.
     */
    private boolean m_doublePage = false;
    private static final int PAGE_NUM = 3;
    private static final int DOUBLE_PAGE_NUM = 6;
    /**
     * Size of the render pool built by createRender. It is DOUBLE_PAGE_NUM only when multi-page
     * display and double-page mode are both on, otherwise PAGE_NUM.
     */
    private int m_renderCount;

    /**
     * Static registry used by getInstance to look a controller up by id. Entries are removed in
     * release.
     */
    private static SparseArray<ReaderController> m_controllers = new SparseArray<>();
    private Reader m_reader;
    private IReaderTheme m_readerTheme;
    private ReaderContext m_readerContext;
    private ReaderPageSplitter m_pageSplitter;
    private List<PageRender> m_renders = new ArrayList<>();
    private Activity m_activity;
    private DictForReader m_dict;

    private Handler m_hander;
    /**
     * Pages whose words were last sent to the ready-page listener. onRenderDataChanged compares
     * against this list so that words are sent only for newly shown pages.
     */
    private List<Page> m_cachePages;
    private ReadyPageListener m_readyPageListener;
    private BuildIndexListener m_buildIndexListener;

    private HtmlResourceDownloader m_resDownloader;
    private HtmlDownloader m_htmlDownloader;
    /**
     * Path of the temporary HTML file used by openUrl and openHtmlContent. It is deleted when the
     * reader closes, and update blanks it temporarily so that reopening does not delete the
     * freshly downloaded file.
     */
    private String m_tempFileName;
    /**
     * Set after downloaded resources force a re-open. The next successful page turn then reloads
     * all renders instead of shifting them.
     */
    private boolean m_bookDataChanged;
    /**
     * Page captured just before a re-open, so currentPage keeps returning it while page indexes
     * are rebuilt. Explicit jumps and reSetPagesAfterBookDataChanged clear it.
     */
    private Page m_currentCachePage;

    public ReaderController(Activity activity) {

        // Shared setup runs before the id is assigned, so the first controller initializes the
        // hyphenator, the library and BookManager.
        initInstances(activity);

        g_id++;
        m_id = g_id;
        m_controllers.put(m_id, this);

        m_activity = activity;

        m_readerContext = new ReaderContext(m_activity);
        m_renders = new ArrayList<>();
        m_pageSplitter = new ReaderPageSplitter(m_readerContext);
        m_cachePages = new ArrayList<>();
        m_currentCachePage = null;

        // Handler on the main looper. It is used to post the background word prefetch so that the
        // AsyncTask is launched from that thread.
        m_hander = new Handler(m_activity.getMainLooper());
        // The render list stays empty here; renders are created when a book is opened or the
        // double-page mode changes.
        initRenderCount();
    }

    /**
     * The library object is only constructed, not kept, and it receives the application rather
     * than the activity.
     */
    private static void initZLibaray(Activity activity) {
        if (!g_initZlib) {
            g_initZlib = true;
            new ZLAndroidLibrary(activity.getApplication());
        }
    }

    /**
     * SparseArray returns null for an unknown or released id, including 0.
     */
    public static ReaderController getInstance(int id) {
        return m_controllers.get(id);
    }

    private void initInstances(Activity activity) {
        g_instanceCount++;
        // Only the first live controller does the setup; later ones reuse it. A controller created
        // after all others were released runs it again, but initZLibaray then skips the library
        // because of g_initZlib.
        if (g_instanceCount == 1) {
            ZLTextHyphenator.Instance();
            initZLibaray(activity);
            if (BookManager.instance() == null) {
                BookManager.createInstance(activity.getApplicationContext());
            }
        }
    }

    private void initRenderCount() {
        // For example, double-page mode with multi-page display off still yields PAGE_NUM.
        if (showMultiPage()) {
            if (m_doublePage)
                m_renderCount = DOUBLE_PAGE_NUM;
            else
                m_renderCount = PAGE_NUM;
        }
        else
            m_renderCount = PAGE_NUM;
    }

    /**
     * Unregisters this controller and drops its word cache. An open reader is closed only by
     * closeReader, which this method does not call.
     */
    public void release() {
        g_instanceCount--;
        // When the last controller goes away, the shared hyphenator is deleted. The next new
        // controller recreates it in initInstances.
        if (g_instanceCount == 0)
            ZLTextHyphenator.deleteInstance();

        m_cachePages.clear();

        m_controllers.remove(m_id);
    }

    public int id() {
        return m_id;
    }

    /**
     * Stored for renders built later by createRender, and pushed to the shared context.
     */
    public void setReaderTheme(IReaderTheme theme) {
        m_readerTheme = theme;
        m_readerContext.setTheme(m_readerTheme);
    }

    /**
     * Handed to each render in createRender.
     */
    public void setDictForReader(DictForReader dict) {
        m_dict = dict;
    }

    public void setReadyPageListener(ReadyPageListener listener) {
        m_readyPageListener = listener;
    }

    public void setBuildIndexListener(BuildIndexListener listener) {
        m_buildIndexListener = listener;
    }

    /**
     * The render size also becomes the maximum image size in the context.
     */
    public void setRenderSize(int width, int height) {
        m_readerContext.setRenderWidth(width);
        m_readerContext.setRenderHeight(height);
        m_readerContext.setImgMaxSize(new BoxSize(width, height));
    }

    public ReaderContext readerContext() {
        return m_readerContext;
    }

    public boolean showMultiPage() {
        return m_readerContext.showMultiPage();
    }

    /**
     * Returns true only when the setting actually changed. The render count is recomputed but the
     * existing renders are kept; a new pool is built by createRender on the next open or
     * double-page change.
     */
    public boolean setShowMultiPage(boolean show) {
        boolean reopened = false;
        if (m_readerContext.showMultiPage() != show) {
            m_readerContext.setShowMultiPage(show);
            initRenderCount();
            reopened = true;
        }
        return reopened;
    }

    /**
     * 主题变更
     */
    public void onThemeChanged() {
        m_readerContext.onThemeChanged();
        // Like a font change, this rebuilds page indexes and reloads all renders, but only when a
        // book is open.
        onRebuildPages();
    }

    /**
     * 需要重新切换页面
     */
    public void onRebuildPages() {
        // Re-opens the current page, rebuilds indexes if the reader asks for it, then re-tags and
        // refills every render around the position.
        if (isOpened()) {
            reBuildPageIndexes();
            loadRender();
        }
    }

    /**
     * 字体变更
     */
    public void onFontFamilyChanged() {
        m_readerContext.onFamilyChanged();
        onRebuildPages();
    }

    public boolean doublePageMode() {
        return m_doublePage;
    }

    /**
     * 设置是否显示双页模式
     */
    public boolean setDoublePageMode(boolean doublePage) {
        boolean reopened = false;
        if (m_doublePage != doublePage) {
            m_doublePage = doublePage;

            // Enabling double pages while multi-page display is off stores the flag and returns
            // false without touching the reader or the renders. A later setShowMultiPage(true)
            // picks the stored flag up in initRenderCount.
            if (doublePage && !showMultiPage()) {
                return false;
            }

            // With no book open the reader is null; createReader applies the mode when the next
            // book opens.
            if (m_reader != null) {
                m_reader.setDoublePageMode(m_doublePage);
            }

            initRenderCount();
            // Renders are rebuilt immediately with the new count, so all of them are idle until
            // the next loadRender.
            createRender();
            reopened = true;
        }

        return reopened;
    }

    private void createRender() {
        // Each render starts with an INVALID tag and view index, so getIdleRender can hand it out.
        m_renders.clear();

        for (int i = 0; i < m_renderCount; ++i) {
            PageRender render = new PageRender();
            render.setReaderTheme(m_readerTheme);
            render.setDictForReader(m_dict);
            render.setPageTag(INVALID_PAGE_TAG, -1);
            render.setPageViewIndex(INVALID_PAGE_TAG);
            render.setContext(m_readerContext);
            m_renders.add(render);
        }
    }

    public boolean isOpened() {
        return m_reader != null;
    }

    public int openReader(String fileName) {
        // Any open book is closed first, which also releases its renders and deletes the previous
        // temp file.
        closeReader();

        // 1、获取文件类型等信息
        BookCaches bookCaches = BookManager.instance().bookCaches();
        String bookType = bookCaches.getBookType(fileName);
        String cacheFileName = bookCaches.bookCachePath(fileName, bookType);
        // Nothing is created when the file's type or cache path is unknown, and the method then
        // returns 0. Resources are fetched only after a successful open.
        if (cacheFileName != null && bookType != null) {
            createRender();
            createReader();
            openReaderWith(bookType, cacheFileName);
            if (m_reader != null) {
                checkDownloadHtmlResource(bookType, fileName);
            }
        }

        // Returns this controller's id, always at least 1, on success and 0 on failure, so callers
        // can pass the result to getInstance.
        return m_reader == null ? 0 : m_id;
    }

    private void createReader() {
        // The controller registers itself for reading, data-page and index-build callbacks. The
        // data-changed flag starts clear for each new book.
        m_reader = ReaderManager.instance().create(m_pageSplitter);
        m_reader.setDoublePageMode(isDoublePageMode());
        m_reader.setListener(this);
        m_reader.setDataPageOperationListener(this);
        m_reader.setBuildIndexListener(this);
        m_bookDataChanged = false;
    }

    private boolean isDoublePageMode() {
        // Effective double-page mode: the stored flag counts only while multi-page display is on.
        return showMultiPage() ? m_doublePage : false;
    }

    private void openReaderWith(String bookType, String cacheFileName) {
        BookCaches bookCaches = BookManager.instance().bookCaches();
        String indexFileName = bookCaches.bookIndexFilePath(cacheFileName);

        // On success the hyphenator loads patterns for the book's language before indexing. On
        // failure the reader goes back to the manager and m_reader stays null, which the open
        // methods report as 0.
        if (m_reader.open(cacheFileName, bookType, indexFileName)) {
            ZLTextHyphenator.Instance().load(m_reader.getLanguage());
            buildPageIndexes();
        } else {
            ReaderManager.instance().release(m_reader);
            m_reader = null;
        }
    }

    private void checkDownloadHtmlResource(String bookType, String fileName) {
        // Only HTML books have resources to fetch. The resource downloader gets the file's
        // directory and name.
        if (bookType.equals("html")) {
            String path = FileUtil.getPath(fileName);
            String name = FileUtil.getFileName(fileName);
            downloadHtmlResource(path, name);
        }
    }

    private void buildPageIndexes() {
        // Index building is skipped when the reader reports it is not needed. Progress and
        // completion come back through onBuildBegin, onBuildProgress and onBuildEnd.
        if (m_reader.needBuildPageIndexes()) {
            m_reader.buildPageIndexes();
        }
    }

    /**
     * Synchronized with doReadyWordsForNextInvisiblePage, so the background word scan never sees
     * the reader released mid-loop. Renders and the temp file are released only when a book was
     * open, but the word cache and the cached current page are always reset.
     */
    public synchronized void closeReader() {
        if (m_reader != null) {
            m_reader.close();
            ReaderManager.instance().release(m_reader);
            m_reader = null;

            for (int i = 0; i < m_renders.size(); ++i) {
                PageRender render = m_renders.get(i);
                render.release();
            }
            m_renders.clear();

            removeTempFiles();
        }

        m_cachePages.clear();
        m_currentCachePage = null;
    }

    private void removeTempFiles() {
        if (m_tempFileName != null && m_tempFileName.length() > 0) {
            FileUtil.delFile(m_tempFileName);
            // The name is set to empty rather than null, so the length check above treats the file
            // as already removed.
            m_tempFileName = "";
        }
    }

    public int openHtml(String url) {
        // Any string starting with "http" is downloaded as a URL; everything else is treated as
        // the HTML markup itself.
        if (url.startsWith("http")) {
            return openUrl(url);

        } else {    // html内容
            return openHtmlContent(url);
        }
    }

    private int openUrl(String url) {
        // Only starts the download; update opens the book later when the HTML downloader reports
        // success or failure. The result is m_id when the download started, not when the page
        // became readable.
        String fileName = getTempHtmlFileName(url);

        BookCaches bookCaches = BookManager.instance().bookCaches();
        // The path is recorded before downloading, so update knows which file to open.
        m_tempFileName = bookCaches.bookTempPath() + "/" + fileName;

        boolean success = downloadHtml(url, bookCaches.bookTempPath(), fileName);
        return success ? m_id : 0;
    }

    private String getTempHtmlFileName(String url) {
        // Builds a prefix, a random number and ".html". For a URL the prefix is its hash code:
        // hash -123 and random 45 give "-12345.html". For empty input the prefix is the time as
        // HHmmss: 093015 with 7 gives "0930157.html".
        Random rand = new Random();
        String fileName = rand.nextInt(Integer.MAX_VALUE) + ".html";
        if (url.length() > 0) {
            fileName = url.hashCode() + fileName;

        } else {
            SimpleDateFormat df = new SimpleDateFormat("HHmmss", Locale.getDefault());
            String now = df.format(new Date());
            fileName = now + fileName;
        }
        return fileName;
    }

    private boolean downloadHtml(String url, String path, String name) {
        Downloader.DownloadFileInfo info = new Downloader.DownloadFileInfo(url, path, name);
        m_htmlDownloader = new HtmlDownloader();
        // The observer is registered before the download starts. If the download fails to start,
        // the observer is removed and nothing else changes.
        m_htmlDownloader.addObserver(this);

        boolean started = m_htmlDownloader.downloadFile(info);
        if (!started) {
            m_htmlDownloader.deleteObserver(this);
        }

        return started;
    }

    private int openHtmlContent(String html) {
        String bookType = "html";

        BookCaches bookCaches = BookManager.instance().bookCaches();
        String tempPath = bookCaches.bookTempPath();
        String tempFileName = getTempHtmlFileName("");
        String cacheFileName = tempPath + "/" + tempFileName;

        // closeReader runs before m_tempFileName is replaced, so it deletes any earlier temp file
        // but not the one about to be written.
        closeReader();
        m_tempFileName = cacheFileName;
        // Write errors are only printed. The reader then tries to open whatever the file holds,
        // and a failed open returns 0.
        createTempFile(html);

        createRender();
        createReader();
        openReaderWith(bookType, cacheFileName);

        if (m_reader != null) {
            // Resources are resolved against the temp directory, because the markup was written
            // there.
            downloadHtmlResource(tempPath, tempFileName);
        }

        return m_reader == null ? 0 : m_id;
    }

    private void createTempFile(String html) {
        try {
            BufferedWriter out;
            // FileWriter uses the platform's default charset.
            out = new BufferedWriter(new FileWriter(m_tempFileName));
            out.write(html);
            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void downloadHtmlResource(String path, String name) {
        // The info carries an empty URL; the resource downloader works from the directory and file
        // name. Completion arrives in update, which can trigger a re-open of the book data.
        Downloader.DownloadFileInfo info = new Downloader.DownloadFileInfo("", path, name);
        m_resDownloader = new HtmlResourceDownloader();
        m_resDownloader.addObserver(this);

        boolean started = m_resDownloader.downloadFile(info);
        if (!started) {
            m_resDownloader.deleteObserver(this);
        }
    }

    public List<PageRender> currentRenders() {
        return rendersByTag(CUR_PAGE_TAG);
    }

    public List<PageRender> rendersByTag(int tag) {
        // Returns a new list in pool order, possibly empty. In double-page mode CUR_PAGE_TAG
        // yields up to two renders, with sub-tags 0 and 1.
        List<PageRender> renders = new ArrayList<>();
        for (int i = 0; i < m_renders.size(); ++i) {
            PageRender render = m_renders.get(i);
            if (render.pageTag() == tag) {
                renders.add(render);
            }
        }
        return renders;
    }

    public Catalog catalog() {
        return m_reader != null ? m_reader.catalog() : null;
    }

    public int pageContentHeight() {
        // Tallest of the current renders, or 0 when no render is tagged current.
        int height = 0;
        List<PageRender> renders = rendersByTag(CUR_PAGE_TAG);
        for (int i = 0; i < renders.size(); ++i) {
            PageRender render = renders.get(i);
            int h = render.renderHeight();
            if (h > height)
                height = h;
        }
        return height;
    }

    public int pageCount() {
        return m_reader != null ? m_reader.pageCount() : 0;
    }

    public int pageIndex() {
        return m_reader != null ? m_reader.pageIndex() : -1;
    }

    public int dataPageCount() {
        return m_reader != null ? m_reader.dataPageCount() : -1;
    }

    public int dataPageIndex() {
        return m_reader != null ? m_reader.dataPageIndex() : -1;
    }

    public int pageIndexInCurDataPage() {
        return m_reader != null ? m_reader.pageIndexOfDataPage() : -1;
    }

    public boolean hasNextPage() {
        // In effective double-page mode a turn needs a page two ahead, so offset 2 is checked;
        // otherwise offset 1 is checked.
        return hasNextPage(isDoublePageMode() ? 2 : 1);
    }

    private boolean hasNextPage(int offset) {
        boolean hasPage = false;
        if (m_reader != null) {
            hasPage = m_reader.hasNextPage(offset);
        }
        return hasPage;
    }

    public boolean toNextPage() {
        boolean success = false;
        if (m_reader != null) {
            // Moves the reader by one or two pages. After a book-data change the move still
            // happens, but all renders are reloaded and false is returned; otherwise
            // loadNextRender refills only the freed renders.
            success = m_reader.toNextPage(isDoublePageMode() ? 2 : 1);
            if (success) {
                if (m_bookDataChanged) {
                    reSetPagesAfterBookDataChanged();
                    success = false;
                } else {
                    loadNextRender();
                }
            }
        }
        return success;
    }

    private void reSetPagesAfterBookDataChanged() {
        // Clears the pending flag and the cached page so that currentPage reads from the reader
        // again. It then re-tags every render and tells the listener all pages are ready.
        m_bookDataChanged = false;
        m_currentCachePage = null;
        loadRender();

        if (m_readyPageListener != null)
            m_readyPageListener.onAllPageReady();
    }

    private void loadNextRender() {
        // Shifts every tag down one slot: old PREV renders become idle, CUR becomes PREV and NEXT
        // becomes CUR. The idle renders are then filled with pages ahead. In single mode only
        // offset 1 is filled, as NEXT. In double mode offsets 3 and 2 become NEXT sub-tags 1 and
        // 0, and offset 1 also becomes CUR sub-tag 1 when only one render is current after the
        // shift.
        decreaseRendersTag();
        // If no further turn exists, the shifted renders stay as they are and no word update is
        // sent.
        if (!hasNextPage())
            return;

        int renderIndex = 3;
        int pageIndex = pageIndex();
        int pageCount = pageCount();

        List<PageRender> renders = rendersByTag(CUR_PAGE_TAG);
        int curRenderCount = renders.size();

        if (m_renderCount == PAGE_NUM) {
            renderIndex = 1;
        }

        // Example in double mode: two current renders after the shift give minIndex 2, so i runs
        // 3, 2. One current render gives minIndex 1, so i runs 3, 2, 1.
        int minIndex = curRenderCount == 2 ? 2 : 1;
        for (int i = renderIndex; i >= minIndex; --i) {
            PageRender render = getIdleRender();
            if (render == null) {
                Log.e("test", "error in loadNextRender");
                break;
            }

            // Offsets past the end of the book are skipped. The idle render fetched for them stays
            // INVALID and is handed out again on the next iteration.
            if (m_reader.isEndOfBook(i))
                continue;

            if (i == 1 && m_renderCount == DOUBLE_PAGE_NUM) {
                render.setPageTag(CUR_PAGE_TAG, 1);
            } else {
                render.setPageTag(NEXT_PAGE_TAG, i - 2);
            }

            // The page number is the reader's index plus the offset; for example, index 10 and i =
            // 3 give 13.
            render.setPageIndex(pageIndex + i, pageCount);
            Page page = nextPage(i);
            render.setPage(page);
        }


        // Visible-page words are recomputed only when the reader reports the last page of its data
        // page. The prefetch of upcoming pages is always scheduled.
        onRenderDataChanged(true, !m_reader.isLastPageInDataPage());
    }

    private void onRenderDataChanged(boolean pagesChanged, boolean onlyNextPageInvisible) {
        // Sends the words of renders whose page was not in the previous cache, and replaces the
        // cache whenever the list of shown pages changed. The second argument skips this part
        // entirely. When pagesChanged is true, the prefetch of pages beyond the loaded ones is
        // also posted.
        if (!onlyNextPageInvisible) {
            List<Page> pages = new ArrayList<>();
            List<PageRender> renders = new ArrayList<>();

            for (int i = 0; i < m_renders.size(); ++i) {
                PageRender render = m_renders.get(i);
                Page page = render.page();
                if (page != null) {
                    pages.add(page);
                    // Only renders showing a page new to the cache contribute words, so a turn
                    // that keeps most pages reports only the newly loaded ones.
                    if (!m_cachePages.contains(page)) {
                        renders.add(render);
                    }
                }
            }

            // List equality is order-sensitive, so the same pages in another render order also
            // replace the cache. Words are still sent only for pages that were not in the old
            // cache.
            if (!pages.equals(m_cachePages)) {
                m_cachePages = pages;

                Set<String> words = new HashSet<>();
                for (int i = 0; i < renders.size(); ++i) {
                    PageRender render = renders.get(i);
                    render.getRenderWords(words);
                }

                // An empty word set sends nothing to the listener.
                if (words.size() > 0) {
                    String[] textsArray = new String[words.size()];
                    words.toArray(textsArray);
                    if (m_readyPageListener != null) {
                        m_readyPageListener.onReadyWords(textsArray);
                    }
                }
            }
        }

        if (pagesChanged) {
            // Posted even with zero delay, so the task starts from the main looper after the
            // current work, whichever thread reported the change.
            m_hander.postDelayed(new ReadyWordRunnable(), 0);
        }
    }

    class ReadyWordRunnable implements Runnable {
        public ReadyWordRunnable() { }

        @Override
        public void run() {
            readyWordsForNextInvisiblePage();
        }
    }

    private void readyWordsForNextInvisiblePage() {
        // Nothing is scheduled without a listener, because the task only feeds it.
        if (m_readyPageListener != null) {
            new ReadyWordsTask().execute();
        }
    }

    class ReadyWordsTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * The background step calls doReadyWordsForNextInvisiblePage. The returned integer is
         * always 0 and is not used on the main thread.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0;

            doReadyWordsForNextInvisiblePage();

            return result;
        }
    }

    // 运行在子线程
    private synchronized void doReadyWordsForNextInvisiblePage() {
        // Holds the controller lock shared with closeReader, and returns at once when no book is
        // open.
        if (m_reader == null)
            return;
        int dataPageIndex = m_reader.dataPageIndex();
        int pageIndex = m_reader.pageIndexOfDataPage();

        // Reads the stored double-page flag directly. The scan starts past the loaded renders: two
        // pages ahead in single mode, four in double mode. For example, page 5 of a data page
        // gives a start of 7 or 9.
        int pageCount = doublePageMode() ? 2 : 1;
        pageIndex += pageCount * 2;

        for (int i = 0; i < pageCount; ++i) {
            Page page = m_reader.getPage(dataPageIndex, pageIndex);
            // When the index runs past the data page, the scan moves to page 0 of the next data
            // page and raises pageCount so the miss does not use up an iteration. For example, in
            // single mode a miss on the current data page reports pages 0 and 1 of the next one,
            // if they exist.
            if (page == null) {
                pageCount++;
                dataPageIndex++;
                pageIndex = 0;
                page = m_reader.getPage(dataPageIndex, pageIndex);
                if (page == null)
                    break;
            }

            Set<String> words = new HashSet<>();
            page.getRenderWords(words);

            if (words.size() > 0) {
                String[] textsArray = new String[words.size()];
                words.toArray(textsArray);
                // Called from the background worker thread.
                m_readyPageListener.onReadyWords(textsArray);
            }

            ++pageIndex;
        }
    }

    private void decreaseRendersTag() {
        // Moves each active render one slot back for a forward turn. PREV becomes idle with its
        // view index reset, CUR becomes PREV and NEXT becomes CUR, keeping sub-tags. In double
        // mode, CUR 0 and 1 therefore land on PREV 0 and 1 at offsets -2 and -1.
        for (int i = 0; i < m_renders.size(); ++i) {
            PageRender render = m_renders.get(i);
            int tag = render.pageTag();
            if (tag == INVALID_PAGE_TAG) {
                continue;
            }

            if (tag == PREV_PAGE_TAG) {
                render.setPageTag(INVALID_PAGE_TAG, -1);
                render.setPageViewIndex(INVALID_PAGE_TAG);

            } else {
                render.setPageTag(tag - 1, render.pageSubTag());
            }
        }
    }

    private Page nextPage(int index) {
        return m_reader != null ? m_reader.nextPage(index) : null;
    }

    private PageRender getIdleRender() {
        // Returns the first INVALID render in pool order, or null when all renders are in use.
        for (int i = 0; i < m_renders.size(); ++i) {
            PageRender render = m_renders.get(i);
            if (render.pageTag() == INVALID_PAGE_TAG) {
                return render;
            }
        }
        return null;
    }

    public boolean hasPrevPage() {
        // Always checks the single previous page, even in double-page mode.
        return hasPrevPage(-1);
    }

    private boolean hasPrevPage(int offset) {
        boolean hasPage = false;
        if (m_reader != null) {
            hasPage = m_reader.hasPrevPage(offset);
        }
        return hasPage;
    }

    public boolean toPrevPage(boolean byOne) {
        // byOne, or single mode, steps back one page and reloads every render. In double mode it
        // steps back two pages when that page exists, and otherwise falls back to one. Only the
        // two-page step uses the loadPrevRender shift, because the tag shift matches offsets only
        // when a whole spread has moved.
        boolean success = false;
        if (m_reader != null) {
            if (byOne || !isDoublePageMode()) {
                success = m_reader.toPrevPage(-1);
            } else {
                if (hasPrevPage(-2)) {
                    success = m_reader.toPrevPage(-2);

                } else {
                    byOne = true;
                    success = m_reader.toPrevPage(-1);
                }
            }

            if (success) {
                // Same book-data handling as toNextPage: the move stays, but renders are fully
                // reloaded and false is returned.
                if (m_bookDataChanged) {
                    reSetPagesAfterBookDataChanged();
                    success = false;
                } else {
                    if (byOne)
                        loadRender();
                    else
                        loadPrevRender();
                }
            }
        }
        return success;
    }

    private void loadRender() {
        // Clears every tag and rebuilds the whole window around the reader's current index.
        // Renders are assigned in pool order from index 0, and slots whose page does not exist are
        // skipped.
        resetRendersTag();

        int pageIndex = pageIndex();
        int pageCount = pageCount();

        if (m_renderCount == PAGE_NUM) {
            // For example, at index 0 there is no previous page, so render 0 becomes CUR, render 1
            // becomes NEXT and render 2 stays idle.
            int index = 0;
            if (hasPrevPage()) {
                PageRender prevRender = m_renders.get(index++);
                prevRender.setPageTag(PREV_PAGE_TAG, -1);
                prevRender.setPageIndex(pageIndex - 1, pageCount);
                Page page = prevPage(-1);
                prevRender.setPage(page);
            }

            PageRender curRender = m_renders.get(index++);
            curRender.setPageTag(CUR_PAGE_TAG, -1);
            curRender.setPageIndex(pageIndex, pageCount);
            Page page = currentPage();
            curRender.setPage(page);

            if (hasNextPage()) {
                PageRender nextRender = m_renders.get(index++);
                nextRender.setPageTag(NEXT_PAGE_TAG, -1);
                nextRender.setPageIndex(pageIndex + 1, pageCount);
                page = nextPage(1);
                nextRender.setPage(page);
            }

        } else if (m_renderCount == DOUBLE_PAGE_NUM) {
            // Double mode fills offsets -2 through +3. Offset +1 belongs to the current spread as
            // CUR sub-tag 1, not to the next spread.
            int index = 0;
            for (int i = -2; i <= -1; ++i) {
                if (hasPrevPage(i)) {
                    PageRender prevRender = m_renders.get(index++);
                    prevRender.setPageTag(PREV_PAGE_TAG, i + 2);
                    prevRender.setPageIndex(pageIndex + i, pageCount);
                    Page page = prevPage(i);
                    prevRender.setPage(page);
                }
            }

            PageRender curRender = m_renders.get(index++);
            curRender.setPageTag(CUR_PAGE_TAG, 0);
            curRender.setPageIndex(pageIndex, pageCount);
            Page page = currentPage();
            curRender.setPage(page);

            for (int i = 1; i <= 3; ++i) {
                if (hasNextPage(i)) {
                    PageRender nextRender = m_renders.get(index++);
                    if (i == 1) {
                        nextRender.setPageTag(CUR_PAGE_TAG, 1);
                    } else {
                        nextRender.setPageTag(NEXT_PAGE_TAG, i - 2);
                    }
                    nextRender.setPageIndex(pageIndex + i, pageCount);
                    page = nextPage(i);
                    nextRender.setPage(page);
                }
            }

        } else {
            // For any other pool size, only the first render is filled, with the current page.
            PageRender curRender = m_renders.get(0);
            curRender.setPageTag(CUR_PAGE_TAG, -1);
            curRender.setPageIndex(pageIndex, pageCount);
            Page page = currentPage();
            curRender.setPage(page);
        }

        // Full reloads always refresh visible-page words and schedule the prefetch.
        onRenderDataChanged(true, false);
    }

    private void resetRendersTag() {
        for (int i = 0; i < m_renders.size(); ++i) {
            PageRender render = m_renders.get(i);
            render.setPageTag(INVALID_PAGE_TAG, -1);
            render.setPageViewIndex(INVALID_PAGE_TAG);
        }
    }

    private Page currentPage() {
        // The page cached before a book-data re-open takes priority over the reader's current page
        // until it is cleared.
        return m_currentCachePage != null ? m_currentCachePage : (m_reader != null ? m_reader.currentPage() : null);
    }

    private void loadPrevRender() {
        // Reverse of loadNextRender. Tags shift up one slot (NEXT becomes idle, PREV becomes CUR,
        // CUR becomes NEXT), then idle renders get the pages behind. Offset -1 becomes PREV
        // sub-tag 1 in double mode or -1 in single mode, and offset -2 becomes PREV sub-tag 0 in
        // double mode.
        increaseRendersTag();
        if (!hasPrevPage())
            return;

        int pageIndex = pageIndex();
        int pageCount = pageCount();

        // Single mode fills only offset -1; double mode fills -1 and -2.
        int minIndex = PAGE_NUM == m_renderCount ? -1 : -2;
        for (int i = -1; i >= minIndex; --i) {
            PageRender render = getIdleRender();
            if (render == null) {
                Log.e("test", "error in loadPrevRender");
                break;
            }

            if (i == -1 && m_renderCount == DOUBLE_PAGE_NUM) {
                render.setPageTag(PREV_PAGE_TAG, 1);
            } else {
                render.setPageTag(PREV_PAGE_TAG, i == -1 ? -1 : 0);
            }

            render.setPageIndex(pageIndex + i, pageCount);
            Page page = prevPage(i);
            render.setPage(page);
        }

        // Backward moves post no prefetch; only the words of newly shown pages are sent.
        onRenderDataChanged(false, false);
    }

    private void increaseRendersTag() {
        // NEXT renders drop to idle with their view index reset. Sub-tags are kept, so CUR 0 and 1
        // become NEXT 0 and 1 at offsets +2 and +3.
        for (int i = 0; i < m_renders.size(); ++i) {
            PageRender render = m_renders.get(i);
            int tag = render.pageTag();
            int subTag = render.pageSubTag();
            if (tag == INVALID_PAGE_TAG) {
                continue;
            }

            if (tag == NEXT_PAGE_TAG) {
                render.setPageTag(INVALID_PAGE_TAG, -1);
                render.setPageViewIndex(INVALID_PAGE_TAG);

            } else {
                render.setPageTag(tag + 1, subTag);
            }
        }
    }

    private Page prevPage(int index) {
        return m_reader != null ? m_reader.prevPage(index) : null;
    }

    public boolean seekValid() {
        boolean valid = false;
        if (m_reader != null) {
            // Seeking applies only once the reader knows at least one page; the result is false
            // when no book is open.
            valid = m_reader.pageCount() > 0;
        }
        return valid;
    }

    public boolean toPage(int pageIndex) {
        boolean success = false;
        if (m_reader != null) {
            success = m_reader.toPage(pageIndex);
            if (success) {
                // Explicit jumps drop the page cached by a book-data re-open before reloading, so
                // the new position is what gets shown.
                m_currentCachePage = null;
                loadRender();
            }
        }
        return success;
    }

    public boolean toPageByLink(String link) {
        boolean success = false;
        if (m_reader != null) {
            success = m_reader.toPageByLink(link);
            if (success) {
                m_currentCachePage = null;
                loadRender();
            }
        }
        return success;
    }

    public boolean toPageByBookMark(long markId) {
        boolean success = false;
        if (m_reader != null) {
            success = m_reader.toPageByBookMark(markId);
            if (success) {
                m_currentCachePage = null;
                loadRender();
            }
        }
        return success;
    }

    public boolean toPage(int dataPageIndex, int pageIndex) {
        boolean success = false;
        if (m_reader != null) {
            // Addresses a page by its data page and its position inside that data page, the same
            // pair doReadyWordsForNextInvisiblePage uses.
            success = m_reader.toDataPage(dataPageIndex, pageIndex);
            if (success) {
                m_currentCachePage = null;
                loadRender();
            }
        }
        return success;
    }

    public boolean pageReading() {
        // Calls the reader without a null check, so this needs an open book.
        return m_reader.pageReading();
    }

    public void onFontSizeChanged() {
        m_readerContext.onFontRangeChanged();
        if (isOpened()) {
            reBuildPageIndexes();
            loadRender();
        }
    }

    public boolean currentPageMarked(int index) {
        return m_reader != null ? m_reader.currentPageMarked(index) : false;
    }

    public BoxRect titleRect(int renderIndex) {
        // Index 0 or below selects the first current render. Index 1 selects the second only when
        // two renders are current; every other case, including an empty set, gives null.
        List<PageRender> renders = currentRenders();
        return renderIndex <= 0 && renders.size() > 0 ? renders.get(0).titleRect() : (renderIndex == 1 && renders.size() == 2 ? renders.get(1).titleRect() : null);
    }

    public BoxRect pageNumberRect(int renderIndex) {
        List<PageRender> renders = currentRenders();
        // Same selection rule as titleRect.
        return renderIndex <= 0 && renders.size() > 0 ? renders.get(0).pageNumberRect() : (renderIndex == 1 && renders.size() == 2 ? renders.get(1).pageNumberRect() : null);
    }

    public boolean createBookMark(int index) {
        return m_reader != null ? m_reader.createBookMark(index) : false;
    }

    public void removeCurrentBookMark(int index) {
        if (m_reader != null) {
            m_reader.removeCurrentBookMark(index);
        }
    }

    public void removeBookMark(long markId) {
        if (m_reader != null) {
            m_reader.removeBookMark(markId);
        }
    }

    public List<BookMark> bookMarks() {
        return m_reader != null ? m_reader.bookMarks() : null;
    }

    public ReadStatistics readStatistics() {
        return m_reader != null ? m_reader.readStatistics() : null;
    }

    public void onRotated() {
        // Rebuilds indexes but does not reload renders itself.
        reBuildPageIndexes();
    }

    private void reBuildPageIndexes() {
        // Does nothing without a book. Otherwise the reader re-opens its current page before
        // indexes are rebuilt.
        if (m_reader != null) {
            m_reader.reOpenPage();
            buildPageIndexes();
        }
    }

    /**
     * Data-page open and close notifications need no action here.
     */
    @Override
    public void willOpenDataPage(int pageIndex) { }

    @Override
    public void dataPageOpend(int pageIndex) { }

    @Override
    public void willCloseDataPage(int pageIndex) { }

    @Override
    public void dataPageClosed(int pageIndex) { }

    @Override
    public void onBuildBegin(int maxValue) {
        // Build events are forwarded unchanged to the registered listener, if there is one.
        if (m_buildIndexListener != null) {
            m_buildIndexListener.onBuildBegin(maxValue);
        }
    }

    @Override
    public void onBuildProgress(int progress) {
        if (m_buildIndexListener != null) {
            m_buildIndexListener.onBuildProgress(progress);
        }
    }

    @Override
    public void onBuildEnd() {
        // Render page numbers are refreshed before the listener hears that the build finished,
        // since the page count can change with indexing.
        resetPageIndex();
        if (m_buildIndexListener != null) {
            m_buildIndexListener.onBuildEnd();
        }
    }

    private void resetPageIndex() {
        // Recomputes each active render's page number from its tag and sub-tag. PREV 0 maps to
        // index-2 and any other PREV to index-1. NEXT -1, 0 and 1 map to +1, +2 and +3. CUR 1 maps
        // to +1 and any other CUR to the index. For example, index 8 gives double-mode pages 6, 7,
        // 8, 9, 10 and 11.
        int pageIndex = pageIndex();
        int pageCount = pageCount();

        for (int i = 0; i < m_renders.size(); ++i) {
            PageRender render = m_renders.get(i);
            int tag = render.pageTag();
            int subTag = render.pageSubTag();
            if (tag == INVALID_PAGE_TAG) {
                continue;
            }

            if (tag == PREV_PAGE_TAG) {
                if (subTag == 0) {
                    render.setPageIndex(pageIndex - 2, pageCount);

                } else {
                    render.setPageIndex(pageIndex - 1, pageCount);
                }

            } else if (tag == NEXT_PAGE_TAG) {
                if (subTag == -1) {
                    render.setPageIndex(pageIndex + 1, pageCount);

                } else if (subTag == 0) {
                    render.setPageIndex(pageIndex + 2, pageCount);

                } else if (subTag == 1) {
                    render.setPageIndex(pageIndex + 3, pageCount);
                }

            } else {
                if (subTag <= 0) {
                    render.setPageIndex(pageIndex, pageCount);

                } else if (subTag == 1) {
                    render.setPageIndex(pageIndex + 1, pageCount);
                }
            }
        }
    }

    @Override
    public void onBuildCanceled() {
        if (m_buildIndexListener != null) {
            m_buildIndexListener.onBuildCanceled();
        }
    }

    @Override
    public void onPageReady(int offset) {
        // Handles the reader's report that the page at an offset from the current one is ready.
        // Offset 0 reloads every render and signals that all pages are ready. Negative offsets are
        // ignored while no current page is available. Other offsets fill just one render,
        // according to the mode.
        if (offset == 0) {
            loadRender();
            if (m_readyPageListener != null)
                m_readyPageListener.onAllPageReady();

            return;
        } else if (offset <= -1 && currentPage() == null) {
            return;
        }

        if (!isDoublePageMode()) {
            onPageReadyOfSingleMode(offset);

        } else {
            onPageReadyOfDoubleMode(offset);
        }
    }

    private void onPageReadyOfSingleMode(int offset) {
        // Offsets -1 and 1 reuse the existing PREV or NEXT render, or claim an idle one and tag
        // it. Any other offset leaves render null, so nothing is notified.
        PageRender render = null;

        switch (offset) {
            case -1: {
                List<PageRender> renders = rendersByTag(PREV_PAGE_TAG);
                if (renders.size() > 0) {
                    render = renders.get(0);

                } else {
                    int pageIndex = pageIndex();
                    int pageCount = pageCount();

                    render = getIdleRender();
                    render.setPageTag(PREV_PAGE_TAG, -1);
                    render.setPageIndex(pageIndex - 1, pageCount);
                }

                Page page = prevPage(offset);
                render.setPage(page);
            }
            break;

            case 1: {
                List<PageRender> renders = rendersByTag(NEXT_PAGE_TAG);
                if (renders.size() > 0) {
                    render = renders.get(0);

                } else {
                    int pageIndex = pageIndex();
                    int pageCount = pageCount();

                    render = getIdleRender();
                    render.setPageTag(NEXT_PAGE_TAG, -1);
                    render.setPageIndex(pageIndex + 1, pageCount);
                }

                Page page = nextPage(offset);
                render.setPage(page);
            }
            break;
        }

        // The listener hears about the render, with its tag and view index, only when the render
        // received a page.
        if (render != null && render.page() != null) {
            onRenderDataChanged(true, false);

            if (m_readyPageListener != null)
                m_readyPageListener.onPageReady(render.pageTag(), render.pageViewIndex());
        }
    }

    private void onPageReadyOfDoubleMode(int offset) {
        // Maps offsets to double-mode slots: -2 and -1 to PREV sub-tags 0 and 1, 1 to CUR sub-tag
        // 1, and 2 and 3 to NEXT sub-tags 0 and 1. A missing slot is claimed from the idle
        // renders.
        PageRender render = null;

        switch (offset) {
            case -1:
            case -2: {
                List<PageRender> renders = rendersByTag(PREV_PAGE_TAG);
                int index = (offset == -1 ? 1 : 0);
                for (int i = 0; i < renders.size(); ++i) {
                    if (renders.get(i).pageSubTag() == index) {
                        render = renders.get(i);
                        break;
                    }
                }

                if (render == null) {
                    int pageIndex = pageIndex();
                    int pageCount = pageCount();

                    render = getIdleRender();
                    render.setPageTag(PREV_PAGE_TAG, index);
                    // For example, at index 10, offset -1 gives sub-tag 1 and page 9, and offset
                    // -2 gives sub-tag 0 and page 8.
                    render.setPageIndex(pageIndex - 2 + index, pageCount);
                }

                Page page = prevPage(offset);
                render.setPage(page);
            }
            break;

            case 1: {
                List<PageRender> renders = rendersByTag(CUR_PAGE_TAG);
                int index = 1;
                for (int i = 0; i < renders.size(); ++i) {
                    if (renders.get(i).pageSubTag() == index) {
                        render = renders.get(i);
                        break;
                    }
                }

                if (render == null) {
                    int pageIndex = pageIndex();
                    int pageCount = pageCount();

                    render = getIdleRender();
                    render.setPageTag(CUR_PAGE_TAG, index);
                    render.setPageIndex(pageIndex + index, pageCount);
                }

                Page page = nextPage(offset);
                render.setPage(page);
            }
            break;

            case 2:
            case 3: {
                List<PageRender> renders = rendersByTag(NEXT_PAGE_TAG);
                int index = (offset == 2 ? 0 : 1);
                for (int i = 0; i < renders.size(); ++i) {
                    if (renders.get(i).pageSubTag() == index) {
                        render = renders.get(i);
                        break;
                    }
                }

                if (render == null) {
                    int pageIndex = pageIndex();
                    int pageCount = pageCount();

                    render = getIdleRender();
                    render.setPageTag(NEXT_PAGE_TAG, index);
                    render.setPageIndex(pageIndex + 1 + index, pageCount);
                }

                Page page = nextPage(offset);
                render.setPage(page);
            }
            break;
        }

        if (render != null && render.page() != null) {
            onRenderDataChanged(true, false);

            if (m_readyPageListener != null)
                m_readyPageListener.onPageReady(render.pageTag(), render.pageViewIndex());
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Reacts to downloader notifications. Types 2 and 3 stop the downloader. Type 2 also
        // re-opens the book data when it came from the resource downloader, or from the HTML
        // downloader after it fetched at least one resource. The HTML success and failure
        // notifications open the temp file.
        if (o instanceof Downloader) {
            Downloader downloader = (Downloader)o;
            FileDownloadNotify notifyObject = (FileDownloadNotify)arg;
            switch (notifyObject.type) {
                case 2: {
                    downloader.stop();
                    if (downloader == m_resDownloader) {
                        onBookDataChanged();

                    } else if (downloader == m_htmlDownloader && m_htmlDownloader.resourceDownloadCount() > 0) {
                        onBookDataChanged();
                    }

                    break;
                }

                case 3: {
                    downloader.stop();
                    break;
                }

                case HtmlDownloader.NOTIFY_HTML_DOWNLOAD_SUCCEED: {
                    // m_tempFileName is blanked during openReader so its closeReader call does not
                    // delete the downloaded file, then restored so a later close removes the file.
                    if (m_tempFileName != null) {
                        String tempFileName = m_tempFileName;
                        m_tempFileName = "";
                        openReader(tempFileName);
                        m_tempFileName = tempFileName;
                    }
                    break;
                }

                case HtmlDownloader.NOTIFY_HTML_DOWNLOAD_FAILED: {
                    if (m_tempFileName != null) {
                        String tempFileName = m_tempFileName;
                        // closeReader may delete the old file. The name is then restored and the
                        // file rewritten with a short failure page, which is opened like a normal
                        // download.
                        closeReader();
                        m_tempFileName = tempFileName;

                        writeFailedMessageToFile(tempFileName);
                        openReader(tempFileName);
                    }
                    break;
                }
            }
        }
    }

    private void onBookDataChanged() {
        // Every book-data change goes through a full re-open.
        reOpenAfterBookDataChanged();
    }

    private void reOpenAfterBookDataChanged() {
        // Keeps the page now on screen in m_currentCachePage, then drops the reader's page indexes
        // and rebuilds them from a re-opened page before reloading renders. The flag makes the
        // next successful turn do a full reload. m_reader is used without a check, so a book must
        // be open.
        m_bookDataChanged = true;
        m_currentCachePage = m_reader.currentPage();
        m_reader.clearPageIndexes();

        m_reader.reOpenPage();
        buildPageIndexes();
        loadRender();
    }

    private void writeFailedMessageToFile(String fileName) {
        // Overwrites the given file with a minimal HTML page reporting the failure; write errors
        // are only printed.
        try {
            BufferedWriter out;
            out = new BufferedWriter(new FileWriter(fileName));
            String msg = "<p>Download html failed.</p>";
            String outStr = "<html><body>" + msg + "</body></html>";
            out.write(outStr, 0, outStr.length());
            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
