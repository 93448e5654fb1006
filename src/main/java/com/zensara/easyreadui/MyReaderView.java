/*
 * The constructor applies the current user's stored theme preferences, opens the dictionary
 * singleton, wires the controller's listeners to this view, and builds a pager of three page
 * views. Page turns from swipes, taps or callers, and the controller's page-ready and index-built
 * callbacks, all end in assignPages. assignPages reloads each page view with the renders of the
 * previous, current and next page and puts the pager on the current one. openBook waits for a
 * non-zero size. onTouch records the touch point that onClick, onLongClick and selectWord then
 * read.
 */
package com.zensara.easyreadui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zensara.easyread.core.frame.SelectedTextInfo;
import com.zensara.easyread.reader.controller.PageRender;
import com.zensara.easyread.reader.controller.ReaderContext;
import com.zensara.easyread.reader.controller.ReaderController;
import com.zensara.easyread.reader.controller.ReadyPageListener;
import com.zensara.easyread.reader.controller.ViewPagerAdapter;
import com.zensara.easyread.reader.model.reader.BuildIndexListener;
import com.zensara.easyread.reader.theme.ExplanationStyle;
import com.zensara.easyread.reader.theme.IReaderTheme;
import com.zensara.easyread.reader.view.PageView;
import com.zensara.pref.Pref;

import java.util.List;

/**
 * The reading view: a pager of page views over a ReaderController, with the reader's theme and
 * dictionary. Swipes turn the pages; a tap on the left or right quarter turns back or on, and a
 * tap or long press on a word selects it for the listener.
 */
public class MyReaderView extends FrameLayout implements ReadyPageListener, BuildIndexListener,
        IReaderTheme.IReaderThemeListener, PageView.PageViewResizeListener, View.OnTouchListener,
        View.OnClickListener, View.OnLongClickListener {

    public interface OnWordSelectedListener {
        void onWordSelected(SelectedTextInfo info);
    }

    private final ReaderController mController;
    private final MyReaderTheme mTheme;
    private final MyMarkModel mMarkModel = new MyMarkModel();
    private final ViewPager mPager;
    private final ViewPagerAdapter mAdapter;
    private OnWordSelectedListener mWordListener;
    private String mPendingBook;
    /**
     * True while assignPages moves the pager itself, so that onPageSelected does not treat that
     * move as a swipe and turn the page again.
     */
    private boolean mAssigning;
    /**
     * The last touch, in this view's coordinates, recorded by onTouch and read by onClick and
     * selectWord.
     */
    private float mTouchX, mTouchY;

    public MyReaderView(Activity activity) {
        super(activity);
        mTheme = new MyReaderTheme(activity, mMarkModel);
        mTheme.initThemeData();
        // Stored per user: the theme (auto by default), spacing index 1, and meanings shown as the
        // theme already has them.
        mTheme.applyTheme(Pref.instance().getStringOfCurUser("pref_eread_theme", MyReaderTheme.THEME_AUTO));
        mTheme.setSpacingIndex(Pref.instance().getIntOfCurUser("pref_eread_content_spacing", 1));
        mTheme.setShowExplanation(Pref.instance().getBooleanOfCurUser("pref_eread_trans_visible", mTheme.showExplanation()));
        mTheme.setListener(this);

        // The dictionary is created from the records database folder, and that instance is the one
        // handed to the controller.
        MyDictForReader.createDictForReader(Pref.instance().krecordsDatabaseDir());
        MyDictForReader.instance().dictOpened();

        mController = new ReaderController(activity);
        mController.setReaderTheme(mTheme);
        mController.setDictForReader(MyDictForReader.instance());
        mController.setReadyPageListener(this);
        mController.setBuildIndexListener(this);

        mPager = new ViewPager(activity);
        mAdapter = new ViewPagerAdapter(activity);
        mAdapter.setResizeListener(this);
        // Three views hold the previous, current and next page; an offscreen limit of 2 keeps all
        // three attached.
        mAdapter.setPageViewCount(3);
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mAssigning)
                    return;
                // A swipe past the current page's position turns forward and one before it turns
                // back. assignPages then puts the new current page back at its position, ready for
                // the next swipe.
                int current = currentPosition();
                if (position > current)
                    mController.toNextPage();
                else if (position < current)
                    mController.toPrevPage(true);
                assignPages();
            }
        });
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ReaderController controller() {
        return mController;
    }

    public void setOnWordSelectedListener(OnWordSelectedListener listener) {
        mWordListener = listener;
    }

    /**
     * Opens the book now if the view has its size, else as soon as it has.
     */
    public boolean openBook(String bookPath) {
        // With no size yet, the path is kept for onSizeChanged; true here means the request was
        // accepted, not that the book is open.
        if (getWidth() == 0 || getHeight() == 0) {
            mPendingBook = bookPath;
            return true;
        }
        mController.setRenderSize(getWidth(), getHeight());
        // The render size is set first, and success is a positive result from openReader.
        return mController.openReader(bookPath) > 0;
    }

    public void closeBook() {
        mController.closeReader();
        mController.release();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPendingBook != null && w > 0 && h > 0) {
            String book = mPendingBook;
            // Cleared before opening so the pending book is opened once.
            mPendingBook = null;
            openBook(book);
        }
    }

    /** The pager position of the current page: after the previous page, if there is one. */
    private int currentPosition() {
        // On the first page there are no previous renders, so the current page sits at position 0;
        // otherwise at 1.
        return mController.rendersByTag(ReaderController.PREV_PAGE_TAG).isEmpty() ? 0 : 1;
    }

    /**
     * Gives each page view the renders of one page (previous, current, next) and shows the
     * current one.
     */
    private void assignPages() {
        mAssigning = true;
        mAdapter.startAssign(mPager);
        int slot = 0;
        for (int i = 0; i < mAdapter.pageViewCount(); i++)
            mAdapter.getPageView(i).clearRender();
        for (int tag = ReaderController.PREV_PAGE_TAG; tag <= ReaderController.NEXT_PAGE_TAG; tag++) {
            List<PageRender> renders = mController.rendersByTag(tag);
            if (renders.isEmpty())
                continue;
            // Slots fill in tag order and skip empty tags. Without a previous page the current
            // page goes to slot 0, matching currentPosition.
            PageView view = mAdapter.getPageView(slot++);
            for (PageRender render : renders)
                view.addRender(render);
        }
        mAdapter.commitPagers(mPager);
        // Moves without animation while mAssigning is set, so no page turn is triggered.
        mPager.setCurrentItem(currentPosition(), false);
        // a render view takes its page's height in the layout that follows
        for (int i = 0; i < mAdapter.pageViewCount(); i++) {
            mAdapter.getPageView(i).render(true, false);
            mAdapter.getPageView(i).renderView().requestLayout();
        }
        mAssigning = false;
    }

    public PageView currentPageView() {
        return mAdapter.currentPageView();
    }

    public boolean nextPage() {
        // Reassigns whether or not the page turned, returning the controller's result.
        boolean turned = mController.toNextPage();
        assignPages();
        return turned;
    }

    public boolean prevPage() {
        boolean turned = mController.toPrevPage(true);
        assignPages();
        return turned;
    }

    public boolean toPage(int pageIndex) {
        return mController.toPage(pageIndex);
    }

    public boolean toPage(int dataPageIndex, int pageIndex) {
        return mController.toPage(dataPageIndex, pageIndex);
    }

    public boolean toPageByBookMark(long bookMarkId) {
        return mController.toPageByBookMark(bookMarkId);
    }

    // The settings panel (EreadPrefTransWidget)

    public MyReaderTheme getTheme() {
        return mTheme;
    }

    public void setShowExplanation(boolean show) {
        mTheme.setShowExplanation(show);
    }

    /** 3 shows the meanings below the words, 2 beside them. */
    public void setTransPos(int pos) {
        // 2 selects EXP_RIGHT; any other value selects EXP_BOTTOM.
        mTheme.setExplanationDirection(pos == 2 ? ExplanationStyle.EXP_DIRECTION.EXP_RIGHT : ExplanationStyle.EXP_DIRECTION.EXP_BOTTOM);
    }

    public ExplanationStyle.EXP_DIRECTION getLastTransPos() {
        return mTheme.explanationStyle().direction;
    }

    public void commitTheme() {
        mTheme.commit();
    }

    // ReadyPageListener

    @Override
    public void onReadyBegin() {
    }

    @Override
    public void onPageReady(int pageTag, int pageViewIndex) {
        assignPages();
    }

    @Override
    public void onAllPageReady() {
        assignPages();
    }

    @Override
    public void onReadyWords(String[] words) {
    }

    @Override
    public void onReadyEnd() {
    }

    // BuildIndexListener: the page numbers are known once the index is built

    @Override
    public void onBuildBegin(int pageCount) {
    }

    @Override
    public void onBuildProgress(int percent) {
    }

    @Override
    public void onBuildEnd() {
        assignPages();
    }

    @Override
    public void onBuildCanceled() {
    }

    // IReaderThemeListener: the pages are laid out again

    @Override
    public void onFontSizeChanged() {
        mController.onFontSizeChanged();
    }

    @Override
    public void onFontFamilyChanged() {
        mController.onFontFamilyChanged();
    }

    @Override
    public void onExplanationStyleChanged() {
        mController.onThemeChanged();
    }

    @Override
    public void onThemeChanged(boolean updateStyleSheet) {
        mController.onThemeChanged();
    }

    // Page views

    @Override
    public void onResize(int w, int h, int oldw, int oldh) {
        ReaderContext context = mController.readerContext();
        // Relays out the book only when a page view's real size differs from the render size and a
        // book is open; the new size is set before onRotated.
        if (w > 0 && h > 0 && (w != context.renderWidth() || h != context.renderHeight()) && mController.isOpened()) {
            mController.setRenderSize(w, h);
            mController.onRotated();
        } else {
            // a page view new to the pager, at the pages' size: its render view was measured
            // before it had a width, and takes its page's height in a layout after this one
            post(() -> {
                for (int i = 0; i < mAdapter.pageViewCount(); i++)
                    mAdapter.getPageView(i).renderView().requestLayout();
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mTouchX = event.getX();
        mTouchY = event.getY();
        return false;
    }

    @Override
    public void onClick(View v) {
        // With width 1080, x below 270 turns back, x above 810 turns on, and anything between
        // selects a word.
        if (mTouchX < getWidth() / 4f)
            prevPage();
        else if (mTouchX > getWidth() * 3 / 4f)
            nextPage();
        else
            selectWord();
    }

    @Override
    public boolean onLongClick(View v) {
        return selectWord();
    }

    /**
     * Selects the word at the last touch and hands it to the listener.
     */
    public boolean selectWord() {
        PageView view = currentPageView();
        // Fails when there is no current view or the page view finds nothing at the recorded
        // touch.
        if (view == null || !view.onTapForSelect((int) mTouchX, (int) mTouchY))
            return false;
        SelectedTextInfo info = view.selectedTextInfo();
        // The listener gets only a selection that holds a valid word.
        if (info == null || !info.isWordValid())
            return false;
        if (mWordListener != null)
            mWordListener.onWordSelected(info);
        return true;
    }
}
