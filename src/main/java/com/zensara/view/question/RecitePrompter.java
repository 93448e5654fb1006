/*
 * Draws a prompt string as wrapped cells; in prompt mode each hideable cell shows only as an empty
 * frame until it is revealed. setPrompts splits the text through scanPrompts. onMeasure and onDraw
 * both call buildCells, which inserts line-break cells into a copy of the list and sets the shared
 * mLines, mLineHeight and mPaddingLeft. onDraw stores each cell's box on the cell object, and the
 * copy shares those objects with mCells, so onTouchUp can map a tap back to an index in mCells.
 */
package com.zensara.view.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.zensara.erielts.R;
import com.zensara.theme.Theme;
import com.zensara.util.device.UnitConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint({ "DrawAllocation", "DrawAllocation" })
public class RecitePrompter extends View
{
	private Paint mPaint;
	private List<RecitePrompterCell> mCells;
	private boolean mHasChinese;
	private boolean mIsPrompt;
	private boolean mOperable = true;
	// True until the first reveal, which uncovers just the first and last hideable cells;
	// setPrompts sets it back to true.
	private boolean mFirstShow = true;
	private boolean mIsExam = false;
	private boolean mMultiWidth = false;
	// Sizes in dips; the width and height give the fixed cell box used for CJK text.
	static int TEXT_SIZE = 20;
	static int RECT_WIDTH = 22;
	static int RECT_HEIGHT = 26;
	private int mPaddingLeft = 0;
	private int mLines = 0;
	private int mLineHeight = 0;
	// Width last laid out by the CJK layout, which getLines compares against; the English layout
	// never writes it.
	private int mWidth = 0;
	
	public RecitePrompter(Context context) 
	{
		super(context);
		
		setFocusable(true);
        setFocusableInTouchMode(true);
        
        mPaint = new Paint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG); //画笔为抗锯齿
        mPaint.setTextSize(UnitConverter.dip2px(context, TEXT_SIZE));
        mPaint.setStyle(Paint.Style.STROKE);
	}
	
	// Only the shared paint's colour changes: the frame colour in prompt mode, else the theme's
	// contentTextColor1, applied on the next draw.
	public void setPrompt(boolean isPrompt, boolean isExam)
	{
		mIsPrompt = isPrompt;
		mIsExam = isExam;
		if(mIsPrompt)
		{
			mPaint.setColor(getResources().getColor(R.color.recite_prompter_frame_color));
		}
		else
		{
			int color = Theme.instance().getData().contentTextColor1;
			mPaint.setColor(color);
		}
	}
	
	public void setOperable(boolean bOperable)
	{
		mOperable = bOperable;
	}
	
	private List<RecitePrompterCell> buildCells(int iWidth)
	{
		return mHasChinese ? buildChineseCells(iWidth) : buildEnglishCells(iWidth);
	}
	
	// Wraps greedily: each cell's pixel width is measured once, and a break cell goes before any
	// cell that would reach iWidth. Example: with iWidth 100 and widths 40, 30, 40, the third
	// gives 70 + 40 = 110, so a break goes before it and xPos restarts at 40.
	private List<RecitePrompterCell> buildEnglishCells(int iWidth)
	{
		List<RecitePrompterCell> retCells = new ArrayList<RecitePrompterCell>(mCells);
		mLines = 1;
		int xPos = 0;
		for(int iCell = 0; iCell < retCells.size(); iCell++)
		{
			RecitePrompterCell celCurr = retCells.get(iCell);
			if(celCurr.width == 0)
			{
				Rect rc = new Rect();
				if(!celCurr.content.equals(" "))
				{
					mPaint.getTextBounds(celCurr.content, 0, celCurr.content.length(), rc);
				}
				else
				{
					// 如果是空格，按a来计算
					mPaint.getTextBounds("a", 0, 1, rc);
				}
				celCurr.width = rc.width();
				// onDraw later gives every cell the largest of these heights.
				celCurr.height = rc.height() + 10;
				if(celCurr.height > mLineHeight)
				{
					mLineHeight = celCurr.height;
				}
			}
			
			if(celCurr.isNewLineChar())
			{
				// A trailing break opens no empty line.
				if(iCell < retCells.size() - 1)
				{
					mLines++;
				}
				xPos = 0;
			}
			else if((xPos + celCurr.width) < iWidth)
			{
				xPos += celCurr.width;				
			}
			else
			{
				// Inserts the break before the current cell and steps past it, so the current cell
				// starts the fresh line and its width is counted there.
				retCells.add(iCell++, new RecitePrompterCell("\n", celCurr.height));
				mLines++;
				xPos = celCurr.width;
			}
		}
		
		if(mLines == 0)
		{
			mLines = 1;
		}
		
		mPaddingLeft = 0;
		
		return retCells;
	}
	
	// Lays out fixed-size cells. mCells holds at least one ideograph cell whenever this runs, so
	// cell 0 gives the size for all.
	private List<RecitePrompterCell> buildChineseCells(int iWidth) 
	{
		List<RecitePrompterCell> copyCells = new ArrayList<RecitePrompterCell>(mCells);
		
		mLines = 0;
		mWidth = iWidth;
		int retPaddingLeft = 0;
		int cellWidth = mCells.get(0).width;
		int cellHeight = mCells.get(0).height;
		
		if(mCells.size() <= 8)			
		{	
			// only a few characters: keep them on one centered line
			mLines = 1;
			for(RecitePrompterCell cel : copyCells)
			{
				if(cel.isNewLineChar())
				{
					mLines++;
				}
			}
			if(mMultiWidth == false) 
			{
				// Counts every cell, breaks included: with iWidth 400, cellWidth 60 and 5 cells
				// the offset is (400 - 300) / 2 = 50.
				int offset = (iWidth - copyCells.size() * cellWidth) / 2;
				retPaddingLeft = offset;
			}
		}
		else
		{
			// auto insert line change char
			int max = iWidth / cellWidth;
			// First pass, with max = iWidth / cellWidth cells per line: in each break-delimited
			// segment it notes up to two always-shown non-space cells, and when exactly one counts
			// it inserts a break right after that cell, if the list is longer than max.
			int i = 0;
			while (i < copyCells.size() - 1) 
			{
				int nbrFound = 0;
				int indexFound = 0;
				int index = 0;
				while (i < copyCells.size() - 1) 
				{
					RecitePrompterCell curr = copyCells.get(i);
					if (curr.isNewLineChar())
					{
						// A second mark lying just before the segment's break does not count, so
						// the segment still splits after its first mark.
						if (index == i - 1 && nbrFound == 2)
						{
							nbrFound = 1;
						}
						i++;
						break;
					}
					else if (curr.isAlwaysshownChar() && !curr.isSpace() && nbrFound < 2)
					{
						if (nbrFound == 0)
						{
							indexFound = i;
						}
						index = i;
						nbrFound++;
					}
					i++;
				}
				if (nbrFound == 1 && copyCells.size() > max)
				{
					copyCells.add(indexFound + 1,
							new RecitePrompterCell("\n", cellHeight));
					i++;
				}
			}
			
			// auto line change
			int count = 0;
			// Second pass: counts visible cells per line, forces a break when count reaches max,
			// and records each line's length in lineSet and the longest in maxCharNbr.
			int maxCharNbr = 0;
			Set<Integer> lineSet = new HashSet<Integer>();
			for(i = 0; i < copyCells.size(); i++)
			{
				if(!copyCells.get(i).isNewLineChar())
				{
					count++;
					if(count >= max)
					{
						if(i + 1 < copyCells.size())
						{
							RecitePrompterCell celNext = copyCells.get(i + 1);
							// A punctuation-class cell right after a full line joins that line,
							// giving it max + 1 cells; isPunctuation also accepts ASCII letters
							// and digits.
							if(!celNext.isNewLineChar() && celNext.isPunctuation())
							{
								i++;
								if(i + 1 < copyCells.size() && !copyCells.get(i + 1).isNewLineChar())
								{
									copyCells.add(i + 1, new RecitePrompterCell("\n", cellHeight));
								}
								
								++count;
								// Lands on the break just placed or already there, so the loop's
								// i++ skips it instead of removing it as an empty line.
								++i;
							}
							else
							{
								if(!celNext.isNewLineChar())
								{
									copyCells.add(i + 1, new RecitePrompterCell("\n", cellHeight));
								}
								
								++i;
							}
						}
						mLines++;
						lineSet.add(count);
						if(count > maxCharNbr)
						{
							maxCharNbr = count;
						}
						count = 0;
					}
				}
				else if(count > 0)
				{
					mLines++;
					lineSet.add(count);
					if(count > maxCharNbr)
					{
						maxCharNbr = count;
					}
					count = 0;
				}
				else
				{
					// remove new line if no char found in the line
					copyCells.remove(i);
					i--;
				}
			}
			if(count > 0)
			{
				mLines++;
				lineSet.add(count);
				if(count > maxCharNbr)
				{
					maxCharNbr = count;
				}
			}
				
			// Example: iWidth 330, cellWidth 60 and lines of 5 cells give (330 - 300) / 2 = 15.
			int offset = (iWidth - maxCharNbr * cellWidth) / 2;
			retPaddingLeft = offset;
			
			// no horizontal centering when line lengths differ
			if(lineSet.size() >= 2 || mMultiWidth)
			{
				retPaddingLeft = 0;
			}
		}
		
		if(mLines == 0)
		{
			mLines = 1;
		}
		
		mPaddingLeft = retPaddingLeft;
		
		return copyCells;
	}
	
	// Lays out again for the current inner width on every draw, then places cells from
	// mPaddingLeft, moving down one mLineHeight at each break.
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		try
		{
			if(mCells!=null)
			{
				int iLines = 0;
				int yPos = 0;
				
				int iWidth = getWidth();
				iWidth -= getPaddingLeft() + getPaddingRight();
				List<RecitePrompterCell> uiCells = buildCells(iWidth);
				
				int xPos = mPaddingLeft;
				for(int i = 0; i < uiCells.size(); i++)
				{
					RecitePrompterCell celTmp = uiCells.get(i);
					celTmp.height = mLineHeight;
					if(celTmp.isNewLineChar())
					{
						xPos = mPaddingLeft;
						yPos += celTmp.height;
						iLines = 0;
					}
					else
					{
						// Leading spaces of a line are neither drawn nor given width.
						if(iLines == 0 && celTmp.isSpace())
						{
							continue;
						}
						
						celTmp.mRc = new Rect(xPos, yPos, xPos + celTmp.width, yPos + celTmp.height);
						
						// In exam mode i also counts inserted breaks, and the first two laid-out
						// entries always show their text.
						if(mIsPrompt && !celTmp.alwaysShow && !celTmp.shown && (!mIsExam || i >= 2))
						{
							Rect rc = new Rect(xPos + 2, yPos + 2, xPos + celTmp.width - 4, yPos + celTmp.height - 4);
							canvas.drawRect(rc, mPaint);
						}
						else
						{
							canvas.drawText(celTmp.getText(), 0, celTmp.getTextSize(), xPos, yPos + celTmp.height - 8, mPaint);
						}
						
						xPos += celTmp.width;
						iLines++;
					}
				}
			}
		}
		catch(Exception e)
		{
			// A failure is printed and the rest of the frame is skipped.
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = heightForWidth(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

	// multiWidth turns off the CJK centring.
	public void setPrompts(String strPrompts, boolean multiWidth)
	{
		mFirstShow = true;
		mMultiWidth = multiWidth;
		scanPrompts(strPrompts);
		requestLayout();
		invalidate();
	}
	
	// Any character from U+4E00 to U+9FFF, the CJK Unified Ideographs block, selects the
	// fixed-cell layout.
	private boolean hasChinese(String strPrompts)
	{
		boolean bHasChinese = false;
		for(int i = 0;i < strPrompts.length() && !bHasChinese; ++i)
		{
			char c = strPrompts.charAt(i);
			if(c >= 0x4e00 && c <= 0x9fff)
			{
				bHasChinese = true;
				break;
			}
		}
		return bHasChinese;
	}
	
	// Outside CJK text, runs of ASCII letters become word cells, and every other character except
	// '\r', digits and spaces included, becomes its own always-shown cell: 'Hi, you' gives 'Hi',
	// ',', ' ', 'you'.
	private void scanPrompts(String strPrompts)
	{
		strPrompts = strPrompts.replaceAll("<br>", "\n");
		strPrompts = strPrompts.replaceAll("<br/>", "\n");
		strPrompts = strPrompts.replaceAll("<br />", "\n");
		strPrompts = strPrompts.trim();
		
		if(mCells == null)
		{
			mCells = new ArrayList<RecitePrompterCell>();
		}
		else
		{
			mCells.clear();
		}
		
		mHasChinese = hasChinese(strPrompts);
		mLines = 0;
		mLineHeight = 0;
		if(mHasChinese)
		{
			int len = strPrompts.length();
			for(int i = 0; i < len; ++i)
			{
				char c = strPrompts.charAt(i);
				if(c != '\r')
				{
					RecitePrompterCell celNew = new RecitePrompterCell(c);
					celNew.width = UnitConverter.dip2px(getContext(), RECT_WIDTH);
					celNew.height = UnitConverter.dip2px(getContext(), RECT_HEIGHT);
					mLineHeight = celNew.height;
					mCells.add(celNew);
				}
			}
		}
		else
		{
			// 英文按单词来分段 注：这种方式的话，连着的标点会抽身而出
			if(strPrompts.length() > 0)
			{
				int start = 0;
				for(int i = 0; i < strPrompts.length();)
				{
					char c = strPrompts.charAt(i);				
					if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
					{
						i++;
						// At the end of the string a trailing word falls through and is still
						// emitted.
						if(i < strPrompts.length())
						{
							continue;
						}
					}
					
						// found word before or a new line char
					if(i > start)
					{
						String strWord = strPrompts.substring(start, i);
						RecitePrompterCell celNew = new RecitePrompterCell(strWord);
						mCells.add(celNew);
						start = i;
					}
					if(start < strPrompts.length())
					{
						String strAlwaysShown = strPrompts.substring(start, start + 1);
						if(!strAlwaysShown.equals("\r"))
						{
							RecitePrompterCell celNew = new RecitePrompterCell(strAlwaysShown);
							celNew.alwaysShow = true;
							mCells.add(celNew);		
						}
						
						i++;
					}
					start = i;
				}
			}
		}
	}
	
	class RecitePrompterCell
	{
		String content;
		Rect mRc;	
		// width & height of content cell
		int width;
		int height;
		boolean isNewLine;
		boolean alwaysShow;
		boolean shown;
		
		public boolean isNewLineChar()
		{
			return content.charAt(0) == '\n';
		}
		
		public boolean isPunctuation()
		{
			return isAlwaysshownChar();
		}
		
		public boolean isSpace()
		{
			return content.charAt(0) == ' ';
		}
		
		/**
		 * Accepts Latin-1 (up to U+00FF) and the General Punctuation, Supplemental Punctuation,
		 * CJK Symbols and Punctuation, and Halfwidth and Fullwidth Forms blocks; a break is never
		 * accepted.
		 */
		public boolean isAlwaysshownChar()
		{
			boolean bRet = false;
			
			if(!isNewLineChar())
			{
				char c = content.charAt(0);
				if((c <= 0x00ff)
					|| (c >= 0x2000 && c <= 0x206f)
					|| (c >= 0x2e00 && c <= 0x2e7f)
					|| (c >= 0x3000 && c <= 0x303f)
					|| (c >= 0xff00 && c <= 0xffef)
					)
				{
					bRet = true;
				}				
			}
			
			return bRet;
		}
		
		/**
		 * In CJK text, Latin-1 characters and punctuation stay visible because alwaysShow follows
		 * the character.
		 */
		public RecitePrompterCell(char data)
		{
			content = "" + data;
			isNewLine = isNewLineChar();
			alwaysShow = isAlwaysshownChar();
		}
		
		public RecitePrompterCell(String data)
		{
			content = data;
			isNewLine = isNewLineChar();
			alwaysShow = false;
		}
		
		public RecitePrompterCell(String data, int nHeight)
		{
			content = data;
			isNewLine = isNewLineChar();
			alwaysShow = isAlwaysshownChar();
			height = nHeight;
		}
		
		public char[] getText()
		{
			return content.toCharArray();
		}
		
		public int getTextSize()
		{
			return content.length();
		}
	}

	// Lays out only for the side effects on mLines and mLineHeight, and skips that when lines are
	// already known for the same width.
	private int getLines(int widthSize)
	{
		widthSize -= getPaddingLeft() + getPaddingRight();
		if(mLines == 0 || mWidth != widthSize)
		{
			buildCells(widthSize);
		}
		return mLines;
	}
	
    private int heightForWidth(int widthMeasureSpec,
            int heightMeasureSpec) {
        int result = 0;
        int widthspecSize = MeasureSpec.getSize(widthMeasureSpec);
        int specMode = MeasureSpec.getMode(heightMeasureSpec);

        if (specMode == MeasureSpec.UNSPECIFIED) {
            int lines = getLines(widthspecSize);
            // Example: 3 lines of 78 px plus 10 px top and bottom padding give 254.
            result = lines * mLineHeight + getPaddingBottom() + getPaddingTop();
        } else {        
            result = MeasureSpec.getSize(heightMeasureSpec);
        }

        return result;
    }
	
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        result = specSize;

        // the size given by the parent is used in every mode
        switch (specMode) {
        case MeasureSpec.EXACTLY:
            break;
        case MeasureSpec.AT_MOST:
            break;
        case MeasureSpec.UNSPECIFIED:
            break;
        }
        return result;
    }
    
    // DOWN arms TOUCH_CLICK, a move beyond 10 px on either axis disarms it, and UP calls onTouchUp
    // only while it is armed.
    int  mTouchMode  = TOUCH_NONE;
    
    static final int TOUCH_NONE = 0;
    static final int TOUCH_CLICK = 1;
    static final int TOUCH_DRAG = 2;
    PointF mTouchPos = new PointF();
    
	// After the first reveal, a tap reveals the tapped cell and every cell before it in mCells; a
	// tap outside every drawn cell leaves iCell at the list size and changes nothing.
	private void onTouchUp(MotionEvent ev)
	{
		if(!mFirstShow)
		{
	        int x = (int)ev.getX();
	        int y = (int)ev.getY();

	        int iCell = 0;
	        for(RecitePrompterCell cell : mCells)
	        {
	        	if(cell.mRc != null && cell.mRc.contains(x, y))
	        	{
	        		break;
	        	}
	        	iCell++;
	        }
	        
	        if(iCell < mCells.size())
	        {
	        	for(int i = 0; i <= iCell; i++)
	        	{
	        		RecitePrompterCell cell = mCells.get(i);
	        		cell.shown = true;
	        	}
	        	invalidate();
	        }
		}
		else
		{
			firstShowCell();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(mOperable)
		{
			switch(ev.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
					mTouchMode = TOUCH_CLICK;
					mTouchPos.set(ev.getX(), ev.getY());
					break;
				case MotionEvent.ACTION_UP:
					if(mTouchMode == TOUCH_CLICK)
					{
						onTouchUp(ev);
					}
					mTouchMode = TOUCH_NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if(mTouchMode == TOUCH_CLICK && (Math.abs(ev.getX() - mTouchPos.x) > 10.0 
							|| Math.abs(ev.getY() - mTouchPos.y) > 10.0))
					{
						mTouchMode = TOUCH_NONE;
					}
					break;
			}
		}
		else
		{
			return super.onTouchEvent(ev);
		}
		
		return true;
	}

	// An operable view still in its first-show state only gets its first and last hideable cells
	// uncovered.
	public void showPrompts(boolean bShow) 
	{
		if(bShow)
		{
			if(mFirstShow && mOperable)
			{
				firstShowCell();
			}
			else
			{
				for(RecitePrompterCell cell : mCells)
				{
					if(!cell.isNewLine && !cell.alwaysShow)
					{
						cell.shown = true;
					}
				}
				
				invalidate();
			}
		}
		else
		{
			for(RecitePrompterCell cell : mCells)
			{
				if(!cell.isNewLine && !cell.alwaysShow)
				{
					cell.shown = false;
				}
			}
			
			invalidate();
		}
	}
	
	// Also switches the paint colour: contentTextColor when shown, the frame colour when hidden.
	public void showContent(boolean bShow)
	{
		if(bShow)
		{
			if(mCells != null)
			{
				int color = Theme.instance().getData().contentTextColor;		
				mPaint.setColor(color);
				
				for(RecitePrompterCell cell : mCells)
				{
					if(!cell.isNewLine && !cell.alwaysShow)
					{
						cell.shown = true;
					}
				}
			}
		}
		else
		{
			mPaint.setColor(getResources().getColor(R.color.recite_prompter_frame_color));
			if(mCells != null)
			{
				for(RecitePrompterCell cell : mCells)
				{
					if(!cell.isNewLine && !cell.alwaysShow)
					{
						cell.shown = false;
					}
				}
			}
		}
		
		invalidate();
	}
	
	public void showContentReadOnly() 
	{
		int color = Theme.instance().getData().contentTextColor2;		
		mPaint.setColor(color);
		
		for(RecitePrompterCell cell : mCells)
		{
			if(!cell.isNewLine && !cell.alwaysShow)
			{
				cell.shown = true;
			}
		}
		
		invalidate();
	}

	// With a single hideable cell, both searches find that same cell.
	private void firstShowCell() 
	{
		if(mCells != null)
		{
			mFirstShow = false;
			for(RecitePrompterCell cell : mCells)
			{
				if(!cell.isNewLine && !cell.alwaysShow)
				{
					cell.shown = true;
					break;
				}
			}
			
			int nCount = mCells.size();
			for(int i = nCount - 1; i >= 0; i--)
			{
				RecitePrompterCell cell = mCells.get(i);
				if(!cell.isNewLine && !cell.alwaysShow)
				{
					cell.shown = true;
					break;
				}
			}
			
			invalidate();
		}
	}
}
