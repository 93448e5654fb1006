/*
 * Converts sizes given in an ElementSize unit into whole pixels for one display, using its
 * DisplayMetrics, a font x-height, and a font size and container width and height that callers set
 * beforehand. getLength switches on the unit. Relative units read the stored current font size,
 * the x-height, or a container dimension that fullSize picks from the MetricType. Absolute units
 * go through TypedValue.applyDimension. Call setDefaultFontSize before asking for em lengths,
 * since both font sizes stay 0 until then, and call setFullWidthAndHeight before asking for width
 * or height percentages, which are otherwise taken of 0.
 */
package com.zensara.easyread.util.metric;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ElementMetric {
	public enum MetricType {
		LENGTH_ELEMENT_WIDTH,
		LENGTH_ELEMENT_HEIGHT,
		LENGTH_FONT_SIZE,
	}
	
    private DisplayMetrics m_displayMetrics;
    private int m_fontXHeight;
    
    private int m_defaultFontSize;          // defined in px
    /**
     * Em units and font-size percentages scale against this value; reset copies the default back
     * into it.
     */
    private int m_currentFontSize;          // defined in px
    private int m_fullWidth;                // defined in px
    private int m_fullHeight;               // defined in px
    
    public ElementMetric(DisplayMetrics dm, int fontXHeight) {
        m_displayMetrics = dm;
        m_fontXHeight = fontXHeight;
        
        m_fullWidth = 0;
        m_fullHeight = 0;
    }

    public ElementMetric(DisplayMetrics dm) {
        m_displayMetrics = dm;
        // Without an explicit x-height, ex lengths are measured against 30 px.
        m_fontXHeight = 30;
        
        m_fullWidth = 0;
        m_fullHeight = 0;
   }
    
    
    /**
     * Adding 0.5 before the int cast rounds to nearest: density 2.0 and 10.3 dp give 20.6 + 0.5 =
     * 21.1, so 21.
     */
    public int dip2px(float dpValue) {
        final float scale = m_displayMetrics.density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    public int px2dip(float pxValue) {
        final float scale = m_displayMetrics.density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Takes the size in sp, converts it once with scaledDensity, and also resets the current size
     * to that pixel value.
     */
    public void setDefaultFontSize(int spFontSize) {
        m_defaultFontSize = pxFontSizeFromSp(spFontSize);
        m_currentFontSize = m_defaultFontSize;
    }
    
    public int defaultFontSize() {
        return m_defaultFontSize;
    }
    
    public void reset() {
        m_currentFontSize = m_defaultFontSize;
    }
    
    /**
     * Takes pixels, unlike setDefaultFontSize, which takes sp.
     */
    public void setCurrentFontSize(int pxFontSize) {
        m_currentFontSize = pxFontSize;
    }
    
    public int currentFontSize() {
        return m_currentFontSize;
    }
    
    public int pxFontSizeFromSp(int spSize) {
        return (int) (spSize * m_displayMetrics.scaledDensity + 0.5f);
    }
    
    public void setFullWidthAndHeight(int fullWidth, int fullHeight) {
        m_fullWidth = fullWidth;
        m_fullHeight = fullHeight;
    }
    
    /**
     * Hundredth-based units keep two decimals in a short. Em 150 with a current font size of 32 px
     * gives (32 * 150 + 50) / 100 = 48; the +50 rounds to nearest.
     */
    public int getLength(ElementSize es, MetricType type) {
        int value = 0;
        switch (es.unit()) {
        case Size_Unit_Px:
            value = es.length();
            break;
        case Size_Unit_Sp:
            value = pxFontSizeFromSp(es.length());
            break;
        case Size_Unit_Em_100:
            value = (m_currentFontSize * es.length() + 50) / 100;
            break;
        case Size_Unit_Ex_100:
            value = (m_fontXHeight * es.length() + 50) / 100;
            break;
        case Size_Unit_Pecent: {
                // Only positive percentages are scaled; zero or negative lengths are returned
                // unchanged as pixels. Width 600 and 25 % give (600 * 25 + 50) / 100 = 150.
                if (es.length() > 0) {
                    int fullSize = fullSize(type, m_currentFontSize);
                    value = (fullSize * es.length() + 50) / 100;
                } else {
                    value = es.length();
                }
            }
            break;
        case Size_Unit_In_100: {
                // Converted with COMPLEX_UNIT_IN, so 100 yields one inch's worth of pixels.
                float size = es.length() / 100.0f;
                value = (int)(TypedValue.applyDimension(
                                 TypedValue.COMPLEX_UNIT_IN, 
                                 size,
                                 m_displayMetrics) + 0.5f);
            }
            break;
        case Size_Unit_Mm_100: {
                float size = es.length() / 100.0f;
                value = (int)(TypedValue.applyDimension(
                                 TypedValue.COMPLEX_UNIT_MM, 
                                 size,
                                 m_displayMetrics) + 0.5f);
            }
            break;
        // Centimetres are converted as millimetres and multiplied by ten, and rounding happens
        // only after the multiplication.
        case Size_Unit_Cm_100: {
                    float size = es.length() / 100.0f;
                    value = (int)(TypedValue.applyDimension(
                                     TypedValue.COMPLEX_UNIT_MM, 
                                     size,
                                     m_displayMetrics) * 10 + 0.5f);
            }
            break;
        // Picas are converted as that many points and rounded to whole pixels before being
        // multiplied by 12.
        case Size_Unit_Pc: {
                float size = es.length();
                value = (int)(TypedValue.applyDimension(
                                 TypedValue.COMPLEX_UNIT_PT, 
                                 size,
                                 m_displayMetrics) + 0.5f) * 12;
            }
            break;
        case Size_Unit_Pt: {
                float size = es.length();
                value = (int)(TypedValue.applyDimension(
                                 TypedValue.COMPLEX_UNIT_PT, 
                                 size,
                                 m_displayMetrics) + 0.5f);
            }
            break;
        // Any other unit yields 0.
        default:
            break;
        }

        return value;
    }

    /**
     * The font-size case returns the size passed in, which getLength supplies as the current font
     * size. Any type other than height or font size falls back to the container width.
     */
    private int fullSize(MetricType type, int defaultFontSize) {
        int fullSize = 0;
        switch (type) {
        case LENGTH_ELEMENT_HEIGHT:
            fullSize = m_fullHeight;
            break;
        case LENGTH_FONT_SIZE:
            fullSize = defaultFontSize;
            break;
        case LENGTH_ELEMENT_WIDTH:
        default:
            fullSize = m_fullWidth;
            break;
       
        }
        return fullSize;
    }

    /**
     * The hash covers only the display metrics and the x-height, so instances that differ only in
     * font sizes or container size hash alike.
     */
    @Override
    public int hashCode() {
        String code = m_displayMetrics.hashCode() + "-" + m_fontXHeight;
        return code.hashCode();
    }
}
