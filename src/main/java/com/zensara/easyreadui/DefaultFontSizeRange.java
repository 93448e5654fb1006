/*
 * Holds a fixed ladder of fourteen font sizes and a cursor into it that callers step up or down.
 * Both the default and the current index start at 6, the value 20. The current size is reported
 * either directly or as a whole-percent change from the default.
 */
package com.zensara.easyreadui;

import com.zensara.easyread.reader.theme.FontSizeRange;

import java.util.ArrayList;
import java.util.List;

public class DefaultFontSizeRange implements FontSizeRange {
    private List<Integer> m_defaultFontSizes;
    private int m_defaultFontSizeIndex;
    private int m_curFontSizeIndex;
    
    public DefaultFontSizeRange() {
        initDefaultFontSizes();
    }
    
    private void initDefaultFontSizes() {
        // The sizes are ascending; the cursor and the default point at indexes into this list, not
        // at values.
        int[] sizes = {10, 12, 14, 16, 18, 19, 20, 21, 22, 24, 26, 28, 30, 32};
        m_defaultFontSizes = new ArrayList<Integer>();
        for (int i = 0; i < sizes.length; i++) {
            m_defaultFontSizes.add(sizes[i]);
        }
        m_curFontSizeIndex = 6;
        m_defaultFontSizeIndex = 6;
    }

    @Override
    public List<Integer> fontSizes() {
        // Returns the internal list itself, so changes made through it affect this range.
        return m_defaultFontSizes;
    }

    @Override
    public int defaultFontSizeIndex() {
        return m_defaultFontSizeIndex;
    }

    @Override
    public int curFontSizeIndex() {
        return m_curFontSizeIndex;
    }
    
    @Override
    public int defaultFontSize() {
        return m_defaultFontSizes.get(m_defaultFontSizeIndex);
    }

    @Override
    public int currentFontSize() {
        return m_defaultFontSizes.get(m_curFontSizeIndex);
    }
    
    @Override
    public int getDiffFontSize() {
        int diff = 0;
        if (m_curFontSizeIndex != m_defaultFontSizeIndex) {
            int fontSize = m_defaultFontSizes.get(m_curFontSizeIndex);
            int defaultFontSize = m_defaultFontSizes.get(m_defaultFontSizeIndex);
            // Integer division truncates toward zero. At index 9 (24) the result is (24 - 20) *
            // 100 / 20 = 20; at index 0 (10) it is -50.
            diff = (fontSize - defaultFontSize) * 100 / defaultFontSize;
        }
        return diff;
    }
    
    @Override
    public void setCurFontSizeIndex(int index) {
        // Out-of-range indexes are ignored without any signal.
        if (index >= 0 && index < m_defaultFontSizes.size()) {
            m_curFontSizeIndex = index;
        }
    }

    @Override
    public boolean increaseFontSizeValid() {
        return m_curFontSizeIndex < m_defaultFontSizes.size() - 1;
    }

    /**
     * Returns false and leaves the cursor on the last index when it is already at the top;
     * decreaseFontSize mirrors this at index 0.
     */
    @Override
    public boolean increaseFontSize() {
        boolean rtv = false;
        
        if (increaseFontSizeValid()) {
            m_curFontSizeIndex++;
            rtv = true;
        }
        
        return rtv;
    }

    @Override
    public boolean decreaseFontSizeValid() {
        return (m_curFontSizeIndex > 0);
    }

    @Override
    public boolean decreaseFontSize() {
        boolean rtv = false;
        
        if (decreaseFontSizeValid()) {
            m_curFontSizeIndex--;
            rtv = true;
        }
        
        return rtv;
    }
}
