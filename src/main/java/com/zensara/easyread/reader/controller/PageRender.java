/*
 * Each page change goes through setPage, which clears the selection and marks the layout stale.
 * doRender calls reset(false), which runs layout only when it is stale. layout fills m_shifts and
 * m_frames, one entry per page item at the same index. Drawing (doRender), hit testing
 * (onSingleTap) and textOrign all read those two arrays, so a tap lands on the same text that was
 * drawn. m_explained is cleared at the start of each layout and handed to every explanation frame
 * and range built in that pass. onMarkSelectedWord runs layout again directly.
 */
package com.zensara.easyread.reader.controller;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.zensara.easyread.core.box.BoxOrign;
import com.zensara.easyread.core.box.BoxRect;
import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.core.frame.SelectedTextInfo;
import com.zensara.easyread.core.frame.TextFrame;
import com.zensara.easyread.core.text.TextPaintContext;
import com.zensara.easyread.core.text.TextPosition;
import com.zensara.easyread.core.text.TextSelection;
import com.zensara.easyread.reader.dict.DictForReader;
import com.zensara.easyread.reader.model.page.Page;
import com.zensara.easyread.reader.model.page.PageElement;
import com.zensara.easyread.reader.theme.IReaderTheme;
import com.zensara.easyread.reader.theme.PageTitleAndNumberStyle;
import com.zensara.easyread.reader.theme.ReaderMargin;

import java.util.HashSet;
import java.util.Set;

/**
 * Draws one page of the reader: the background, the title and page number, the elements' boxes
 * and text, the short meanings under the lines, and the selected word. In double-page mode the
 * render of sub tag 1 is the right column.
 */
public class PageRender {
    public interface PageRenderListener {
        void onDataChanged();
    }

    private PageRenderListener m_listener;
    private IReaderTheme m_theme;
    private DictForReader m_dict;
    private ReaderContext m_context;
    private int m_pageTag = -1;
    private int m_pageSubTag = -1;
    private int m_pageViewIndex = -1;
    private int m_pageIndex = -1;
    private int m_pageCount = 0;
    private Page m_page;
    private int m_viewHeight;
    /**
     * False after setPage; reset lays the page out only while this is false unless forced, so
     * repeated draws of one page reuse the same frames and shifts.
     */
    private boolean m_laidOut;
    /** How far each element moves down for the meanings drawn above it. */
    private int[] m_shifts = new int[0];
    /** Each element's text as drawn: its own frame, or one with the meanings beside the words. */
    private TextFrame[] m_frames = new TextFrame[0];
    /**
     * Sum of how much taller each element's drawn frame is than its own frame; renderHeight adds
     * it to the context's height so the scrollable area covers the added meanings.
     */
    private int m_extraHeight;
    private final Set<String> m_explained = new HashSet<String>();
    /**
     * Set only by a tap that hits a valid word, and cleared by setPage and clearSelectedText, so
     * it never points into an earlier page's text.
     */
    private SelectedTextInfo m_selected;
    /**
     * Both header rects are replaced by drawHeader's result on each doRender that has a page.
     */
    private BoxRect m_titleRect = new BoxRect();
    private BoxRect m_pageNumberRect = new BoxRect();
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setListener(PageRenderListener listener) { m_listener = listener; }
    public void setReaderTheme(IReaderTheme theme) { m_theme = theme; }
    public void setDictForReader(DictForReader dict) { m_dict = dict; }
    public void setContext(ReaderContext context) { m_context = context; }

    public void setPageTag(int tag, int subTag) {
        m_pageTag = tag;
        m_pageSubTag = subTag;
    }
    public int pageTag() { return m_pageTag; }
    public int pageSubTag() { return m_pageSubTag; }
    public void setPageViewIndex(int index) { m_pageViewIndex = index; }
    public int pageViewIndex() { return m_pageViewIndex; }

    public void setPageIndex(int pageIndex, int pageCount) {
        m_pageIndex = pageIndex;
        m_pageCount = pageCount;
    }

    public void setPage(Page page) {
        m_page = page;
        m_laidOut = false;
        m_selected = null;
        if (m_listener != null)
            m_listener.onDataChanged();
    }
    public Page page() { return m_page; }

    public int renderHeight() {
        // Never less than the view height. For example, view 800, context 780 and extra 60 give
        // 840; with no context it is the view height alone.
        return Math.max(m_viewHeight, m_context == null ? 0 : m_context.renderHeight() + m_extraHeight);
    }
    public void setViewHeight(int height) { m_viewHeight = height; }

    public void reset(boolean forceRender) {
        if (forceRender || !m_laidOut)
            layout();
    }

    /**
     * Puts the meanings under the lines or beside the words, as the reader shows them, and works
     * out how far each element moves down for them.
     */
    private void layout() {
        m_laidOut = true;
        // Reset on every pass so growth and explained words from an earlier page or layout do not
        // carry over.
        m_extraHeight = 0;
        m_explained.clear();
        if (m_page == null || m_context == null)
            return;
        // Arrays are rebuilt to the page's item count so index i always matches m_page.item(i).
        m_shifts = new int[m_page.itemCount()];
        m_frames = new TextFrame[m_page.itemCount()];
        boolean explain = m_dict != null && m_theme != null && m_context.showExplanation();
        // With meanings on, EXP_BOTTOM attaches a frame under each line of the existing frame; any
        // other direction rebuilds the paragraph with meanings beside the words.
        boolean below = explain && m_context.explanationDirection() == com.zensara.easyread.reader.theme.ExplanationStyle.EXP_DIRECTION.EXP_BOTTOM;
        TextPaintContext context = m_context.renderTextPaintContext();
        for (int i = 0; i < m_page.itemCount(); i++) {
            // An item's shift is the total growth of all items above it. If the first two grow by
            // 20 and 35, the third moves down 55.
            m_shifts[i] = m_extraHeight;
            TextFrame frame = m_page.item(i).textFrame();
            m_frames[i] = frame;
            if (frame == null)
                continue;
            // Cleared first so a second layout of the same frame (forced reset or
            // onMarkSelectedWord) does not stack the line frames twice.
            frame.removeAllLineAttachedFrame();
            // Taken before any meanings are added, so the growth can be computed against the drawn
            // frame below.
            int height = frame.height();
            if (explain && below) {
                for (int line = 0; line < frame.lineCount(); line++)
                    frame.addLineAttachedFrame(line, new ExplanationFrame(context, m_dict, m_theme,
                            frame.paragraphRange(), m_explained, frame.getLine(line)));
            } else if (explain) {
                ExplanationParagraphRange range = new ExplanationParagraphRange(context, frame.paragraphRange());
                range.processExp(m_explained, m_theme, m_dict);
                // The beside-the-words case draws a new frame built from the expanded range,
                // leaving the page item's own frame unchanged. It is wrapped to the element's
                // content width with no height limit.
                m_frames[i] = new TextFrame(context, range);
                m_frames[i].buildLines(m_page.item(i).contentSize(false).width, BoxSize.MAX_WIDTH_HEIGHT, false);
            }
            // Growth is clamped at zero, so a frame that comes out shorter never pulls later items
            // up. For example, 300 rising to 360 adds 60.
            m_extraHeight += Math.max(0, m_frames[i].height() - height);
        }
    }

    /** The element's text as drawn, before the first layout its own frame. */
    private TextFrame frame(int index) {
        // Before the first layout m_frames has length 0, so every index falls back to the item's
        // own frame.
        return index < m_frames.length ? m_frames[index] : m_page.item(index).textFrame();
    }

    private int columnX() {
        // In double-page mode the sub tag 1 render is offset by one render width, into the right
        // column.
        return m_pageSubTag == 1 ? m_context.renderWidth() : 0;
    }

    private BoxOrign textOrign(int index) {
        PageElement element = m_page.item(index);
        ReaderMargin margin = m_context.margin();
        BoxOrign orign = element.contentOrign();
        // Zero when layout has not sized the array yet.
        int shift = index < m_shifts.length ? m_shifts[index] : 0;
        // Shared by drawing and tapping. The x is column, left margin and content origin; the y
        // adds the element's offset and its shift for meanings above it.
        return new BoxOrign(columnX() + margin.left + orign.x, margin.top + orign.y + element.orignYOffset() + shift);
    }

    public void doRender(Canvas canvas, int scrollY) {
        if (m_context == null || m_theme == null)
            return;
        reset(false);
        TextPaintContext context = m_context.renderTextPaintContext();
        int x = columnX();
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(context.parseColor(m_theme.bodyStyle().backgroundColor));
        // The column is filled over the full renderHeight, including the extra height, even when
        // there is no page.
        canvas.drawRect(x, 0, x + m_context.renderWidth(), renderHeight(), m_paint);
        if (m_page == null)
            return;
        m_titleRect = drawHeader(canvas, m_page.title(), m_theme.pageTitleStyle(), false);
        // Shown only when the count is known, as a 1-based index: index 4 of 120 shows "5/120".
        m_pageNumberRect = drawHeader(canvas, m_pageCount > 0 ? (m_pageIndex + 1) + "/" + m_pageCount : "",
                m_theme.pageNumberStyle(), true);
        // The context gets the canvas before any frame draws through it.
        context.setCanvas(canvas);
        for (int i = 0; i < m_page.itemCount(); i++) {
            PageElement element = m_page.item(i);
            BoxOrign text = textOrign(i);
            String background = element.backgroundColor();
            if (background != null && background.length() > 0) {
                BoxOrign orign = element.backgroundOrign();
                BoxSize size = element.backgroundSize();
                BoxOrign content = element.contentOrign();
                // Subtracting the content origin from the text origin gives the element's shifted
                // origin, which the background offset is then added to. For example, text.x 140,
                // content.x 20 and orign.x 10 give left 130.
                int left = text.x - content.x + orign.x, top = text.y - content.y + orign.y;
                m_paint.setColor(context.parseColor(background));
                canvas.drawRect(left, top, left + size.width, top + size.height, m_paint);
            }
            TextFrame frame = frame(i);
            if (frame != null)
                frame.draw(canvas, context, m_theme, text.x, text.y, element.contentSize(false).width, true);
        }
    }

    /**
     * The title (left) or page number (right) in the top margin; where it was drawn.
     */
    private BoxRect drawHeader(Canvas canvas, String text, PageTitleAndNumberStyle style, boolean right) {
        BoxRect rect = new BoxRect();
        ReaderMargin margin = m_context.margin();
        m_paint.setTextSize(style.fontSize);
        m_paint.setTypeface(m_theme.typeface(style.family, false, false));
        m_paint.setColor(m_context.renderTextPaintContext().parseColor(style.fontColor));
        String shown = text == null ? "" : text;
        int width = (int) m_paint.measureText(shown);
        // The title starts at the left margin. The number ends at the right margin: render width
        // 1080, margin 40 and text width 100 give 940, plus the column x.
        int left = columnX() + (right ? m_context.renderWidth() - margin.right - width : margin.left);
        // Centers the line in the top margin: margin 60 and font 24 give top 18 and a baseline at
        // 42. The value is clamped to 0 when the font is taller than the margin.
        int top = Math.max(0, (margin.top - style.fontSize) / 2);
        canvas.drawText(shown, left, top + style.fontSize, m_paint);
        rect.orign = new BoxOrign(left, top);
        rect.size = new BoxSize(width, style.fontSize);
        return rect;
    }

    /**
     * Takes a tap in its column: selects the word under it, if any.
     */
    public boolean onSingleTap(int x, int y, int scrollY) {
        // A tap outside this render's column returns false, leaving it for the other column's
        // render.
        if (m_page == null || m_context == null || x < columnX() || x >= columnX() + m_context.renderWidth())
            return false;
        // Converts the view y to page content coordinates, matching textOrign.
        int contentY = y + scrollY;
        m_selected = null;
        // The old selection is dropped first, so a tap that finds no word leaves nothing selected.
        m_context.renderTextPaintContext().textSelections().clear();
        for (int i = 0; i < m_page.itemCount(); i++) {
            TextFrame frame = frame(i);
            if (frame == null)
                continue;
            BoxOrign orign = textOrign(i);
            int width = m_page.item(i).contentSize(false).width;
            // The hit box uses the drawn frame's height, including any meanings, and the element's
            // content width.
            if (contentY >= orign.y && contentY < orign.y + frame.height() && x >= orign.x && x < orign.x + width) {
                SelectedTextInfo info = frame.selectTextByPosition(m_context.renderTextPaintContext(), x - orign.x,
                        contentY - orign.y, width);
                if (info != null && info.isWordValid()) {
                    m_selected = info;
                    if (info.textWord() != null) {
                        TextPosition position = new TextPosition(info.textWord());
                        // The word is marked as a selection starting and ending at one position,
                        // in the context's shared text selections.
                        m_context.renderTextPaintContext().textSelections().addSelection(new TextSelection(position, position));
                    }
                }
                // Stops at the first element containing the point, whether or not it yielded a
                // valid word.
                break;
            }
        }
        return m_selected != null;
    }

    public SelectedTextInfo selectedTextInfo() {
        return m_selected;
    }

    /**
     * Lays the meanings out again now that the selected word has one.
     */
    public boolean onMarkSelectedWord(String explanation) {
        if (m_selected == null)
            return false;
        // Rebuilds all meanings and shifts, since the new meaning can change line heights and
        // every later element's shift.
        layout();
        return true;
    }

    public boolean clearSelectedText() {
        boolean had = m_selected != null;
        m_selected = null;
        if (m_context != null)
            m_context.renderTextPaintContext().textSelections().clear();
        // Reports whether there was a selection to clear.
        return had;
    }

    public void getRenderWords(Set<String> words) {
        if (m_page != null)
            m_page.getRenderWords(words);
    }

    public BoxRect titleRect() { return m_titleRect; }
    public BoxRect pageNumberRect() { return m_pageNumberRect; }

    public void release() {
        // With no page, a later doRender draws only the column background.
        m_listener = null;
        m_page = null;
    }
}
