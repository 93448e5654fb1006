/*
 * Lays out dictionary glosses for the words of one text line in rows, and draws them. On
 * construction it collects glosses for words whose theme style asks for one and measures them in
 * the gloss font. It skips words already in the shared set unless they are selected. The glosses
 * are then placed either on a single row, nudged to avoid overlap, or greedily over as many rows
 * as needed. draw() replays the stored rows and x positions, and height() reports the space they
 * take, which is zero when nothing was glossed.
 */
package com.zensara.easyread.reader.controller;

import android.graphics.Canvas;
import android.util.SparseArray;

import com.zensara.easyread.core.frame.LineAttachedFrame;
import com.zensara.easyread.core.frame.TextFrameLine;
import com.zensara.easyread.core.text.TextElement;
import com.zensara.easyread.core.text.TextPaintContext;
import com.zensara.easyread.core.text.TextParagraphRange;
import com.zensara.easyread.core.text.TextSelections;
import com.zensara.easyread.core.text.TextWord;
import com.zensara.easyread.reader.dict.DictForReader;
import com.zensara.easyread.reader.theme.ExplanationStyle;
import com.zensara.easyread.reader.theme.IReaderTheme;
import com.zensara.easyread.reader.theme.WordStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ExplanationFrame implements LineAttachedFrame {
	private DictForReader m_dict;
	private IReaderTheme m_readerTheme;
	private List<String> m_expWords = new ArrayList<String>();
	/**
	 * Shared with the caller and added to here, so a word glossed in one frame is skipped by later
	 * frames given the same set unless it is selected. When the set is null, no gloss is shown.
	 */
	private Set<String> m_hasExps;
		
	private TextParagraphRange m_paragraphRange;
	private TextPaintContext m_context;
	private TextFrameLine m_textLineInfo;
	
	// Key为解释所在的行号
	private SparseArray<List<Explanation>> m_exps;
	// 每个解释显示时的X坐标
	private Map<Explanation, Integer> m_expsX;
	
	/**
	 * Word height plus descent, set once in prepareLines. With a string height of 30 the descent
	 * is 6 and a row is 36 tall.
	 */
	private int m_lineHeight;
	private int m_wordHeight;
	private int m_descent;
	
	public ExplanationFrame(TextPaintContext context, DictForReader dict,
			IReaderTheme markModel, TextParagraphRange paragraphRange, Set<String> exps, TextFrameLine textLineInfo) {
		m_context = context;
		m_dict = dict;
		m_readerTheme = markModel;
		m_paragraphRange = paragraphRange;
		m_hasExps = exps;
		m_textLineInfo = textLineInfo;
		m_exps = new SparseArray<List<Explanation>>();
		m_expsX = new HashMap<>(); 
		m_lineHeight = 0;
		m_wordHeight = -1;
		m_descent = 0;
		
		// The layout is computed once, using the context given here, in the gloss font that draw()
		// uses.
		prepareLines();
	}
	
	private void prepareLines() {
		setStartStyle();
		List<Explanation> exps = getExplanations();
		
		if (exps.size() > 0) {
			int totalWordWidth = getTotalWidth(exps);
			
			if (totalWordWidth <= m_textLineInfo.widthAfterJustiy()) 
				buildOneLine(totalWordWidth, exps);
			else
				buildMultiLine(totalWordWidth, exps);
		}
		
		m_descent = getLineDescent();
		m_lineHeight = getWordHeight() + m_descent; 
	}
	
	private List<Explanation> getExplanations() {
		List<Explanation> exps = new ArrayList<>();
		
		int endElementIndex = m_textLineInfo.endElementIndex();
		int charIndex = m_textLineInfo.startCharIndex();
		// charIndex is the line's start char only for the first element and 0 afterwards. A first
		// word that begins mid-way gets no gloss, and the end element is left out when the line
		// ends at its char 0.
		for (int wordIndex = m_textLineInfo.startElementIndex();
				wordIndex <= endElementIndex && !(wordIndex == endElementIndex && m_textLineInfo.endCharIndex() == 0);
				++wordIndex, charIndex = 0) {
			TextElement element = m_paragraphRange.getElement(wordIndex);
			if (!(element instanceof TextWord) || charIndex != 0)
				continue;
			
			TextWord textWord = (TextWord) element;
			
			String word = textWord.getWordForExp();
			
			if (word.length() == 0)
				continue;
			
			WordStyle wordStyle = m_readerTheme.wordStyle(word);
			if (wordStyle != null && wordStyle.showExplanation) {
				DictHelper.WordExp exp = DictHelper.instance().getExplanation(m_dict, word);
				// 如果在划线或标记之内，显示解释，不考虑是否已经显示过
				if (needShowExplanation(textWord, exp)) {
					Explanation expTextWord = new Explanation(textWord, "(" + exp.explanation + ")");
					int expWidth = m_context.getStringWidth(expTextWord.data(), 0, expTextWord.length());
					expTextWord.setShowWidth(expWidth);

					// Only a single gloss wider than the whole line is shortened; any gloss that
					// fits on its own is kept whole.
					if (expWidth > m_textLineInfo.widthAfterJustiy())
						expTextWord = createEllipsisExp(expTextWord);
					
					// The centre of the source word on the line, which both layouts use to centre
					// the gloss.
					expTextWord.setShowPositionX(m_textLineInfo.getElementPositionX(wordIndex) + m_textLineInfo.getElementShowWidth(wordIndex) / 2);
					
					exps.add(expTextWord);
					
					if (m_hasExps != null)
						m_hasExps.add(exp.actualWord);
					
					m_expWords.add(exp.actualWord);
				}
			}
		}
		return exps;
	}
	
	private boolean needShowExplanation(TextWord textWord, DictHelper.WordExp exp) {
		boolean show = true;
		
		// A missing gloss or a null set hides the gloss. Outside a selection, a word already in
		// the set is hidden too, so a word is glossed once across frames that share the set.
		if (!exp.hasExp() || m_hasExps == null) {
			show = false;
		}
		else {
			TextSelections selections = m_context.textSelections();
			if (!selections.inSelection(textWord)) {
				if (m_hasExps.contains(exp.actualWord))
					show = false;
			}
		}
		
		return show;
	}
	
	/**
	 * Sums the widths with one space between neighbours: widths 40 and 60 with a space of 5 give
	 * 105.
	 */
	private int getTotalWidth(List<Explanation> exps) {
		int width = 0;
		for (int i=0; i<exps.size(); ++i) {
			if (i > 0)
				width += m_context.getSpaceWidth();
			width += exps.get(i).showWidth();
		}
		
		return width;
	}

	private Explanation createEllipsisExp(Explanation expTextWord) {
		// Explanation太长，创建一个固定宽度的解释，末尾加上...
		String ellipsis = "...";
		int ellipsisWidth = m_context.getStringWidth(ellipsis.toCharArray(), 0, ellipsis.length());

		char[] data = expTextWord.data();
		int spaceLeft = m_textLineInfo.widthAfterJustiy() - ellipsisWidth;
		int i;
		// Tries prefixes from longest to shortest and keeps the first one that leaves room for the
		// ellipsis. The prefix keeps the opening parenthesis and loses the closing one. If no
		// prefix fits, the original gloss is returned.
		for (i = expTextWord.length() - 1; i >= 0; --i) {
			if (m_context.getStringWidth(data, 0, i) <= spaceLeft) {
				String newExp = new String(data, 0, i); // 造一个固定宽度的解释，末尾加上...
				expTextWord = new Explanation(expTextWord.refWord(), newExp + ellipsis);
				expTextWord.setShowWidth(m_context.getStringWidth(expTextWord.data(), 0, expTextWord.length()));
				break;
			}
		}
		return expTextWord;
	}

	// 把所有的explanation放在一行
	private void buildOneLine(int totalWordWidth, List<Explanation> exps) {
		// 各个explanation放在本行的位置
		Stack<Integer> wordPositions = new Stack<>();
		// textLine宽度
		int lineRectWidth = m_textLineInfo.widthAfterJustiy(); 
		// leftWordWidth is the width still to place, gaps included, and leftRectWidth is the room
		// right of pos. When the room falls short, the last placed gloss is moved left by the
		// shortage. Example on a 100-wide line with space 5 and three 30-wide glosses whose ideal
		// starts are 0, 45 and 55: B at 45 leaves 20 of room for 30, so B moves to 35. C's ideal
		// 55 lies left of the next free x, 70, so C goes at 70.
		int leftWordWidth = totalWordWidth;
		
		int index = 0;
		Explanation exp = exps.get(index);
		int wordWidth = exp.showWidth();
		// 按照第一个explanation显示中心位置的后退一半宽度位置
		int pos = getIdealPos(exp.showPositionX(), wordWidth);
		wordPositions.push(pos);
		++index;
		
		int spaceWidth = m_context.getSpaceWidth();
		pos += wordWidth + spaceWidth;
		leftWordWidth -= (wordWidth + spaceWidth);
		int leftRectWidth = lineRectWidth - pos; // 本行剩余的空间大小
		
		
		while (index < exps.size()) { // 第一个explanation已适配，循环适配其它的
			boolean failed = false;
			while (true) {
				if (leftRectWidth < leftWordWidth) {
					failed = true;
					break;
				}
				
				if (index == exps.size()) // 全部适配玩 
					break;
				
				exp = exps.get(index);
				wordWidth = exp.showWidth();
				// 当前解释理想的显示位置
				int idealPos = getIdealPos(exp.showPositionX(), wordWidth);

				// A gloss never starts before the previous one's end plus a space, so glosses keep
				// their order and never overlap.
				if (idealPos >= pos) {
					pos = idealPos;
				}

				wordPositions.push(pos);
				++index;
				boolean lastOne = wordPositions.size() == exps.size();
				pos += wordWidth + (lastOne ? 0 : spaceWidth);
				leftWordWidth -= wordWidth + (lastOne ? 0 : spaceWidth);
				
				leftRectWidth = lineRectWidth - pos; // 本行剩余的空间大小
			}
			
			if (!failed && wordPositions.size() == exps.size()) 
				break;
			
			// 适配不下，把最后一个的位置左移
			int oldPos = wordPositions.pop();
			
			int diff = leftWordWidth - leftRectWidth;
			oldPos -= diff;
			pos -= diff;
			
			wordPositions.push(oldPos);
			
			leftRectWidth = lineRectWidth - pos;
		}
		
		// Stack keeps push order, so index i here matches exps.get(i).
		for (int i=0; i<wordPositions.size(); ++i)
			m_expsX.put(exps.get(i), wordPositions.get(i));
		
		m_exps.put(0, exps);
	}

	/**
	 * 获取显示过来合适的位置
	 * @param middlePos		explanation显示在text的中间位置
	 * @param wordWidth		显示宽度
	 */
	private int getIdealPos(int middlePos, int wordWidth) {
		// Centres the gloss on middlePos and clamps it into the line. Centre 10 with width 30
		// gives -5, raised to 0; centre 95 on a 100-wide line gives 80, lowered to 70.
		int idealPos = (int) (middlePos - wordWidth / 2);
		if (idealPos < 0)
			idealPos = 0;
		
		if (idealPos + wordWidth > m_textLineInfo.widthAfterJustiy())
			idealPos = m_textLineInfo.widthAfterJustiy() - wordWidth; 
		return idealPos;
	}
	
	private void buildMultiLine(int totalWordWidth, List<Explanation> exps) {
		List<Explanation> expsInLine = new ArrayList<>();
		m_exps.put(0, expsInLine);

		// The next free x on each row. It is 0 only for an empty row, since placing a gloss moves
		// it past that gloss's end.
		List<Integer> xPosOfLines = new ArrayList<>();
		xPosOfLines.add(0); // 第一行
		
		int lineIndex = 0, i = 0;
		while (i < exps.size()) {
			boolean findPos = false;
			// Rows are tried from the top. The gloss goes on the first row where it can sit at its
			// ideal start without crossing the previous gloss or the line end, and an empty row
			// accepts it anywhere.
			while (lineIndex < m_exps.size()) {
				Explanation exp = exps.get(i);
				int pos = xPosOfLines.get(lineIndex);
				
				int wordWidth = exp.showWidth();
				// 当前解释理想的显示位置
				int idealPos = getIdealPos(exp.showPositionX(), wordWidth);
				
				if (pos > 0 && (idealPos < pos || idealPos + wordWidth > m_textLineInfo.widthAfterJustiy())) {
					++lineIndex; // 放不下的话新开一行
					continue;
				}
				if (idealPos < 0)
					idealPos = 0;
				
				// 放得下，要把这行剩余的地方重置
				findPos = true;
				m_expsX.put(exp, idealPos);
				xPosOfLines.set(lineIndex, idealPos + wordWidth + m_context.getSpaceWidth());
				
				List<Explanation> lineExps = m_exps.get(lineIndex);
				lineExps.add(exp);
				
				break; // 排下一个Explanation
			}
			
			// When no row fits, an empty row is added and the same gloss is tried again. An empty
			// row always accepts it.
			if (!findPos) { // 找不到合适的行
				List<Explanation> lineExps = new ArrayList<Explanation>();
				// lineIndex equals the row count here, so the new row takes the next key. Keys
				// stay 0..n-1, which lets size() give the row count and get(i) give row i.
				m_exps.put(lineIndex, lineExps);
				xPosOfLines.add(0);
			}
			else {
				++i; // 找下一个Explanation
				lineIndex = 0;
			}
		}
	}

	// 显示单词的高度，不计算descent
	private int getWordHeight() {
		if (m_wordHeight == -1)
			m_wordHeight = m_context.getStringHeight();
		return m_wordHeight;
	}

	// 每行末尾的行距
	private int getLineDescent() {
		return m_context.getStringHeight() * 20 / 100;
	}

	@Override
	public int height() {
		// Rows times row height plus padding: 2 rows of 36 give 72, plus top and bottom padding.
		int h = m_lineHeight * explanationLineCount();
		if (h > 0) {
			h += m_context.explanationPaggingTop();
			h += m_context.explanationPaggingBottom();
		}
		return h;
	}
	
	private int explanationLineCount() {
		return m_exps.size();
	}

	@Override
	public void draw(Canvas canvas, TextPaintContext context, 
			int x, int y) {
		// Drawing switches to the context passed in, set to the same gloss font as at build time.
		m_context = context;
		int top = y + m_context.explanationPaggingTop();
		
		// Resetting the style also clears the cached word height, so it is measured again in this
		// context's gloss font.
		setStartStyle();
		for (int lineIndex = 0, lineCount = m_exps.size(); lineIndex < lineCount; ++lineIndex) {
			// Each row's baseline sits one word height below its top, and the next row starts one
			// descent below that baseline.
			int baseline = top + getWordHeight();
			List<Explanation> exps = m_exps.get(lineIndex);
			for (int j=0; j < exps.size(); ++j) {
				Explanation exp = exps.get(j);
				int posX = m_expsX.get(exp);
				
				m_context.drawString(x + posX, baseline, 
						exp.data(), 0, exp.length());
			}
			top = baseline + m_descent;
		}
		
		int bottom = top + m_context.explanationPaggingBottom();
	}
	
	/**
	 * Also called before measuring, so the widths found at build time use the same font as
	 * drawing; the font size is converted from sp to pixels.
	 */
	private void setStartStyle() {
		m_wordHeight = -1;
		m_context.resetFont();
		ExplanationStyle style = m_readerTheme.explanationStyle();
		m_context.setTextColor(style.textColor);
		m_context.setFont(style.family, m_context.metric().pxFontSizeFromSp(style.fontSize),
				style.isBold, false);
	}

	@Override
	public List<String> expWords() {
		// The words glossed in this line, possibly lowercased by the lookup, in the order their
		// glosses were created.
		return m_expWords;
	}
}
