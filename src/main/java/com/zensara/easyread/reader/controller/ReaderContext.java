/*
 * Holds the display-dependent settings the reader lays text out with: one paint context for
 * splitting text and one for rendering, the render area size, page margins and display flags.
 * setTheme pushes a theme into both contexts, then refreshes margins and font family from it.
 * onThemeChanged repeats that refresh and tells both contexts their font range changed. hashCode
 * folds the layout-affecting settings into one number.
 */
package com.zensara.easyread.reader.controller;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.zensara.easyread.book.datapage.DataPageElementStyle;
import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.core.text.TextPaintContext;
import com.zensara.easyread.reader.theme.IReaderTheme;
import com.zensara.easyread.reader.theme.ReaderMargin;
import com.zensara.easyread.util.metric.ElementMetric;

public class ReaderContext {

    public ReaderContext(Activity activity) {
        m_activity = activity;

        // Both contexts are built from the current display metrics; only the boolean flag passed
        // to TextPaintContext differs.
        m_textSplitContext = new TextPaintContext(this.createMetric(activity, false), false);
        m_textRenderContext = new TextPaintContext(this.createMetric(activity, true), true);

        m_renderHeight = 0;
        m_renderWidth = 0;
        // Default margins are 10sp left and right and 18sp top and bottom, converted to pixels
        // with the render metric, until a theme replaces them.
        m_margin = new ReaderMargin(renderMetric().pxFontSizeFromSp(10), renderMetric().pxFontSizeFromSp(18),
                renderMetric().pxFontSizeFromSp(10), renderMetric().pxFontSizeFromSp(18));

        m_linkShowUnderLine = true;
        m_showMultiPage = true;
    }

    private ElementMetric createMetric(Activity activity, boolean forRender) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return new ElementMetric(displayMetrics, 30);
    }

    public Activity activity() {
        return m_activity;
    }

    /**
     * The order matters: both contexts get the theme before margins and family are read from it.
     */
    public void setTheme(IReaderTheme theme) {
        m_theme = theme;

        m_textSplitContext.setTheme(m_theme);
        m_textRenderContext.setTheme(m_theme);

        this.onMarginChanged();
        this.onFamilyChanged();
    }

    public void onMarginChanged() {
        // Does nothing until a theme is set. It copies the theme's margin values into a new object
        // rather than keeping the theme's own.
        if(m_theme != null) {
            ReaderMargin readerMargin = m_theme.bodyStyle().margin;
            m_margin = new ReaderMargin(readerMargin.left, readerMargin.top, readerMargin.right, readerMargin.bottom);
        }
    }

    public void onFamilyChanged() {
        if(m_theme != null) {
            m_textSplitContext.setFontFamily(m_theme.bodyStyle().family);
            m_textRenderContext.setFontFamily(m_theme.bodyStyle().family);
        }
    }

    public TextPaintContext renderTextPaintContext() {
        return m_textRenderContext;
    }
    public ElementMetric renderMetric() {
        return m_textRenderContext.metric();
    }


    public TextPaintContext splitTextPaintContext() {
        return m_textSplitContext;
    }
    public ElementMetric splitMetric() {
        return m_textSplitContext.metric();
    }

    public int renderWidth() {
        return m_renderWidth;
    }
    public void setRenderWidth(int width) {
        m_renderWidth = width;
    }

    public int renderHeight() {
        return m_renderHeight;
    }
    public void setRenderHeight(int height) {
        m_renderHeight = height;
    }

    /**
     * The image size limit is stored only on the split context.
     */
    public BoxSize imgMaxSize() {
        return m_textSplitContext.imgMaxSize();
    }
    public void setImgMaxSize(BoxSize size) {
        m_textSplitContext.setImgMaxSize(size);
    }

    public ReaderMargin margin() {
        return m_margin;
    }

    public boolean linkShowUnderLine() {
        return m_linkShowUnderLine;
    }
    public void setLinkShowUnderLine(boolean show) {
        m_linkShowUnderLine = show;
    }

    /**
     * Needs a theme set through setTheme; the flag is read from the theme on each call.
     */
    public boolean showExplanation() {
        return m_theme.explanationStyle().showExplanation;
    }
    public boolean showMultiPage() {
        return m_showMultiPage;
    }
    public void setShowMultiPage(boolean show) {m_showMultiPage = show;}

    public com.zensara.easyread.reader.theme.ExplanationStyle.EXP_DIRECTION explanationDirection() {
        return m_theme.explanationStyle().direction;
    }

    public int parseColor(String color) {
        return m_textSplitContext.parseColor(color);
    }

    public int incrementHeightForFloatBox() {
        return 24;
    }

    /**
     * Margins and family are refreshed first, then both contexts react to the font range change;
     * onFontRangeChanged runs the same steps.
     */
    public void onThemeChanged() {
        onMarginChanged();
        onFamilyChanged();

        m_textSplitContext.onFontRangeChanged();
        m_textRenderContext.onFontRangeChanged();
    }

    public void onFontRangeChanged() {
        onThemeChanged();
    }

    /**
     * Joins render size, margins, line and paragraph spacing, the multi-page flag, font size and,
     * unless CSS font families are in use, the font family into a dash-separated string, then
     * hashes it. Contexts with equal settings therefore give equal codes.
     */
    @Override
    public int hashCode() {
        ReaderMargin margin = this.margin();

        String hashString = this.renderWidth() + "-" + this.renderHeight();
        hashString += "-" + margin.left + "-" + margin.right;
        hashString += "-" + margin.top + "-" + margin.bottom;

        hashString += "-" + this.splitTextPaintContext().lineSpacePercent() + "-" + this.splitTextPaintContext().paragraphSpacePercent();
        hashString += "-" + (this.showMultiPage() ? 1 : 0);
        hashString += "-" + this.splitTextPaintContext().currentFontSize();
        // With CSS families in use this part stays empty, so a family change leaves the hash
        // unchanged.
        hashString += "-" + (DataPageElementStyle.g_useCssFontFamily ? "" : this.splitTextPaintContext().fontFamily());

        return hashString.hashCode();
    }

    private Activity m_activity;
    private TextPaintContext m_textSplitContext;
    private TextPaintContext m_textRenderContext;
    private int m_renderWidth;
    private int m_renderHeight;
    private ReaderMargin m_margin;
    private boolean m_linkShowUnderLine;
    private boolean m_showMultiPage;

    private IReaderTheme m_theme;
}
