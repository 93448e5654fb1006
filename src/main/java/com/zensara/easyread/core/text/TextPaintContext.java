/*
 * Holds the Android paints and font, colour and size state used to measure and draw a reader
 * page's text, lines, filled rectangles, images and list bullets. Font sizes come from CSS strings
 * or tag names, resolved through the theme's font size range and the ElementMetric, then scaled by
 * a percentage difference. setFont records the current family, size and style and clears the
 * cached space width, string height and descent, which the getters recompute on demand. Drawing
 * does nothing until setCanvas supplies a canvas, while measuring works without one. Methods that
 * read the theme without a null check need setTheme to have been called first.
 */
package com.zensara.easyread.core.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.zensara.easyread.book.stylesheet.StyleSheetUtil;
import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.reader.theme.BodyStyle;
import com.zensara.easyread.reader.theme.IReaderTheme;
import com.zensara.easyread.util.metric.ElementMetric;
import com.zensara.easyread.util.metric.ElementSize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextPaintContext {
    /**
     * initPaints must run before resetFont because it sets m_textColor to "", and setTextColor
     * calls equals on that field. resetFont runs before any theme exists, so the typeface stays
     * the Paint default and the size comes from the metric.
     */
    public TextPaintContext(ElementMetric metric, boolean forRender) {
        m_metric = metric;
        m_forRender = forRender;
        m_textSelections = new TextSelections();
        initPaints();
        initTagFontSizes();
        initTagFontColors();
        resetFont();
    }

    private void initPaints() {
        final Paint textPaint = m_textPaint;
        textPaint.setLinearText(false);
        textPaint.setAntiAlias(true);
        // The kerning flag is ORed into the existing flags so the anti-alias flag set just above
        // is kept.
        textPaint.setFlags(textPaint.getFlags() | Paint.DEV_KERN_TEXT_FLAG);
        m_textColor = "";
        m_linePaint.setStyle(Paint.Style.STROKE);
    }

    private void initTagFontSizes() {
        m_tagFontSizes = new HashMap<String, Integer>();
        // Values are in sp and are converted by pxFontSizeFromSp in getFontSizeByTag. The
        // "default" entry is only added by onFontRangeChanged.
        m_tagFontSizes.put("pageTitle", 14);
        m_tagFontSizes.put("h1", 24);
        m_tagFontSizes.put("h2", 20);
        m_tagFontSizes.put("h3", 18);
    }

    private void initTagFontColors() {
        m_tagFontColors = new HashMap<String, String>();
        m_tagFontColors.put("default", "black");
        m_tagFontColors.put("a", "#666666");
        m_tagFontColors.put("pageTitle", "#777777");
    }

    /**
     * Resets the text colour to the theme default, then pushes the theme's current size to the
     * metric and records the "default" tag size.
     */
    public void setTheme(IReaderTheme theme) {
        m_theme = theme;
        m_textPaint.setColor(parseColor(defaultFontColor()));
        onFontRangeChanged();
    }
    public IReaderTheme theme() { return m_theme; }
    public void onFontRangeChanged() {
        m_metric.setDefaultFontSize(currentFontSize());
        // getFontSizeByTag falls back on this "default" entry for tags that have no size of their
        // own.
        m_tagFontSizes.put("default", m_theme.fontSizeRange().defaultFontSize());
    }

    public int lineSpacePercent() {
        // 100 percent, meaning unscaled spacing, when no theme is set.
        return m_theme != null ? m_theme.bodyStyle().lineSpacePercent : 100;
    }
    public int paragraphSpacePercent() {
        return m_theme != null ? m_theme.bodyStyle().paragraphSpacePercent : 100;
    }

    public TextSelections textSelections(){
    	return m_textSelections;
    }

    public boolean forRender() { return m_forRender; }

    public ElementMetric metric() { return m_metric; }

    // explanationPaggingTop config
    public int explanationPaggingTop() { return m_metric.dip2px(m_theme.bodyStyle().explanationPaggingTop); }
    /**
     * Converts the theme's dip value to pixels through the metric; needs a theme.
     */
    public int explanationPaggingBottom() { return m_metric.dip2px(m_theme.bodyStyle().explanationPaggingBottom); }
    public String firstLineIndent() { return m_theme.bodyStyle().firstLineIndent; }

    public void setCanvas(Canvas canvas) {
        m_canvas = canvas;
    }

    public void setUseDiffSize(boolean value) {
        m_useDiffSize = value;
    }

    public Map<String, Integer> fontSizes() {
        return m_tagFontSizes;
    }

    public void setFontSizeByTag(String tag, int fontSize) {
        m_tagFontSizes.put(tag, fontSize);
    }

    /**
     * Reads the theme's range, unlike getCurrentFontSize, which returns the size last passed to
     * setFont.
     */
    public int currentFontSize() { return m_theme.fontSizeRange().currentFontSize(); }

    // return px
    public int getFontSizeByCss(String fontSize) {
        // The difference is a percentage taken from the theme's range and is applied only while
        // m_useDiffSize is true.
        return getFontSizeByCss(fontSize, m_useDiffSize ? getDiffFontSize() : 0);
    }
    // return px
    public int getFontSizeByCss(String fontSize, int diff) {
        // Stays 0 for a null or empty value, so the result is then 0 whatever the difference.
        int pixelSize = 0;
        if (fontSize != null && fontSize.length() > 0) {
            // A leading digit marks a length such as "12px" or "1.2em", which the metric resolves.
            // Anything else is treated as a keyword.
            if (Character.isDigit(fontSize.charAt(0))) {
                ElementSize size = StyleSheetUtil.parseSize(fontSize);
                pixelSize = m_metric.getLength(size, ElementMetric.MetricType.LENGTH_FONT_SIZE);
            } else {
                // Keywords pick a fixed index in the theme's sp list. With 9 entries, medium is
                // index 4, large 5, x-large 6 and xx-large 7, so indices 0 and 8 are reached only
                // through smaller and larger. An unrecognised keyword keeps the current size.
                final List<Integer> fontSizes = m_theme.fontSizeRange().fontSizes();
                int spFontSize = currentFontSize();
                if (fontSize.compareToIgnoreCase("xx-small") == 0) {
                    spFontSize = fontSizes.get(1);
                } else if (fontSize.compareToIgnoreCase("x-small") == 0) {
                    spFontSize = fontSizes.get(2);
                } else if (fontSize.compareToIgnoreCase("small") == 0) {
                    spFontSize = fontSizes.get(3);
                } else if (fontSize.compareToIgnoreCase("medium") == 0) {
                    spFontSize = fontSizes.get(fontSizes.size() / 2);
                } else if (fontSize.compareToIgnoreCase("large") == 0) {
                    spFontSize = fontSizes.get(fontSizes.size() - 4);
                } else if (fontSize.compareToIgnoreCase("x-large") == 0) {
                    spFontSize = fontSizes.get(fontSizes.size() - 3);
                } else if (fontSize.compareToIgnoreCase("xx-large") == 0) {
                    spFontSize = fontSizes.get(fontSizes.size() - 2);
                } else if (fontSize.compareToIgnoreCase("smaller") == 0) {
                    // Relative sizes step one index from the current one; at either end of the
                    // range the index is held at that end.
                    spFontSize = fontSizes.get(Math.max(m_theme.fontSizeRange().curFontSizeIndex() - 1, 0));
                } else if (fontSize.compareToIgnoreCase("larger") == 0) {
                    spFontSize = fontSizes.get(Math.min(m_theme.fontSizeRange().curFontSizeIndex() + 1, fontSizes.size() - 1));
                } else if (fontSize.compareToIgnoreCase("inherit") == 0
                        || fontSize.compareToIgnoreCase("auto") == 0) {
                    spFontSize = fontSizes.get(m_theme.fontSizeRange().curFontSizeIndex());
                }
                // Only the keyword path yields sp, so only it converts here.
                pixelSize = m_metric.pxFontSizeFromSp(spFontSize);
            }
        }
        // Integer arithmetic: 20 px with diff 10 gives 20*10/100 + 20 = 22; with diff -15 it gives
        // -300/100 + 20 = 17.
        return pixelSize * diff / 100 + pixelSize;
    }
    // return px
    public int getFontSizeByTag(String tag, String fontSize) {
    	int diff = m_useDiffSize ? getDiffFontSize() : 0;
        if (fontSize != null && fontSize.length() > 0) {
            return getFontSizeByCss(fontSize, diff);
        }

        final Integer sp = m_tagFontSizes.get(tag);
        if (sp != null) {
            return m_metric.pxFontSizeFromSp(sp.intValue() + sp.intValue() * diff / 100);
        }
        final Integer defaultSP = m_tagFontSizes.get("default");
        return m_metric.pxFontSizeFromSp(defaultSP.intValue() + defaultSP.intValue() * diff / 100);
    }
    public int getDiffFontSize() { return m_theme.fontSizeRange().getDiffFontSize(); }
    /**
     * The pixel size last passed to setFont.
     */
    public int getCurrentFontSize() { return m_fontSize; }

    public String defaultFontColor() {
        // With no theme this gives "black" from the tag colour table.
        return m_theme != null ? m_theme.bodyStyle().defaultFontColor : fontColorByTag("default");
    }
    public String fontColorByTag(String tag) {
        // Unknown tags yield "", which setTextColor treats as the default colour.
        return m_tagFontColors.containsKey(tag) ? m_tagFontColors.get(tag) : "";
    }
    public void setFontColorByTag(String tag, String color) {
        m_tagFontColors.put(tag, color);
    }


    public String fontFamily() {
        return m_fontFamily;
    }

    public void setFontFamily(String family) {
        // Null or empty names are ignored. A new name becomes the default and is applied at once,
        // keeping the current size and style, unless it is already the current family.
        if (family != null && family.length() != 0) {
            m_defaultFontFamily = family;
            if (!m_fontFamily.equals(m_defaultFontFamily)) {
                setFont(m_defaultFontFamily, m_fontSize, m_fontIsBold, m_fontIsItalic);
            }
        }
    }


    public void resetMetric() {
        m_metric.reset();
    }

    /**
     * Returns the text colour to the default, resets the metric, then selects the default family
     * at the metric's size, neither bold nor italic.
     */
    public void resetFont() {
        setTextColor("");
        m_metric.reset();
        setFont(m_defaultFontFamily, m_metric.currentFontSize(), false, false);
    }

    public final void setFont(String family, int size, boolean bold, boolean italic) {
        // A null family leaves the family unchanged. An empty family reverts to the default
        // family. Any other value becomes the current family.
        if (family != null && !m_fontFamily.equals(family)) {
            if (family.length() > 0) {
                m_fontFamily = family;
                m_resetFont = true;
            } else if (!m_fontFamily.equals(m_defaultFontFamily)) {
                m_fontFamily = m_defaultFontFamily;
                m_resetFont = true;
            }
            if (m_resetFont && m_theme != null)  m_textPaint.setTypeface(m_theme.typeface(family, bold, italic));
        }
        // A size change alone only resizes the paint and keeps the current typeface.
        if (m_fontSize != size) {
            m_fontSize = size;
            m_textPaint.setTextSize(size);
            m_resetFont = true;
        }
        boolean styleChanged = false;
        if (m_fontIsBold != bold) {
            m_fontIsBold = bold;
            m_resetFont = true;
            styleChanged = true;
        }
        if (m_fontIsItalic != italic) {
            m_fontIsItalic = italic;
            m_resetFont = true;
            styleChanged = true;
        }
        // A bold or italic change with the same family still fetches a new typeface for the
        // current family.
        if (styleChanged && m_theme != null) m_textPaint.setTypeface(m_theme.typeface(m_fontFamily, bold, italic));
        // -1 marks the cached space width, height and descent as not computed, so the next getter
        // measures again with the new font.
        if (m_resetFont) {
            m_resetFont = false;
            mySpaceWidth = -1;
            myStringHeight = -1;
            myDescent = -1;
        }
    }

    public BoxSize imgMaxSize() {
        return m_imgMaxSize;
    }

    public void setImgMaxSize(BoxSize size) {
        m_imgMaxSize = size;
    }

    /**
     * Handles "rgb(r, g, b)" itself and passes other strings, such as "#666666" or "black", to
     * Color.parseColor. For example, "rgb(255, 0, 0)" is cut to "255, 0, 0" and split into three
     * parts, giving opaque red. A wrong part count or any parse failure returns 0, which is
     * transparent black. The argument must not be null.
     */
    public int parseColor(String color) {
        int cl = 0;
        if (color.indexOf("rgb(") == 0 && color.endsWith(")")) {
            try {
                final String[] rgb = color.substring(4, color.length() - 1).split(",");
                if (rgb.length == 3) {
                	int r = Integer.parseInt(rgb[0].trim());
                    int g = Integer.parseInt(rgb[1].trim());
                    int b = Integer.parseInt(rgb[2].trim());
                	cl = Color.rgb(r, g,  b);
                }
            } catch(Exception e) {

            }
        } else {
        	try{
        		cl = Color.parseColor(color);
        	}catch(Exception e){

        	}
        }
        return cl;
    }

    public void setTextColor(String color) {
        // Null is ignored, and repeating the same string skips reparsing.
        if (color != null && !m_textColor.equals(color)) {
            m_textColor = color;
            if (m_textColor.length() > 0) {
                m_textPaint.setColor(parseColor(m_textColor));
            } else {
                m_textPaint.setColor(parseColor(defaultFontColor()));
            }
        }
    }

    public void setLineColor(String color) {
        m_linePaint.setColor(parseColor(color));
    }

    public void setLineWidth(int width) {
        m_linePaint.setStrokeWidth(width);
    }

    public void setFillColor(String  color) {
        m_fillPaint.setColor(parseColor(color));
    }

    public final int getStringWidth(String s) {
        return getStringWidth(s.toCharArray(), 0, s.length());
    }
    /**
     * Soft hyphens (U+00AD) are invisible break points, so they are stripped before measuring.
     * Adding 0.5 before truncating rounds to the nearest pixel: 12.4 becomes 12 and 12.6 becomes
     * 13.
     */
    public int getStringWidth(char[] s, int offset, int length) {
        boolean hasSoftHyphen = false;
        for (int i = offset; i < offset + length; i++) {
            if (s[i] == 0xad) {
                hasSoftHyphen = true;
                break;
            }
        }
        if (!hasSoftHyphen) {
            // The usual case, with no soft hyphen, measures without building a filtered copy.
            return (int) (0.5f + m_textPaint.measureText(new String(s, offset, length)));
        } else {
            final char[] buffer = new char[length];
            int len = 0;
            for (int i = offset; i < offset + length; i++) {
                final char chr = s[i];
                if (chr != 0xad) { // soft hyphen
                    buffer[len++] = chr;
                }
            }
            return (int) (0.5f + m_textPaint.measureText(buffer, 0, len));
        }
    }


    protected int getSpaceWidthInternal() {
        // These measure with the current paint. The public getters cache their results until
        // setFont clears them.
        return (int) (0.5f + m_textPaint.measureText(" ", 0, 1));
    }

    protected int getStringHeightInternal() {
        return (int) (0.5f + m_textPaint.getTextSize());
    }

    protected int getDescentInternal() {
        return (int) (0.5f + m_textPaint.descent());
    }

    /**
     * fillRectangle's inclusive corners make the filled area one pixel wider and taller than width
     * and height.
     */
    public void drawSelectedRect(int x, int y, int width, int height, String bgColor) {
        setFillColor(bgColor);
        fillRectangle(x, y, x + width, y + height);
    }

    /**
     * y is the bottom of the line, so the baseline is drawn one descent above it. Soft hyphens are
     * stripped the same way as in getStringWidth, so the drawn width matches the measured width.
     */
    public void drawString(int x, int y, char[] s, int offset, int length) {
        if (m_canvas == null) {
            return;
        }

        boolean hasSoftHyphen = false;
        for (int i = offset; i < offset + length; i++) {
            if (s[i] == 0xad) {
                hasSoftHyphen = true;
                break;
            }
        }
        if (!hasSoftHyphen) {
            m_canvas.drawText(s, offset, length, x, y - getDescent(), m_textPaint);
        } else {
            final char[] buffer = new char[length];
            int len = 0;
            for (int i = offset; i < offset + length; i++) {
                final char chr = s[i];
                if (chr != 0xad) {
                    buffer[len++] = chr;
                }
            }
            m_canvas.drawText(buffer, 0, len, x, y - getDescent(), m_textPaint);
        }
    }

    /**
     * Computed lazily; setFont resets it to -1 whenever the font changes.
     */
    public final int getSpaceWidth() {
        if( mySpaceWidth == -1 ) {
            mySpaceWidth = getSpaceWidthInternal();
        }
        return mySpaceWidth;
    }

    public final int getStringHeight() {
        if (myStringHeight == -1) {
            myStringHeight = getStringHeightInternal();
        }
        return myStringHeight;
    }

    public final int getDescent() {
        if (myDescent == -1) {
            myDescent = getDescentInternal();
        }
        return myDescent;
    }

    public final void drawString(int x, int y, String s) {
        drawString(x, y, s.toCharArray(), 0, s.length());
    }

    /**
     * Anti-aliasing is switched off for a crisp line, and both endpoints are drawn as points so
     * they are always covered. The paint is left with anti-aliasing on afterwards.
     */
    public void drawLine(int x0, int y0, int x1, int y1) {
        if (m_canvas == null) return;

        m_linePaint.setAntiAlias(false);
        m_canvas.drawLine(x0, y0, x1, y1, m_linePaint);
        m_canvas.drawPoint(x0, y0, m_linePaint);
        m_canvas.drawPoint(x1, y1, m_linePaint);
        m_linePaint.setAntiAlias(true);
    }

    /**
     * Corners may come in any order and are inclusive. For example, (5,5) and (2,8) become left 2,
     * top 5, right 5, bottom 8, and the fill is drawRect(2,5,6,9).
     */
    public void fillRectangle(int x0, int y0, int x1, int y1) {
        if (m_canvas == null) return;

        final int left;
        final int right;
        final int top;
        final int bottom;

        if (x1 >= x0) {
            left = x0;
            right = x1;
        } else {
            left = x1;
            right = x0;
        }
        if (y1 >= y0) {
            top = y0;
            bottom = y1;
        } else {
            top = y1;
            bottom = y0;
        }

        m_canvas.drawRect(left, top, right + 1, bottom + 1, m_fillPaint);
    }

    /**
     * A stored render size is returned at once. A size is computed only when a constraint is given
     * and none is stored. With no constraint the stored value, possibly null, is returned.
     */
    public BoxSize imageSize(ImageData img, BoxSize contrainSize, BoxSize maxSize, boolean increaseImageSize) {
        BoxSize size = new BoxSize(0, 0);
        final BoxSize iSize = img.renderSize();
        if (contrainSize != null && iSize == null) {
            final Bitmap bitmap = img.getData();
            if (bitmap != null && contrainSize != null) {
                // The constraint becomes the limit. A very short constraint, with height times 4
                // below the maximum image height, has its height raised to half that maximum: with
                // 2048, a height of 400 becomes 1024.
                if (maxSize == null) {
                    maxSize = new BoxSize(contrainSize);
                    if (maxSize.height < m_imgMaxSize.height && maxSize.height * 4 < m_imgMaxSize.height) {
                        maxSize.height = m_imgMaxSize.height / 2;
                    }
                }

                // get real image size
                size.width = bitmap.getWidth();
                size.height = bitmap.getHeight();

                // Small images are scaled from dip to px. If the scaled width stays under 400, the
                // later stretch to full width is turned off.
                if (increaseImageSize) {
                    if (m_metric.dip2px(size.width) < 400) {
                        size.width = m_metric.dip2px(size.width);
                        size.height = m_metric.dip2px(size.height);
                        increaseImageSize = false;
                    }
                }

                // scale image size
                if (size.width >= maxSize.width) {
                    size.width = maxSize.width;
                    size.height = size.width * bitmap.getHeight() / bitmap.getWidth();
                    if (size.height > maxSize.height) {
                        size.height = maxSize.height;
                        size.width = size.height * bitmap.getWidth() / bitmap.getHeight();
                    }
                } else if (size.height >= maxSize.height) {
                    size.height = maxSize.height;
                    size.width = size.height * bitmap.getWidth() / bitmap.getHeight();
                    if (size.width > maxSize.width) {
                        size.width = maxSize.width;
                        size.height = size.width * bitmap.getHeight() / bitmap.getWidth();
                    }
                } else if (increaseImageSize) {
                    size.width = maxSize.width;
                    size.height = size.width * bitmap.getHeight() / bitmap.getWidth();
                    if (size.height > maxSize.height) {
                        size.height = maxSize.height;
                        size.width = size.height * bitmap.getWidth() / bitmap.getHeight();
                    }
                }
                // A size taller than the constraint is returned but not stored, so the next call
                // computes it again. The bitmap is released once it has been measured.
                if (size.height <= contrainSize.height) {
                    img.setRenderSize(size);
                }
                img.release();
            } else if (img.src().compareToIgnoreCase(":li-prefix") == 0) {
                size.width = 10; // FIXME: use size bigger than font size
                size.height = 10;
                img.setRenderSize(size);
            } else if (img.src().length() > 0) {
                size.width = 16; // FIXME: use default image size
                size.height = 16;
                img.setRenderSize(size);
            }
        } else {
            size = iSize;
        }

        return size;
    }
    /**
     * The bitmap is scaled into a box whose bottom edge is y and is released afterwards. A
     * ":li-prefix" bullet is drawn as a circle in the default font colour, centred in its box.
     * This changes the fill paint's colour, which stays set for later fills.
     */
    public void drawImage(int x, int y, ImageData img) {
        final Bitmap bitmap = img.getData();
        if (bitmap != null) {
            if (img.renderSize() != null) {
                final Rect dstRect = new Rect(x, y - img.renderSize().height,
                        x + img.renderSize().width, y);

                if (m_canvas != null) {
                    m_canvas.drawBitmap(bitmap, null, dstRect, null);
                }
            } else {
                Log.e("test", "error in drawImage");
            }
            img.release();
        } else {
            if (img.src().compareToIgnoreCase(":li-prefix") == 0) {
                if (img.renderSize() != null) {
                    m_fillPaint.setColor(parseColor(defaultFontColor()));
                    if (m_canvas != null) {
                        m_canvas.drawCircle(x + img.renderSize().width / 2,
                                y - img.renderSize().height / 2, getLiRadius(), m_fillPaint);
                    }
                } else {
                    Log.e("test", "error in drawImage");
                }
            }
        }
    }

    private int getLiRadius() {
        // One seventh of the current pixel font size, clamped to 3..10: size 28 gives 4, size 14
        // gives 2 and is raised to 3, size 84 gives 12 and is lowered to 10.
        int r = m_fontSize / 7;
        if (r < 3) {
            r = 3;
        } else if (r > 10) {
            r = 10;
        }
        return r;
    }

    /**
     * y is the bottom edge of the image, as in the other drawImage.
     */
    public void drawImage(int x, int y, int width, int height, Bitmap bitmap) {
        if (m_canvas == null || bitmap == null) {
            return;
        }

        final Rect loc = new Rect(x, y - height, x + width, y);
        m_canvas.drawBitmap(bitmap, null, loc, null);
    }

    private Canvas m_canvas;

    /**
     * Starts true, so the first setFont clears the caches even if nothing differs.
     */
    private boolean m_resetFont = true;

    /**
     * Used when setFont receives an empty family.
     */
    private String m_defaultFontFamily = "Droid Sans";
    /**
     * Starts empty so the first non-empty family counts as a change.
     */
    private String m_fontFamily = "";
    private int m_fontSize;
    private boolean m_fontIsBold = false;
    private boolean m_fontIsItalic = false;

    private boolean m_useDiffSize = true;

    /**
     * Upper bound that imageSize uses to raise the limit for very short constraints.
     */
    private BoxSize m_imgMaxSize = new BoxSize(2048, 2048);

    private final Paint m_textPaint = new Paint();
    private String m_textColor;

    private final Paint m_linePaint = new Paint();
    private final Paint m_fillPaint = new Paint();

    /**
     * -1 means not yet measured for the current font.
     */
    private int mySpaceWidth = -1;
    private int myStringHeight = -1;
    private int myDescent = -1;

    private ElementMetric m_metric;
    private final boolean m_forRender;

    /**
     * Tag to sp size; the "default" key is added when the theme's range changes.
     */
    private Map<String, Integer> m_tagFontSizes;
    /**
     * Tag to colour string in any form parseColor accepts.
     */
    private Map<String, String> m_tagFontColors;

    private TextSelections m_textSelections;
    private IReaderTheme m_theme;
}
