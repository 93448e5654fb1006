/*
 * Lays out one paragraph range into lines that fit a given width and height, draws them, and maps
 * touch positions back to words. buildLines creates TextFrameLine objects one at a time, each
 * starting where the previous one ended, until the text or the height runs out. It then writes the
 * stopping point back into the paragraph range. draw and selectTextByPosition walk the same line
 * list from top to bottom with the same alignment offsets, and optional per-line attached frames
 * add height below a line. buildLines must run before the size, draw and selection methods give
 * meaningful results.
 */
package com.zensara.easyread.core.frame;

import android.graphics.Canvas;
import android.util.SparseArray;

import com.zensara.easyread.core.box.BoxOrign;
import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.core.text.TextElement;
import com.zensara.easyread.core.text.TextPaintContext;
import com.zensara.easyread.core.text.TextParagraphRange;
import com.zensara.easyread.core.text.TextStyle;
import com.zensara.easyread.reader.theme.IReaderTheme;

import java.util.ArrayList;
import java.util.List;

public class TextFrame {
    private ArrayList<TextFrameLine> m_lineInfos;  // line info
    private TextParagraphRange m_paragraphRange = null;  //paragrach range

    private BoxSize m_textArea;                     // text frame area
    private TextStyle.TextAlign m_align;            // frame align
    private boolean m_isMaxSizeAssigned;             // whether max width and height is assigned
    private boolean m_isNotFloatImageBox;            // whether the box is not a float image box

    /**
     * Where draw last placed the frame: y is the offset passed to draw and x the leftmost line
     * start, or -1 until a line sets it.
     */
    private BoxOrign m_drawOrign;

    /**
     * Replaced by each call to draw and selectTextByPosition, so lines use the caller's latest
     * context.
     */
    private TextPaintContext m_context;             // the text paint context

    private SparseArray<LineAttachedFrame> m_attachedFrames;    //锚定元素（按行索引）

    private boolean m_wordsXPositionsCounted;         // 用来标识textword的x position是否已经被设置过

    /**
     * No lines exist until buildLines runs.
     */
    public TextFrame(TextPaintContext context, TextParagraphRange paragraphRange) {
        m_context = context;
        m_paragraphRange = paragraphRange;
        m_wordsXPositionsCounted = false;
        m_lineInfos = new ArrayList<TextFrameLine>();
    }

    /**
     * Same as the four-argument form with isNotFloatImageBox set to false.
     */
    public void buildLines(int width, int height, boolean isMaxSizeAssigned) {
        buildLines(width, height, isMaxSizeAssigned, false);
    }

    public void buildLines(int width, int height, boolean isMaxSizeAssigned, boolean isNotFloatImageBox)
    {
        // An empty range builds no lines and leaves the text area unset.
        if (m_paragraphRange.getElementLength() == 0)
            return;

        // A width or height of zero or less means no limit; for example, height 0 becomes
        // Integer.MAX_VALUE.
        int maxWidth = (width > 0) ? width : BoxSize.MAX_WIDTH_HEIGHT;
        int maxHeight = (height > 0) ? height : BoxSize.MAX_WIDTH_HEIGHT;

        m_textArea = new BoxSize(maxWidth, maxHeight);
        m_isMaxSizeAssigned = isMaxSizeAssigned;
        m_isNotFloatImageBox = isNotFloatImageBox;
        // Height still free for further lines; each built line subtracts its own height.
        int leftHeight = maxHeight;

        initAlign();

        int start_index = 0;
        int start_index_char = 0;
        int endIndex = m_paragraphRange.getElementLength();
        TextFrameLine info = null;
        do
        {
            info = processTextLine(start_index, start_index_char, endIndex, leftHeight);
            leftHeight -= info.height();
            // A line that overflows the remaining height, or has no height, is dropped and ends
            // the loop. For example, with 100 free and 40-high lines the remainder goes 60, 20,
            // then -20, keeping two lines.
            if (leftHeight < 0 || info.height() <= 0)
                break;    // cannot build framelines any more:)

            // The next line resumes at the element and character where this one ended, so a line
            // can start partway into an element.
            start_index = info.endElementIndex();
            start_index_char = info.endCharIndex();
            m_lineInfos.add(info);
        } while (info.endElementIndex() < endIndex);

        // Records in the range where the last kept line ended, or 0,0 if no line fit, so the range
        // reflects how much text this frame holds.
        m_paragraphRange.setEndPostion(endElementIndex(), endCharIndex());
    }

    void initAlign()
    {
        // Alignment comes from the first element's style only, and is left when that element has
        // no style.
        m_align = TextStyle.TextAlign.Align_Left;
        TextElement ele = m_paragraphRange.getElement(0);
        TextStyle style = m_paragraphRange.getStyle(ele);
        if (style != null)
            m_align = style.getAlignment();
    }

    private TextFrameLine processTextLine(int startIndex, int startIndexCharIndex, int endIndex, int leftHeight)
    {
        TextFrameLine info = new TextFrameLine(m_context, m_paragraphRange, startIndex, startIndexCharIndex);
        // Only left and natural alignment get justified lines.
        info.setLineJustify(m_align == TextStyle.TextAlign.Align_Left || m_align == TextStyle.TextAlign.Align_Natural);
        // Each line may use the full width but only the height still free; the last argument marks
        // the frame's first line.
        info.buildFrameLine(m_isMaxSizeAssigned, new BoxSize(m_textArea.width, leftHeight), m_isNotFloatImageBox, m_lineInfos.size() == 0);
        return info;
    }

    /**
     * Returns 0 when no line was built; endCharIndex below works the same way.
     */
    private int endElementIndex()
    {
        int index = 0;
        if (m_lineInfos != null && m_lineInfos.size() > 0)
        {
            TextFrameLine info = m_lineInfos.get(m_lineInfos.size() - 1);
            index = info.endElementIndex();
        }
        return index;
    }

    private int endCharIndex()
    {
        int index = 0;
        if (m_lineInfos != null && m_lineInfos.size() > 0)
        {
            TextFrameLine info = m_lineInfos.get(m_lineInfos.size() - 1);
            index = info.endCharIndex();
        }
        return index;
    }

    public TextParagraphRange paragraphRange() {
        return m_paragraphRange;
    }

    public BoxSize textArea() {
        // Returns a copy, so callers cannot resize the frame's area.
        return new BoxSize(m_textArea);
    }

    public boolean wordsXPositionsCounted(){return m_wordsXPositionsCounted;};

    public List<TextFrameLine> getLines()
    {
        return m_lineInfos;
    }

    public TextFrameLine getLine(int index)
    {
        if (index < 0 || index >= m_lineInfos.size())
            return null;
        return m_lineInfos.get(index);
    }

    /**
     * Averages getTextWordHeight rather than height, using integer division: heights 20, 21 and 23
     * give 64/3 = 21. Returns 0 when there are no lines.
     */
    public int averageLineHeight()
    {
        int sum = 0;
        if (m_lineInfos != null && m_lineInfos.size() > 0)
        {
            for (TextFrameLine info : m_lineInfos)
                sum += info.getTextWordHeight();

            return sum / m_lineInfos.size();
        }

        return 0;
    }

    public int lineCount()
    {
        return (m_lineInfos != null) ? m_lineInfos.size() : 0;
    }

    /**
     * Creates the map on first use. Each line holds at most one frame, so a new frame replaces any
     * earlier one.
     */
    public void addLineAttachedFrame(int lineIndext, LineAttachedFrame frame)
    {
        if(m_attachedFrames == null)
            m_attachedFrames = new SparseArray<LineAttachedFrame>();
        m_attachedFrames.remove(lineIndext);
        m_attachedFrames.put(lineIndext, frame);
    }

    public void removeLineAttachedFrame(int lineIndext)
    {
        if(m_attachedFrames != null)
            m_attachedFrames.remove(lineIndext);
    }

    /**
     * Drops the map entirely, so the next add creates a fresh one.
     */
    public void removeAllLineAttachedFrame()
    {
        if(m_attachedFrames != null)
        {
            m_attachedFrames.clear();
            m_attachedFrames = null;
        }
    }

    public LineAttachedFrame getLineAttachedFrame(int lineIndext)
    {
        return m_attachedFrames != null ? m_attachedFrames.get(lineIndext) : null;
    }

    public BoxOrign drawOrign() {
        // Returns a copy; draw must have run first, since that is where the origin is set.
        return new BoxOrign(m_drawOrign);
    }
    /**
     * Compares each line's width with the value kept so far and, when it is larger, keeps that
     * line's width after justification.
     */
    public int width()
    {
        int width = 0;
        if (m_lineInfos != null)
        {
            for (TextFrameLine info : m_lineInfos)
            {
                if (info.width() > width)
                    width = info.widthAfterJustiy();
            }
        }

        return width;
    }

    /**
     * Sums each line's height plus the height of any frame attached under it.
     */
    public int height()
    {
        int height = 0;
        if (m_lineInfos != null)
        {
            int lineIndex = 0;
            for (TextFrameLine info : m_lineInfos)
            {
                height += info.height();
                height += getAttachFrameHeight(lineIndex);
                lineIndex++;
            }
        }
        return height;
    }

    /**
     * Gives 0 when the line has no attached frame.
     */
    private int getAttachFrameHeight(int lineIndex)
    {
        int result = 0;
        LineAttachedFrame attachedFrame = getAttachedFrame(lineIndex);
        if(attachedFrame != null)
            result = attachedFrame.height();
        return result;
    }
    /**
     * 获取attachframe
     * @param lineIndex 行index
     * @return 返回结果，可能为null
     */
    public LineAttachedFrame getAttachedFrame(int lineIndex)
    {
        LineAttachedFrame result = null;
        if(m_attachedFrames != null)
            result = m_attachedFrames.get(lineIndex);
        return result;
    }

    /**
     * select text in draw rect
     * @param x      left x offset
     * @param offset_y top y offset
     * @return word info for user action
     */
    public SelectedTextInfo selectTextByPosition(TextPaintContext context, int x, int offset_y, int width)
    {
        // Keeps the passed context so later line calls use it.
        m_context = context;
        SelectedTextInfo wordInfo = new SelectedTextInfo();
        // Bottom edge of the current line, or of its attached frame, measured from the frame top.
        int base = 0;
        int nLine = 0;
        for (TextFrameLine info : m_lineInfos)
        {
            base += info.height();
            // The first line whose bottom is at or below offset_y is the one hit.
            if (offset_y <= base) {
                // Lines are shifted as in draw: none for left or natural, half the spare width for
                // center, and all of it for right. For example, width 300 and a 200-wide line give
                // 50 or 100.
                if (m_align == TextStyle.TextAlign.Align_Left || m_align == TextStyle.TextAlign.Align_Natural) {
                    wordInfo = info.findText(0, x, base);
                } else if (m_align == TextStyle.TextAlign.Align_Center) {
                    wordInfo = info.findText((width - info.width())/2, x, base);
                } else if (m_align == TextStyle.TextAlign.Align_Right) {
                    wordInfo = info.findText(width - info.width(), x, base);
                }

                break;
            }
            base += getAttachFrameHeight(nLine);
            if(offset_y <= base)
                break;
            ++nLine;
        }
        // Still empty when y lies below every line.
        return wordInfo;
    }

    public void draw(Canvas canvas, TextPaintContext context, IReaderTheme theme, int x, int offset_y, int width,
                     boolean drawAttached)
    {
        if (m_lineInfos == null)
            return;

        // y is the top offset; x stays -1 until the first line is placed.
        m_drawOrign = new BoxOrign(-1, offset_y);

        m_context = context;
        m_context.setCanvas(canvas);

        // Running baseline: each line adds its baseHeight before drawing and its descent
        // afterwards, so the next line starts below it.
        int baseHeight = offset_y;
        int nLine = 0;
        for (TextFrameLine info : m_lineInfos)
        {
            info.setTextPaintContext(m_context);
            baseHeight += info.baseHeight();

            int x_draw = x;
            if (m_align == TextStyle.TextAlign.Align_Left || m_align == TextStyle.TextAlign.Align_Natural)
            {
                info.drawTextLine(theme, x_draw, baseHeight);
                // Left-aligned lines all start at x.
                m_drawOrign.x = x_draw;
            }
            else if (m_align == TextStyle.TextAlign.Align_Center)
            {
                // Centers the line in width; with x 10, width 300 and a 200-wide line this gives
                // 60, and right alignment below gives 110.
                x_draw = x + (width - info.width())/2;
                info.drawTextLine(theme, x_draw, baseHeight);
                // Keeps the leftmost start among centered or right-aligned lines.
                if (m_drawOrign.x < 0)
                    m_drawOrign.x = x_draw;
                else
                    m_drawOrign.x =  Math.min(m_drawOrign.x, x_draw);
            }
            else if (m_align == TextStyle.TextAlign.Align_Right)
            {
                x_draw = x + width - info.width();
                info.drawTextLine(theme,x + width - info.width(), baseHeight);
                if (m_drawOrign.x < 0)
                    m_drawOrign.x = x_draw;
                else
                    m_drawOrign.x =  Math.min(m_drawOrign.x, x_draw);
            }

            // The attached frame is drawn at the line's x and baseline. Its height pushes later
            // lines down before the descent is added.
            if(drawAttached) {
                LineAttachedFrame ragatta = getAttachedFrame(nLine);
                if (ragatta != null) {
                    ragatta.draw(canvas, context, x_draw, baseHeight);
                    baseHeight += ragatta.height();
                }
            }
            baseHeight += info.descent();
            nLine++;
        }

        // Set only after a draw pass completes and never reset to false.
        m_wordsXPositionsCounted = true;
    }
}
