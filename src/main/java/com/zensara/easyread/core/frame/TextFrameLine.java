/*
 * Lays out and paints one visual line of a paragraph range. A build call (buildFrameLine or
 * buildOneLine) starts at a given element and character and walks elements through doBuild,
 * advancing the end indexes until the width limit, a newline or the range end stops it. Along the
 * way it accumulates width, height and descent, splits over-long words by hyphenation, and
 * optionally reserves room for an ellipsis. drawTextLine then replays the same span with the
 * shared TextPaintContext, spreading extra width for justification and recording each element's x
 * position and drawn width. findText reads those recorded positions, so hit testing only reflects
 * the most recent draw. Both building and drawing change the font and colour held by the paint
 * context as a side effect.
 */
package com.zensara.easyread.core.frame;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.core.text.ImageData;
import com.zensara.easyread.core.text.ParagraphWord;
import com.zensara.easyread.core.text.StringWord;
import com.zensara.easyread.core.text.TextElement;
import com.zensara.easyread.core.text.TextImageElement;
import com.zensara.easyread.core.text.TextPaintContext;
import com.zensara.easyread.core.text.TextParagraphRange;
import com.zensara.easyread.core.text.TextSelections;
import com.zensara.easyread.core.text.TextStyle;
import com.zensara.easyread.core.text.TextWord;
import com.zensara.easyread.reader.theme.BodyStyle;
import com.zensara.easyread.reader.theme.IReaderTheme;
import com.zensara.easyread.reader.theme.WordStyle;

import org.geometerplus.zlibrary.text.hyphenation.ZLTextHyphenationInfo;
import org.geometerplus.zlibrary.text.hyphenation.ZLTextHyphenator;

/**
 * The span runs from (m_startElementIndex, m_startCharIndex) to (m_endElementIndex,
 * m_endCharIndex), with the end exclusive. When m_endCharIndex is 0 the element at the end index
 * is not on the line. When it is above 0, only that element's characters before m_endCharIndex
 * belong to this line, as with a word split by hyphenation.
 */
public class TextFrameLine {

    /**
     * Shared with other lines and replaceable through setTextPaintContext; its current font
     * decides every width this line measures.
     */
    private TextPaintContext m_textPaintContext;
    private final TextParagraphRange m_paragraphRange;
    private final int m_startElementIndex;
    private final int m_startCharIndex;
    private int m_endElementIndex;
    private int m_endCharIndex;

    private int m_width;
    private int m_height;
    private int m_descent;
    /**
     * Width of the "..." word, subtracted from the text area by limitedWidth so the ellipsis
     * always has room.
     */
    private int m_ellipsisWidth;
    /**
     * Set when the last drawn piece of the line should end with a '-' sign, either from a
     * hyphenation split or from a range-final word fragment.
     */
    private boolean m_addHyphenation;
    private boolean m_justifyLine;
    /**
     * First-line indent in pixels; it is added to m_width during build and shifts x during
     * drawing.
     */
    private int m_leftIndent;
    /**
     * Target width for drawing: the full limited width for justified lines that are not a
     * paragraph's last, otherwise the natural m_width.
     */
    private int m_widthAfterJustiy;

    private BoxSize m_textArea;
    /**
     * When true, images are sized against the whole text area as their maximum, not only the space
     * left on the line.
     */
    private boolean  m_isMaxSizeAssigned;
    private boolean m_hasEllipsis;
    private TextWord m_ellipsis;

    /**
     * Number of inter-word spaces counted into m_width; drawTextLine divides the justification
     * slack among them.
     */
    private int m_spaceCounter;
    /**
     * Cleared when an overflowing punctuation mark ends the line, so afterBuild keeps the width of
     * the spaces skipped after it.
     */
    private boolean m_needRemoveLastSpace = true;
    /**
     * Pixel x range of the underline run currently being collected during drawing; -1 means no run
     * is open.
     */
    private int m_underLineStartPos  = -1;
    private int m_underLineEndPos  = -1;

    private TextStyle m_textStyle;

    /**
     * Drawn position of one element: posX is relative to the x the line was drawn at, and
     * showWidth is the drawn width including any hyphen sign.
     */
    public class ElementPositionInfo {
        public int posX;
        public int showWidth;

        public ElementPositionInfo(int x, int width) {
            posX = x;
            showWidth = width;
        }
    }
    /**
     * Keyed by element index within the paragraph range; filled by drawTextLine and read by
     * findText and the position getters.
     */
    private SparseArray<ElementPositionInfo> m_elementInfos;

    /**
     * The end indexes start equal to the start indexes, so a line that has not been built covers
     * no elements.
     */
    public TextFrameLine(TextPaintContext context, TextParagraphRange paragraphRange, int startElementIndex, int startCharIndex) {
        m_textPaintContext = context;
        m_paragraphRange = paragraphRange;

        m_startElementIndex = startElementIndex;
        m_startCharIndex = startCharIndex;
        m_endElementIndex = startElementIndex;
        m_endCharIndex = startCharIndex;
        m_textStyle = null;

        m_justifyLine = false;
        m_leftIndent = 0;
        m_widthAfterJustiy = 0;

        m_width = 0;
        m_height = 0;

        m_addHyphenation = false;
        m_hasEllipsis = false;
        m_ellipsis = null;

        m_elementInfos = new SparseArray<ElementPositionInfo>();
    }

    public int startElementIndex() {
        return m_startElementIndex;
    }

    public int startCharIndex() {
        return m_startCharIndex;
    }

    public int endElementIndex() {
        return m_endElementIndex;
    }

    public int endCharIndex() {
        return m_endCharIndex;
    }


    /**
     * Returns null for an element that has not been drawn on this line yet.
     */
    public ElementPositionInfo getElementPositionInfo(int elementIndex) {
        return m_elementInfos.get(elementIndex);
    }

    public int getElementPositionX(int elementIndex) {
        ElementPositionInfo info = m_elementInfos.get(elementIndex);
        return info != null ? info.posX : 0;
    }

    public int getElementShowWidth(int elementIndex) {
        ElementPositionInfo info = m_elementInfos.get(elementIndex);
        return info != null ? info.showWidth : 0;
    }

    /**
     * Reuses the existing entry for the index when there is one; otherwise it stores a new entry.
     */
    private void setElementPositionX(int elementIndex, int x, int width) {
        ElementPositionInfo info = m_elementInfos.get(elementIndex);
        if (info != null) {
            info.posX = x;
            info.showWidth = width;
        } else {
            info = new ElementPositionInfo(x, width);
        }
        m_elementInfos.put(elementIndex, info);
    }

    private void setElementShowWidth(int elementIndex, int width) {
    }

    /**
     * Compares case-insensitively against the full text of every word element on the line, so a
     * word split at the line end still matches on its whole text.
     */
    @SuppressLint("DefaultLocale")
	public boolean containWord(String word) {
        for (int wordIndex = m_startElementIndex; wordIndex <= m_endElementIndex; wordIndex++) {
            if (wordIndex == m_endElementIndex && m_endCharIndex == 0) {
                break; // m_endWord is not handled
            }

            TextElement element = m_paragraphRange.getElement(wordIndex);
            if ( element instanceof  TextWord) {
                TextWord textWord = (TextWord)element;
                String text = textWord.word().toLowerCase();
                if (text.equals(word.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Paragraph-flow variant: it allows the first-line indent and never draws an ellipsis.
     */
    public void buildFrameLine(boolean isMaxSizeAssigned, BoxSize limitedSize, boolean isNotFloatImageBox, boolean isFirstLine)
    {
        buildTextLine(isMaxSizeAssigned, limitedSize, false, true, isNotFloatImageBox, isFirstLine);
    }

    /**
     * Single-line variant: no indent, always re-applies the starting style, and can reserve room
     * for an ellipsis.
     */
    public void buildOneLine(boolean isMaxSizeAssigned, BoxSize limitedSize, boolean hasEllipsis)
    {
        buildTextLine(isMaxSizeAssigned, limitedSize, hasEllipsis, false, false, true);
    }

    /**
     * The three phases share state through fields, so they must run in this order: reset and
     * indent, then measure, then trim and justify.
     */
    private void buildTextLine(boolean isMaxSizeAssigned, BoxSize limitedSize, boolean hasEllipsis, boolean useLineIndent, boolean isNotFloatImageBox, boolean isFirstLine) {
        beforeBuild(isMaxSizeAssigned, limitedSize, hasEllipsis, useLineIndent, isFirstLine);
        doBuild(isNotFloatImageBox);
        afterBuild();
    }

    /**
     * Resets width and flags for a fresh measurement; the end indexes are not reset, so measuring
     * continues from wherever they currently are.
     */
    private void beforeBuild(boolean isMaxSizeAssigned, BoxSize limitedSize, boolean hasEllipsis, boolean useLineIndent, boolean isFirstLine) {
        m_isMaxSizeAssigned = isMaxSizeAssigned;
        m_textArea = limitedSize;
        m_hasEllipsis = hasEllipsis;
        m_needRemoveLastSpace = true;

        // Only the first line re-applies the starting style; later lines keep the font left by the
        // previous line's measurement.
        if (isFirstLine) {
            setStartStyle();
        }

        m_width = 0;
        m_ellipsisWidth = 0;
        // The ellipsis is measured in the current font, and limitedWidth then subtracts that width
        // from the available space.
        if (m_hasEllipsis) {
            m_ellipsis = new StringWord("...");
            m_ellipsisWidth = getWordWidth(m_ellipsis, 0);
        }

        // The CSS first-line indent wins when it is non-empty; otherwise the paint context's
        // default indent is converted to pixels.
        if (useLineIndent && needUseLineIndent()) {
            String firstLineIndentOfCss = m_textStyle.getFirstLineIndent();
            if (firstLineIndentOfCss.length() > 0) {
                    m_leftIndent = m_textPaintContext.getFontSizeByCss(firstLineIndentOfCss, 0);
                } else {
                    m_leftIndent = m_textPaintContext.getFontSizeByCss(m_textPaintContext.firstLineIndent(), 0);
                }
            m_width += m_leftIndent;
        }
    }

    /**
     * Clearing m_textStyle first makes the next setCurrentTextStyle call treat any non-null style
     * as a change, so height gets recomputed.
     */
    public void setStartStyle() {
        m_textStyle = null;
        TextElement element = m_paragraphRange.getElement(m_startElementIndex);
        TextStyle textStyle = m_paragraphRange.getStyle(element);
        // setup style
        if (textStyle != null) {
            m_textPaintContext.resetMetric();
            m_textPaintContext.setTextColor(textStyle.textColor());

            int fontSize = m_textPaintContext.getFontSizeByTag(m_paragraphRange.getFontSizeTag(element), textStyle.getFontSize());
            setTextStyle(textStyle, fontSize);
        } else {
            m_textPaintContext.resetFont();
        }
    }

    private void setTextStyle(TextStyle style, int fontSize) {
        m_textStyle = style;
        m_textPaintContext.setFont(style.getFontFamily(), fontSize, style.isBold(), style.isItalic());
    }

    /**
     * The indent applies only to the very start of a paragraph: the range starts at offset 0 and
     * the line at element 0, character 0. It also never applies before an image.
     */
    private boolean needUseLineIndent() {
        if (m_paragraphRange.startOffset() != 0 || m_startElementIndex !=0 || m_startCharIndex != 0)
            return false;

        TextElement element = m_paragraphRange.getElement(m_startElementIndex);
        if (element instanceof TextImageElement) {
            return false;
        }
        return true;
    }

    /**
     * Each handler returns true when the line is finished; handlers that consume an element
     * advance m_endElementIndex themselves, so the loop has no increment of its own.
     */
    private void doBuild(boolean isNotFloatImageBox) {
        boolean wordOccurred = false;
        TextElement element;

        int elementLength = m_paragraphRange.getElementLength();
        while (m_endElementIndex < elementLength)
        {
            element = m_paragraphRange.getElement(m_endElementIndex);
            // A null element stops the line; a line that measured nothing gets a 1x1 size so it
            // still takes up space.
            if (element == null) {
                if (m_width == 0 && m_height ==0) {
                    m_width = 1;
                    m_height = 1;
                }
                break;
            }

            if (element == TextElement.HSpace) {
                // A space not preceded by a word since the last space (a leading space or a
                // repeat) is consumed without width. Its height is kept at least 1 so a line of
                // only spaces is not zero-high.
                if (!wordOccurred) {
                    ++ m_endElementIndex;
                    m_endCharIndex = 0;
                    m_height = Math.max(m_height, 1); // maybe empty
                    continue;
                }

                // Resetting the flag means only the first space between two words is counted and
                // measured.
                wordOccurred = false;
                if (onTreatSpace(element)) {
                    break;
                }
                continue;
            } else if (element instanceof TextWord) {
                wordOccurred = true;
                if (onTreatTextWord((TextWord)element, elementLength)) {
                    break;
                }
                continue;
            } else if (element == TextElement.NewLine) {
                if (onTreatNewLine()) {
                    break;
                }
                continue;
            } else if (element instanceof TextImageElement) {
                wordOccurred = true;
                if (onTreatImageElement((TextImageElement)element, isNotFloatImageBox)) {
                    break;
                }
                continue;
            }
        }

        // A line that has height but no width, such as a blank line, is given width 1 so callers
        // see it as non-empty.
        if (m_width == 0 && m_height >0) {
            m_width = 1;
        }
    }

    /**
     * The space is added to the width, then the line ends if one more space width would pass the
     * limit. In that case the space and any spaces right after it are consumed so the next line
     * does not start with blanks.
     */
    private boolean onTreatSpace(TextElement element) {
        boolean overFullWidth = false;

        int spaceWidth = m_textPaintContext.getSpaceWidth();

        // A height of 1 or less is only the placeholder from skipped spaces, so the real font
        // height replaces it.
        if (m_height <= 1) {
            m_height = Math.max(m_height, getTextWordHeight());
        }

        m_endCharIndex = 0;
        ++m_spaceCounter;

        m_width += spaceWidth;
        if (m_width + spaceWidth > limitedWidth()) {
            ++ m_endElementIndex;

            // skip second-start spaces
            int elementLength = m_paragraphRange.getElementLength();
            while (m_endElementIndex !=  elementLength) {
                TextElement nextElement = m_paragraphRange.getElement(m_endElementIndex);
                if (nextElement != TextElement.HSpace)
                    break;
                ++ m_endElementIndex;
            }

            overFullWidth = true;
        } else {
            setElementShowWidth(m_endElementIndex, spaceWidth);
            ++ m_endElementIndex;
        }
        return overFullWidth;
    }

    public  int getTextWordHeight()
    {
        return m_textPaintContext.getStringHeight() + m_textPaintContext.getDescent();
    }

    /**
     * For example, a 300 px text area with a 24 px ellipsis leaves 276 px for content.
     */
    private int limitedWidth() {
        return m_textArea.width - m_ellipsisWidth;
    }

    /**
     * Ends the line, consumes the newline plus any newlines right after it, and turns off
     * justification so the line keeps its natural width.
     */
    private  boolean onTreatNewLine() {
        ++ m_endElementIndex;
        m_endCharIndex = 0;
        setLineJustify(false);

        // skip second-start newlines
        int elementLength = m_paragraphRange.getElementLength();
        while (m_endElementIndex !=  elementLength) {
            TextElement nextElement = m_paragraphRange.getElement(m_endElementIndex);
            if (nextElement != TextElement.NewLine)
                break;
            ++ m_endElementIndex;
        }

        // An empty line still gets a full text height, so a blank line shows as vertical space.
        m_height = Math.max(m_height, getTextWordHeight());
        return true;
    }

    /**
     * Measures the word, or the rest of it from m_endCharIndex. It ends the line through
     * hyphenation when the word does not fit, except that a punctuation mark after the first
     * element may hang past the limit.
     */
    private boolean onTreatTextWord(TextWord word, int elementLength) {
        boolean overFullWidth = false;
        int wordWidth = 0;

        // Height and descent grow only when the style changes or no real height has been set yet,
        // so a line takes the tallest font used on it.
        boolean styleChanged = setCurrentTextStyle(word);
        if (styleChanged) {
            m_height = Math.max(m_height, getTextWordHeight());
            m_descent = Math.max(m_descent, getLineDescent());

        }else if (m_height <= 1) {
            m_height = Math.max(m_height, getTextWordHeight());
            m_descent = Math.max(m_descent, getLineDescent());
        }
        // A word can change style part-way through; styleOffset is an absolute offset into the
        // word's data. For example, with word offset 100, styleOffset 103 and m_endCharIndex 0,
        // chars 0-2 are measured in the current style and chars 3 onward in the next style.
        int styleOffset = m_paragraphRange.internalNextStyleOffset(word);
        if (styleOffset >= 0 && (styleOffset - word.offset()) > m_endCharIndex) {
        	int internalCharOffset = styleOffset - word.offset();
            wordWidth += getWordWidth(word, m_endCharIndex, internalCharOffset-m_endCharIndex, false);

            setInternalNextTextStyle(word);

            wordWidth += getWordWidth(word, internalCharOffset);
            m_height = Math.max(m_height, getTextWordHeight());
        } else {
            wordWidth = getWordWidth(word, m_endCharIndex);
        }

        // When the range's final element is a word flagged isPartWordWithTail and it fits, the
        // line is marked to draw a hyphen after it.
        if (elementLength == (m_endElementIndex + 1) && word.isPartWordWithTail()) {
            if (m_width+wordWidth <= limitedWidth()) {
                m_addHyphenation = true;
            }
        }

        if (m_width + wordWidth > limitedWidth()) {
            // A word that starts the line, or any non-punctuation word, goes to hyphenation and
            // ends the line. Punctuation after the first element stays on this line even though it
            // overflows.
            if (m_endElementIndex == m_startElementIndex || !isPunctuation(word)) {
                onTreatHyphenation(word);
                return true;
            } else {
                overFullWidth = true;
            }
        }

        setElementShowWidth(m_endElementIndex, wordWidth);
        // Overflowing punctuation is placed but not added to m_width, so justification and the
        // reported width ignore its overhang.
        if (!overFullWidth) {
            m_width += wordWidth;
        }

        ++ m_endElementIndex;
        m_endCharIndex = 0;

        // Do not use word which start from next line
        if (overFullWidth) {
            // Spaces after hanging punctuation are skipped and none of their width is removed in
            // afterBuild.
            m_needRemoveLastSpace = false;
            while(m_endElementIndex < elementLength) {
                TextElement element = m_paragraphRange.getElement(m_endElementIndex);
                if (element != TextElement.HSpace)
                    break;
                ++ m_endElementIndex;
            }
        }

        return overFullWidth;
    }

    /**
     * Returns true only for a non-null style different from the current one; it then switches the
     * paint context font to that style.
     */
    private boolean setCurrentTextStyle(TextElement element) {
        boolean styleChanged = false;
        TextStyle textStyle = m_paragraphRange.getStyle(element);
        if (textStyle != m_textStyle && textStyle != null)  {
            int fontSize = m_textPaintContext.getFontSizeByTag(m_paragraphRange.getFontSizeTag(element), textStyle.getFontSize());
            setTextStyle(textStyle, fontSize);
            styleChanged = true;
        }
        return styleChanged;
    }

    /**
     * Switches to the style that starts inside a word, for measuring the part after the internal
     * style offset.
     */
    private void setInternalNextTextStyle(TextElement element) {
        TextStyle textStyle = m_paragraphRange.getInternalNextStyle(element);
        if (textStyle != null && textStyle != m_textStyle)  {
            int fontSize = m_textPaintContext.getFontSizeByTag(m_paragraphRange.getFontSizeTag(element), textStyle.getFontSize());
            setTextStyle(textStyle, fontSize);
        }
    }

    /**
     * A word flagged isPartWordWithHead, measured from its first character, includes a trailing
     * '-' in its width. Other words are measured plainly from start to the end.
     */
    private int getWordWidth(TextWord word, int start) {
        int width;
        if (start == 0 && word.isPartWordWithHead()) // WordWithHead is ending
            width = getWordWidth(word, start, word.length(), true);
        else {
            width = m_textPaintContext.getStringWidth(word.data(), word.offset() + start, word.length() - start);
        }

        return width;
    }

    /**
     * A length of -1 means "to the end of the word". With the hyphen sign, the measured characters
     * are copied into a new array with '-' appended, so the hyphen is measured in the same font.
     */
    private int getWordWidth(TextWord word, int start, int length, boolean addHyphenationSign) {
        int width;

        if (length == -1) length = word.length()-start;

        if (!addHyphenationSign) {
            width = m_textPaintContext.getStringWidth(word.data(), word.offset()+start, length);
        } else {
            char[] part = new char[length + 1];

            System.arraycopy(word.data(), word.offset() + start, part, 0, length);
            part[length] = '-';
            width = m_textPaintContext.getStringWidth(part, 0, length + 1);
        }

        return width;
    }

    /**
     * Extra spacing below the text when line spacing is above 100%. For example, a string height
     * of 20 at 150% gives 20 * 50 / 100 = 10; at 100% or less it is 0.
     */
    private int getLineDescent() {
        return m_textPaintContext.lineSpacePercent() > 100 ? m_textPaintContext.getStringHeight() * (m_textPaintContext.lineSpacePercent()-100) /100 : 0;
    }

    private boolean isPunctuation(TextElement element) {
        boolean isPunctuation = false;
        if (element instanceof TextWord) {
            TextWord word = (TextWord)element;
            isPunctuation = word.isPunctuation();
        }

        return isPunctuation;
    }

    /**
     * Puts as long a prefix of the word as fits into the remaining space and sets m_endCharIndex
     * to the split point. If nothing fits, nothing is added and the whole word moves to the next
     * line. Styles that disallow hyphenation always move the word.
     */
    private void onTreatHyphenation(TextWord word) {
        if (!isHyphenationPossible()) {
            return;
        }

        int spaceLeft = limitedWidth() - m_width;
        // Break points come from the shared hyphenator, computed over the whole word and not only
        // the remaining part.
        ZLTextHyphenationInfo hyphenationInfo = ZLTextHyphenator.Instance().getInfo(word.data(), word.offset(), word.length());

        // Scans split positions from the longest prefix downward, so the first fitting position
        // gives the longest piece that fits.
        int hyphenationPosition = word.length()-1;
        int subwordWidth = 0;
        boolean addHyphenation= false;
        boolean doHyphenation;
        // A '-' sign is added unless an ellipsis is shown or the character before the split is
        // already a hyphen.
        for (; hyphenationPosition > m_endCharIndex; hyphenationPosition--) {
            doHyphenation = hyphenationInfo.isHyphenationPossible(hyphenationPosition);
            if (doHyphenation) {
                if (!m_hasEllipsis && word.charAt(hyphenationPosition-1) != '-') {
                    addHyphenation = true;
                } else {
                    addHyphenation = false;
                }
            } else if (!doHyphenation && word.isExplanation()) {
                if (Character.getType(word.charAt(hyphenationPosition)) == Character.OTHER_LETTER) {
                    doHyphenation = true;
                } else {
                    doHyphenation = false;
                }
            }

            if (doHyphenation) {
                subwordWidth = getWordWidth(word, m_endCharIndex, hyphenationPosition - m_endCharIndex, addHyphenation);

                if (subwordWidth <= spaceLeft) {
                    break;
                }
            }
        }

        // When no allowed break fits and this word is the first element on the line, the word is
        // cut at any character. This way an over-wide word still advances by at least one
        // character and layout cannot stall.
        if (hyphenationPosition ==  m_endCharIndex &&  m_endElementIndex == m_startElementIndex) {
            if (word.length() == m_endCharIndex+1)
                hyphenationPosition = word.length();
            else
                hyphenationPosition = word.length()-1;
            subwordWidth = getWordWidth(word, m_endCharIndex, word.length()-m_endCharIndex, false);

            for (; hyphenationPosition > m_endCharIndex+1; hyphenationPosition--) {
                if (!m_hasEllipsis && word.charAt(hyphenationPosition-1) != '-') {
                    addHyphenation = true;
                } else {
                    addHyphenation = false;
                }
                subwordWidth = getWordWidth(word, m_endCharIndex, hyphenationPosition - m_endCharIndex, addHyphenation);

                if (subwordWidth <= spaceLeft) {
                    break;
                }
            }
        }

        // Only a split past the current start commits; the element index is not advanced, because
        // the rest of the word starts the next line.
        if (hyphenationPosition > m_endCharIndex) {
            setElementShowWidth(m_endElementIndex, subwordWidth);
            m_width += subwordWidth;
            m_endCharIndex = hyphenationPosition;
            m_addHyphenation = addHyphenation;
        }

        return;
    }

    /**
     * Without a current style, hyphenation is allowed.
     */
    private boolean isHyphenationPossible() {
        return m_textStyle != null ? m_textStyle.allowHyphenations() : true;
    }

    /**
     * An image that does not fit the remaining width ends the line without being consumed, so it
     * starts the next line. A fitting image adds its width, and its height can raise the line
     * height.
     */
    private boolean onTreatImageElement(TextImageElement element, boolean extendImg) {
        boolean overFullWidth = false;
        // The image is constrained to the width still free on this line and to the full area
        // height.
        BoxSize leftSize = new BoxSize(limitedWidth() - m_width, m_textArea.height);

        int imgWidth = getImgElementWidth(element, leftSize, extendImg);
        int imgHeight = getImgElementHeight(element, leftSize, extendImg);

        if (m_width + imgWidth > limitedWidth()) {
            overFullWidth = true;
        } else {
            m_width += imgWidth;
            m_height = Math.max(m_height, imgHeight);

            ++ m_endElementIndex;
            m_endCharIndex = 0;
        }

        return overFullWidth;
    }

    /**
     * Both width and height ask the paint context for the same constrained size; a null size
     * counts as 0.
     */
    private int getImgElementWidth(TextImageElement imageElement, BoxSize contrainSize, boolean extendImg) {
        BoxSize size = m_textPaintContext.imageSize(imageElement.imgData(), contrainSize, m_isMaxSizeAssigned ? m_textArea : null, extendImg);
        return size != null ? size.width : 0;
    }

    private int getImgElementHeight(TextImageElement imageElement, BoxSize contrainSize, boolean extendImg) {
        BoxSize size = m_textPaintContext.imageSize(imageElement.imgData(), contrainSize, m_isMaxSizeAssigned ? m_textArea : null, extendImg);
        return size != null ? size.height : 0;
    }

    /**
     * Runs after measurement: it removes a trailing space's width, drops the ellipsis when the
     * whole range fit, and fixes the width to justify to.
     */
    private void afterBuild() {

        // The trailing space is only trimmed when the line ends on a whole element (m_endCharIndex
        // 0) and has at least one element.
        if (m_needRemoveLastSpace && m_endElementIndex > m_startElementIndex && m_endCharIndex == 0) {
            TextElement element = m_paragraphRange.getElement(m_endElementIndex-1);
            if (element == TextElement.HSpace && m_spaceCounter > 0) {
                m_width -= m_textPaintContext.getSpaceWidth();
                -- m_spaceCounter;
            }
        }

        // An ellipsis is only needed when text is cut off; reaching the range end means nothing
        // was cut.
        if (m_hasEllipsis && m_endElementIndex == m_paragraphRange.getElementLength()) {
            m_hasEllipsis = false;
            m_ellipsis = null;
        }

        // The last line of a paragraph is never stretched, even when justification is on.
        if (lineJustify() && !isLastLineInParagraph()) {
            m_widthAfterJustiy = limitedWidth();
        } else {
            m_widthAfterJustiy = m_width;
        }
    }

    public void setTextPaintContext(TextPaintContext context) {
        m_textPaintContext = context;
    }

    public void  setLineJustify(boolean justify) {
        m_justifyLine = justify;
    }

    public boolean lineJustify() {
        return m_justifyLine;
    }

    /**
     * Includes the ellipsis when one is shown, since limitedWidth reserved its width outside
     * m_width.
     */
    public int width() {
        return (m_hasEllipsis ? m_width+m_ellipsisWidth : m_width);
    }

    public int widthAfterJustiy() {
        return  m_widthAfterJustiy;
    }

    /**
     * Full line height: text or image height plus the extra line-spacing descent.
     */
    public int height() {
        return m_height + m_descent;
    }

    public int baseHeight() {
        return m_height;
    }

    public int descent() {
        return m_descent;
    }

    public boolean addHyphenation() {
        return m_addHyphenation;
    }

    /**
     * Two lines are equal when they belong to the same range instance and start at the same
     * element and character; end positions and measurements are ignored.
     */
    @Override
    public boolean equals(Object o) {
        TextFrameLine info = (TextFrameLine)o;
        return m_paragraphRange == info.m_paragraphRange && m_startElementIndex == info.m_startElementIndex &&  m_startCharIndex == info.m_startCharIndex;
    }

    @Override
    public int hashCode() {
        return  m_paragraphRange.hashCode() + m_startElementIndex + m_startCharIndex*239;
    }



    /**
     * Maps a tap to the word under it using the positions recorded by the last drawTextLine call.
     * It returns an empty SelectedTextInfo when the hit element is not a word.
     */
    public SelectedTextInfo findText(int lineXOffset, int x, int y)  {
        SelectedTextInfo textInfo = new SelectedTextInfo();

        // x is made relative to the line because posX values are stored relative to the draw
        // start.
        int wordIndex = findElementByPosX(x-lineXOffset);
        TextElement element = m_paragraphRange.getElement(wordIndex);
        if (element == null || !(element instanceof TextWord))
            return textInfo;

        ElementPositionInfo posInfo = getElementPositionInfo(wordIndex);
        TextWord text = (TextWord)element;
        // A word fragment split across lines is replaced by a ParagraphWord spanning the whole
        // word, so the result holds the complete word and not just the visible piece.
        if (text.isPartWordWithHead() || text.isPartWordWithTail()) {
            ParagraphWord fullTextWord = new ParagraphWord(m_paragraphRange.paragraphCursor().paragraph(), text.wordOffset(), text.wordOffset(), text.word().length());
            textInfo.setTextWord(fullTextWord);
        } else {
            textInfo.setTextWord(text);
        }
        textInfo.setSentence(getSentence(text));

        // Reports the horizontal centre of the word in the caller's coordinates, and a y one line
        // height above the given y.
        textInfo.setPositionX(posInfo.posX + lineXOffset + posInfo.showWidth / 2);
        textInfo.setLineHeight(m_height + m_descent);
        textInfo.setPositionY(y - (m_height + m_descent));

        if (!text.isExplanation()) {
            textInfo.setLinkHref(m_paragraphRange.getLink(text));
        }

        return textInfo;
    }

    /**
     * Returns the first element whose right edge is at or past x. The line's last element catches
     * any x beyond it, and -1 means nothing matched.
     */
    private int findElementByPosX(int x) {
        int result =  -1;

        for (int wordIndex = m_startElementIndex; wordIndex <= m_endElementIndex; wordIndex++) {
            if (wordIndex == m_endElementIndex && m_endCharIndex == 0) {
                break; // m_endWord is not handled
            }

            if (isLastElement(wordIndex)) {
                result = wordIndex;
                break;
            }

            ElementPositionInfo info = getElementPositionInfo(wordIndex);
            if (info != null) {
                if (info.posX + info.showWidth >= x) {
                    result = wordIndex;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The last element is the partial end element when m_endCharIndex > 0; otherwise it is the one
     * just before m_endElementIndex.
     */
    private boolean isLastElement(int elementIndex) {
        if (elementIndex == m_endElementIndex && m_endCharIndex > 0)
            return true;

        if (m_endCharIndex ==0 && elementIndex == m_endElementIndex-1)
            return true;

        return false;
    }

    /**
     * Scans the word's backing character array backward to the previous sentence terminator and
     * forward to the next. The result runs from just after the first terminator through the second
     * one, trimmed. With no terminator before the word it starts at index 0, and with none after
     * it runs to the array's end.
     */
    private String getSentence(TextWord text) {
        int begPos = 0;
        int endPos = 0;

        char[] data = text.data();
        for (int i = text.offset()-1; i >= 0; --i) {
            if  (isEndofSentence(data[i])) {
                begPos = i+1;
                break;
            }
        }

        endPos = data.length;
        for (int i = text.offset()+1; i < data.length; ++i) {
            if  (isEndofSentence(data[i])) {
                endPos = i+1;
                break;
            }
        }

        String sentence = new String(data, begPos, endPos-begPos).trim();
        return sentence;
    }

    /**
     * Treats ASCII and full-width '.', '?' and '!' as sentence ends.
     */
    private boolean isEndofSentence(char ch) {
		return (ch == '.' || ch=='?' || ch== '!' || ch=='。' || ch=='？' || ch=='！');
    }

    /**
     * Draws each element left to right starting at x plus the indent, and records its position for
     * findText. When m_widthAfterJustiy exceeds m_width, the slack is spread across the counted
     * spaces, or across punctuation marks when the line has no counted spaces.
     */
    public void drawTextLine(IReaderTheme theme, int x, int y)
    {
        // Re-applies the starting style, because building or drawing other lines may have left a
        // different font in the shared paint context.
        setStartStyle();

        int spaceCounter = m_spaceCounter;
        // Slack to distribute. With 30 px and 4 spaces, successive shares are 30/4=7, 23/3=7,
        // 16/2=8 and 8/1=8, which adds up to exactly 30. Dividing the remainder each time keeps
        // the total exact despite integer division.
        int fullCorrection = m_widthAfterJustiy > m_width ? m_widthAfterJustiy - m_width : 0;
        int punctuationCounter = 0;

        m_underLineStartPos = -1;
        m_underLineEndPos = -1;

        int charIndex  = m_startCharIndex;
        boolean correctForPunctuation = false;

        // A line with slack but no counted spaces, such as text with no word gaps, is justified by
        // widening the gap after each punctuation mark; this first pass only counts those marks.
        if (fullCorrection > 0 && spaceCounter == 0) {
            correctForPunctuation = true;
            for (int wordIndex = m_startElementIndex; wordIndex <= m_endElementIndex; wordIndex++) {
                if (wordIndex == m_endElementIndex && m_endCharIndex == 0) {
                    break; // m_endWord is not handled
                }

                TextElement element = m_paragraphRange.getElement(wordIndex);

                if (element instanceof TextWord) {
                    TextWord textWord = (TextWord) element;
                    if (textWord.isPunctuation())
                        ++punctuationCounter;
                }
                charIndex = 0;
            }
            charIndex = m_startCharIndex;
        }

        // startX is kept so recorded positions are relative to where the line began, not to the
        // indented x.
        int startX = x;
        x = x + m_leftIndent;

        boolean wordOccurred = false;
        TextWord textWord = null;

        for (int wordIndex = m_startElementIndex; wordIndex <= m_endElementIndex; wordIndex++) {
            if (wordIndex == m_endElementIndex && m_endCharIndex == 0) {
                break; // m_endWord is not handled
            }

            TextElement  element = m_paragraphRange.getElement(wordIndex);

            if (element == TextElement.HSpace) {
                // Only spaces that follow a word and fall within the counted spaces advance x;
                // skipped spaces get no position and no width.
                if (wordOccurred && spaceCounter > 0) {
                    wordOccurred = false;

                    int correction = fullCorrection / spaceCounter;
                    fullCorrection -= correction;
                    --spaceCounter;

                    setElementPositionX(wordIndex, x-startX, m_textPaintContext.getSpaceWidth());
                    x += getElementShowWidth(wordIndex) + correction;
                }
            } else if (element instanceof TextImageElement)  {
                wordOccurred = true;
                TextImageElement imageElement = (TextImageElement) element;
                ImageData imgData = imageElement.imgData();
                m_textPaintContext.drawImage(x, y, imgData);

                setElementPositionX(wordIndex, x-startX, imgData.renderSize().width);

                x += getElementShowWidth(wordIndex);

            } else if (element instanceof TextWord) {
                wordOccurred = true;
                textWord = (TextWord)element;
                WordStyle wordStyle = setDrawTextStyle(textWord, theme);

                int drawWordLen;
                // The partial end element draws only up to m_endCharIndex; every other word draws
                // from charIndex, which is non-zero only for the first element of a continuation
                // line.
                if (wordIndex == m_endElementIndex) {
                    drawWordLen = m_endCharIndex-charIndex;
                } else {
                    drawWordLen = textWord.length() - charIndex;
                }
                boolean addHyphenationSign = false;

                // Only the line's last element can carry the hyphen sign, and only if the build
                // set m_addHyphenation.
                if (isLastElement(wordIndex))
                    addHyphenationSign = m_addHyphenation;

                int showWidth = getWordWidth(textWord, charIndex, drawWordLen, addHyphenationSign);
                setElementPositionX(wordIndex, x-startX, showWidth);

                treatUnderLine(textWord, showWidth, x, y);


                String selectedColor = null;
                // Selection colours override word-style colours, and the selection background is
                // drawn before the text so it sits underneath.
                if (isTextWordSelected(textWord)) {
                    BodyStyle bodyStyle = theme.bodyStyle();
                    m_textPaintContext.setTextColor(bodyStyle.textSelectedColor);
                    selectedColor = bodyStyle.textSelectedColor;

                    if (bodyStyle.textSelectedBackground != null){
                        m_textPaintContext.drawImage(x, y, getElementShowWidth(wordIndex), m_height, bodyStyle.textSelectedBackground);
                    } else {
                        m_textPaintContext.drawSelectedRect(x, y - m_height, getElementShowWidth(wordIndex), m_height, bodyStyle.textSelectedBackgroundColor);
                    }
                } else if (wordStyle != null) {
                    // A word-style background image is inset by its margins on all four sides;
                    // without an image, a non-empty background colour fills the word's full box.
                    if (wordStyle.background != null && wordStyle.backgroundMargin != null) {
                        m_textPaintContext.drawImage(x+wordStyle.backgroundMargin.left, y+wordStyle.backgroundMargin.top,
                                getElementShowWidth(wordIndex)-(wordStyle.backgroundMargin.left+wordStyle.backgroundMargin.right),
                                m_height-(wordStyle.backgroundMargin.top+wordStyle.backgroundMargin.bottom),
                                wordStyle.background);
                    } else if (wordStyle.backgroundColor != null && wordStyle.backgroundColor.length() > 0) {
                        m_textPaintContext.drawSelectedRect(x, y - m_height, getElementShowWidth(wordIndex), m_height, wordStyle.backgroundColor);
                    }
                }

                drawWord(x, y, textWord, charIndex, drawWordLen, addHyphenationSign, selectedColor, theme);

                // The position recorded for the word above does not include the punctuation
                // correction; the extra gap only shifts the elements after it.
                x += showWidth;
                if (correctForPunctuation && textWord.isPunctuation()) {
                    int correction = fullCorrection / punctuationCounter;
                    fullCorrection -= correction;
                    --punctuationCounter;
                    x += correction;
                }
            }

            charIndex = 0;
        }

        // Closes an underline run that is still open at the end of the line.
        treatLastUnderLine(y);

        // The ellipsis is drawn in the starting style right after the last element.
        if (m_hasEllipsis) {
            setStartStyle();
            m_textPaintContext.drawString(x, y, m_ellipsis.data(), m_ellipsis.offset(), m_ellipsis.length());
        }
    }

    /**
     * Picks the word's text colour: a non-empty theme word-style colour wins over the text style's
     * colour. It then switches the font only when the style differs from the current one, and
     * returns the word style for background drawing.
     */
    private WordStyle setDrawTextStyle(TextWord textWord, IReaderTheme theme) {
        WordStyle wordStyle = null;

        TextStyle textStyle = m_paragraphRange.getStyle(textWord);
        wordStyle = getWordStyle(textWord, theme);
        String color;
        if (wordStyle != null && wordStyle.textColor.length() > 0)
            color = wordStyle.textColor;
        else
            color = textStyle.textColor();

        m_textPaintContext.setTextColor(color);

        if (textStyle != m_textStyle) {
            int fontSize = m_textPaintContext.getFontSizeByTag(m_paragraphRange.getFontSizeTag(textWord), textStyle.getFontSize());
            setTextStyle(textStyle, fontSize);
        }
        return wordStyle;
    }

    /**
     * Theme word styles apply only to non-explanation words whose lookup key from getWordForExp is
     * non-empty.
     */
    private WordStyle getWordStyle(TextWord textWord, IReaderTheme theme) {
        WordStyle wordStyle = null;
        if (theme != null && !textWord.isExplanation()) {
            String wordForExp = textWord.getWordForExp();
            if (wordForExp.length() > 0) {
                wordStyle = theme.wordStyle(wordForExp);
            }
        }
        return wordStyle;
    }

    /**
     * True only when the range reaches the paragraph end and this line consumed every element of
     * the range.
     */
    private boolean isLastLineInParagraph() {
        return m_paragraphRange.isToEnd() && m_endElementIndex == m_paragraphRange.getElementLength();
    }

    /**
     * Adjacent underlined words merge into one line segment from the first word's x to the last
     * word's right edge. The segment is drawn when a non-underlined word appears.
     */
    private void  treatUnderLine(TextWord textWord, int wordShowWidth, int x, int y) {
        if (textWord.isExplanation())
            return;

        TextStyle textStyle = m_paragraphRange.getStyle(textWord);

        boolean drawUnderLine = false;
        if ( textStyle != null && textStyle.isUnderline()) {
            drawUnderLine = true;
        }

        if (drawUnderLine) {
            // The line colour is taken from the first underlined word of each run.
            if (m_underLineStartPos < 0) {
                m_underLineStartPos = x;
                m_textPaintContext.setLineColor(textStyle.textColor());
            }
            m_underLineEndPos = x + wordShowWidth;
        } else {
            // Explanation words return before this point, so they neither extend nor close an open
            // run.
            if (m_underLineEndPos >= 0) {
                m_textPaintContext.drawLine(m_underLineStartPos, y, m_underLineEndPos, y);
                m_underLineStartPos = -1;
                m_underLineEndPos = -1;
            }
        }
    }

    private void treatLastUnderLine(int y) {
        if (m_underLineStartPos >= 0) {
            m_textPaintContext.drawLine(m_underLineStartPos, y, m_underLineEndPos, y);
        }
    }

    private boolean isTextWordSelected(TextWord word) {
        TextSelections selections = m_textPaintContext.textSelections();
        return selections != null && selections.inSelection(word);
    }

    /**
     * Chooses multi-style drawing when the word's internal style change falls within the drawn
     * characters.
     */
    private void drawWord(int x, int y, TextWord word, int start, int length, boolean addHyphenationSign, String selectedColor, IReaderTheme theme) {
        int styleOffset = m_paragraphRange.internalNextStyleOffset(word);
        if (styleOffset >= 0 && (styleOffset - word.offset()) <= start+length) {
            drawWordWithMultiStyle(x, y, word, start, length, addHyphenationSign,  styleOffset, selectedColor, theme);
        } else {
            drawWordWithSingleStyle(x, y, word, start, length, addHyphenationSign);
        }
    }

    /**
     * With the hyphen sign, the piece is copied into a new array with '-' appended so text and
     * sign draw in one call.
     */
    private void drawWordWithSingleStyle(int x, int y, TextWord word, int start, int length, boolean addHyphenationSign) {
        if (!addHyphenationSign) {
            m_textPaintContext.drawString(x, y, word.data(), word.offset()+start, length);
        } else {
            char[] part = new char[length + 1];
            System.arraycopy(word.data(), word.offset() + start, part, 0, length);
            part[length] = '-';
            m_textPaintContext.drawString(x, y, part, 0, length+1);
        }
    }

    /**
     * internalCharOffset is the style switch point relative to the word's start. If it lies at or
     * after start, the part before it is drawn first and the rest is drawn in the next style,
     * shifted right by the first part's measured width.
     */
    private void drawWordWithMultiStyle(int x, int y, TextWord word, int start, int length, boolean addHyphenationSign, int styleOffset, String selectedColor, IReaderTheme theme) {
    	int internalCharOffset = styleOffset - word.offset();
        if (!addHyphenationSign) {
        	if (internalCharOffset >= start) {
                m_textPaintContext.drawString(x, y, word.data(), word.offset()+start, internalCharOffset-start);
                if (length-(internalCharOffset-start) > 0) {
	                int xoffset = getWordWidth(word, start, internalCharOffset-start, false);
	                setDrawInternalNextTextStyle(word, selectedColor, theme);
	                m_textPaintContext.drawString(x+xoffset, y, word.data(), word.offset()+ internalCharOffset, length-(internalCharOffset - start));
                }
        	} else {
                setDrawInternalNextTextStyle(word, selectedColor, theme);
                m_textPaintContext.drawString(x, y, word.data(), word.offset()+start, length);
        	}
        } else {
        	if (internalCharOffset >= start) {
                m_textPaintContext.drawString(x, y, word.data(), word.offset()+start, internalCharOffset-start);
                if (length-(internalCharOffset-start) > 0) {
	                int xoffset = getWordWidth(word, start, internalCharOffset-start, false);
                    setDrawInternalNextTextStyle(word, selectedColor, theme);
                    int newLength = length-(internalCharOffset-start);
                    char[] part = new char[newLength + 1];
                    System.arraycopy(word.data(), word.offset() + internalCharOffset, part, 0, newLength);
                    part[newLength] = '-';
	                m_textPaintContext.drawString(x+xoffset, y, part, 0, newLength+1);
                }
        	} else {
                setDrawInternalNextTextStyle(word, selectedColor, theme);
                
                char[] part = new char[length + 1];
                System.arraycopy(word.data(), word.offset() + internalCharOffset, part, 0, length);
                part[length] = '-';
                
                m_textPaintContext.drawString(x, y, word.data(), word.offset()+start, length);
        	}

        }
    }

    /**
     * Applies the style that begins inside a word for drawing. A selection colour, when given,
     * wins; otherwise a non-empty theme word-style colour overrides the style's own colour.
     */
    private void setDrawInternalNextTextStyle(TextWord textWord, String selectedColor, IReaderTheme theme) {
        TextStyle textStyle = m_paragraphRange.getInternalNextStyle(textWord);
        if (textStyle != null) {
            String color = selectedColor;
            if (color == null)  {
                color = textStyle.textColor();
                WordStyle wordStyle = getWordStyle(textWord, theme);
                if ( wordStyle != null && wordStyle.textColor.length() > 0)
                    color = wordStyle.textColor;
            }
            m_textPaintContext.setTextColor(color);

            // The font changes only when the internal style differs, which avoids resetting the
            // paint context for the same style.
            if (textStyle != m_textStyle) {
                int fontSize = m_textPaintContext.getFontSizeByTag(m_paragraphRange.getFontSizeTag(textWord), textStyle.getFontSize());
                setTextStyle(textStyle, fontSize);
            }
        }
    }


}
