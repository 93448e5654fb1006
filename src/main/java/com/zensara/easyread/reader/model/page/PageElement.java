/*
 * Models one box of a page layout tree in CSS box terms. Each element wraps an optional
 * DataPageElement whose margins, borders, padding and content offsets are resolved against the
 * TextPaintContext metric. Layout first calls countContentSizeByConstrainSize to fix the available
 * content size and whether CSS width or height apply. It then calls setContentSize or
 * resetContentSize with the measured size, and size() derives and caches the outer size from that.
 * Children carry row and column indices, which countContentSize and the right-edge checks read. An
 * element without a data element acts as a block container with zero offsets.
 */
package com.zensara.easyread.reader.model.page;

import android.util.Log;

import com.zensara.easyread.book.datapage.DataPageElement;
import com.zensara.easyread.core.box.BoxBorder;
import com.zensara.easyread.core.box.BoxMargin;
import com.zensara.easyread.core.box.BoxOrign;
import com.zensara.easyread.core.box.BoxPadding;
import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.core.frame.TextFrame;
import com.zensara.easyread.core.text.TextPaintContext;
import com.zensara.easyread.core.text.TextParagraphCursor;

import java.util.ArrayList;
import java.util.List;

public class PageElement
{
	private int 				m_id;
	private TextFrame 			m_textFrame;
	private DataPageElement 	m_dataPageElement;
	/**
	 * The wrapping element supplies the font size that resetMetric applies.
	 */
	private DataPageElement  	m_wrapDataPageElement;
	private PageElement			m_parent;
	private List<PageElement> 	m_children;
	private BoxSize 			m_constrainSize;
	private BoxSize 			m_constrainContentSize;
	private BoxSize				m_contentSize;
	/**
	 * Cached outer size; null means size() recomputes it on the next call.
	 */
	private BoxSize				m_size;
	private BoxOrign			m_orign;
	private TextPaintContext 	m_textPaintContext;
	private TextParagraphCursor m_paragraphCursor;
	
	private int					m_columnIndex;
	private int					m_rowIndex;
	private int					m_lineHeight;
	private int					m_startOffset;
	private int					m_endOffset;
	/**
	 * Extra height below the content, added by size() only when positive.
	 */
	private int					m_descent = 0;
	private int					m_orignYOffset;
	private int					m_heightAdded;
	private boolean				m_useCssWidth;
	private boolean				m_useCssHeight;
	
	public PageElement(int id, DataPageElement dataPageElement, DataPageElement wrapElement, TextPaintContext textPaintContext)
	{
		m_id = id;
		m_dataPageElement = dataPageElement;
		m_wrapDataPageElement = wrapElement;
		m_startOffset = 0;
		// The offsets stay 0 and -1 until setDataPageElementOffset replaces them.
		m_endOffset = -1;
		m_parent = null;
		m_children = null;
		m_columnIndex = 0;
		m_rowIndex = 0;
		m_useCssWidth = false;
		m_useCssHeight = false;
		m_constrainContentSize = null;
		m_constrainSize = null;
		m_contentSize = new BoxSize();
		m_orign = new BoxOrign();
		m_textPaintContext = textPaintContext;
		this.resetMetric();
	}
	
	public void resetMetric() {
		if (m_wrapDataPageElement != null) {
			// Resets the context's metric, which every margin, border, padding and offset method
			// reads. The font size therefore must be reapplied before those methods are called.
			m_textPaintContext.metric().reset();
			String fontSizeCssValue = m_wrapDataPageElement.getCssValue("font-size", true);
			// An empty font-size value leaves the reset metric unchanged.
			if (fontSizeCssValue.length() > 0) {
	    		int fontSize = m_textPaintContext.getFontSizeByCss(fontSizeCssValue);
	    		if (fontSize > 0) {
	    			// Only a size different from the metric's default is stored; a non-positive
	    			// result is logged and ignored.
	    			if (fontSize != m_textPaintContext.metric().defaultFontSize())
	    				m_textPaintContext.metric().setCurrentFontSize(fontSize);
	    		}
	    		else {
	    			Log.e("test", "error font size in initMetric");
	    		}
	        }
		}
	}
	public void setParagraphDescent(int descent) {
		// Clearing the cache makes size() include the new descent.
		m_size = null;
		m_descent = descent;
	}
	public int id() {
		return m_id;
	}
	
	public long elementId() {
        if (m_dataPageElement != null)
            return m_dataPageElement.id();
        // 0 stands for an element with no data element.
        return 0;
    }
	public DataPageElement wrapDataPageElement()
	{
		return m_wrapDataPageElement;
	}
	public DataPageElement dataPageElement() 
	{
		return m_dataPageElement;
	}
	public void setDataPageElementOffset(int startOffset, int endOffset)
	{
		m_startOffset = startOffset;
		m_endOffset = endOffset;
	}
	public int startOffset()
	{
		return m_startOffset;
	}
	public int endOffset()
	{
		return m_endOffset;
	}
	public DataPageElement.PageElementType type()
	{
		if (m_dataPageElement != null)
			return m_dataPageElement.type();
		else
			return DataPageElement.PageElementType.PageElement_Container;
	}
	public void setCacheParagraphCursor(TextParagraphCursor cacheCursor) {
		m_paragraphCursor = cacheCursor;
	}
	public TextParagraphCursor cacheParagraphCursor()
	{
		return m_paragraphCursor;
	}
	public void setTextFrame(TextFrame textFrame)
	{
		m_textFrame = textFrame;
	}
	public TextFrame textFrame()
	{
		return m_textFrame;
	}
	public String tag() {
	    if (m_dataPageElement != null)
	        return m_dataPageElement.tag();
	    else
	        return "";
	}
	public void setOrign(BoxOrign orign) {
		m_orign = new BoxOrign(orign);
	}
	public BoxOrign orign() {
		return new BoxOrign(m_orign);
	}
	public void setOrignYOffset(int yOffset) {
		m_orignYOffset = yOffset;
	}
	public int orignYOffset() {
		return m_orignYOffset;
	}
	/**
	 * Worked example: content 100x20, left and right offsets 10 each, up and down offsets 5 each,
	 * descent 3 gives 120x33. A negative dimension is returned without offsets added.
	 */
	public BoxSize size() {
		if (m_size == null) {
			m_size = new BoxSize(m_contentSize);
			if (m_size.width >= 0) {
				m_size.width += contentXLeftOffset() + contentXRightOffset();
			}
			if (m_size.height >= 0) {
				m_size.height += contentYUpOffset() + contentYDownOffset();
				if (m_descent > 0)
					m_size.height += m_descent;
			}
		}
		return m_size;
	}
	public BoxBorder border() {
		if (m_dataPageElement != null)
			return m_dataPageElement.border(m_textPaintContext.metric());
		else
			return new BoxBorder();
	}
	public BoxOrign borderOrign() { 
		BoxOrign orign = new BoxOrign(m_orign);
		BoxMargin margin = this.margin();
		orign.x += margin.left;
		orign.y += margin.top;
		return orign;
	}
	/**
	 * Example: content 100x20, padding 5 on each side and border width 2 gives 114x34. When CSS
	 * height applies, the constrained height replaces the measured one. That flag is only set by
	 * countContentSizeByConstrainSize, which also sets m_constrainContentSize.
	 */
	public BoxSize borderSize() {
		BoxSize size = new BoxSize(m_contentSize);
		BoxPadding 		padding = this.padding();
		BoxBorder 		border = this.border();
		if (m_useCssHeight)
			size.height = m_constrainContentSize.height;
		size.width += (padding.left + padding.right + border.width * 2);
		size.height += (padding.top + padding.bottom + border.width * 2);
		return size;
	}
	public BoxMargin margin() {
		if (m_dataPageElement != null)
			return m_dataPageElement.margin(m_textPaintContext.metric());
		else
			return new BoxMargin();
	}
	public BoxPadding padding() {
		if (m_dataPageElement != null)
			return m_dataPageElement.padding(m_textPaintContext.metric());
		else
			return new BoxPadding();
	}
	public BoxOrign backgroundOrign() {
		BoxOrign orign = new BoxOrign(m_orign);
		BoxMargin margin = this.margin();
		BoxBorder border = this.border();
		// The background starts inside the margin and the border.
		orign.x += (margin.left + border.width);
		orign.y += (margin.top + border.width);
		return orign;
	}
	public BoxSize backgroundSize() {
		BoxSize size = new BoxSize(m_contentSize);
		BoxPadding padding = this.padding();
		if (m_useCssHeight)
			size.height = m_constrainContentSize.height;
		size.width += (padding.left + padding.right);
		size.height += (padding.top + padding.bottom);
		return size;
	}
	public BoxOrign contentOrign()
	{
		BoxOrign orign = new BoxOrign(m_orign);
		orign.x += contentXLeftOffset();
		orign.y += contentYUpOffset();
		return orign;
	}
	public BoxSize contentSize(boolean countLeftFloatX) {
		// For the rightmost box of a line, the width is the full constrained width rather than the
		// measured one. That needs countContentSizeByConstrainSize to have run first.
		if (countLeftFloatX && isMostRightOfLine())
		{
			return new BoxSize(m_constrainContentSize.width, m_contentSize.height);
		}
		// Returns the live field itself, so changes made by the caller alter this element's
		// content size.
		return m_contentSize;
	}
	public int	contentXLeftOffset() { 
	    if (m_dataPageElement != null)
	        return m_dataPageElement.contentXLeftOffset(m_textPaintContext.metric());
	    else
	        return 0;
	}
	public int	contentXRightOffset() { 
	    if (m_dataPageElement != null)
	        return m_dataPageElement.contentXRightOffset(m_textPaintContext.metric());
	    else
	        return 0;
	}
	public int	contentYUpOffset() { 
	    if (m_dataPageElement != null)
	        return m_dataPageElement.contentYUpOffset(m_textPaintContext.metric());
	    else
	        return 0;
	}
	public int	contentYDownOffset() { 
        if (m_dataPageElement != null)
            return m_dataPageElement.contentYDownOffset(m_textPaintContext.metric());
        else
            return 0;
    }
	public String backgroundColor() { 
		if (m_dataPageElement != null)
			return m_dataPageElement.backgroundColor();
		else
			return "";
	}
	public int lineHeight() {
		return m_lineHeight;
	}
	public void setLineHeight(int height) {
		m_lineHeight = height;
	}
	
	public void resetContentSize(int width, int height) {
		m_size = null;
		m_contentSize = new BoxSize(width, height);
	}
	public void setContentSize(BoxSize size) {
		// Example without CSS width: constraint 300 and measured 120 give 300 for a non-floating
		// block, but 120 for a float or an inline element.
		if (!m_useCssWidth) {
			m_contentSize.width = size.width;
			// Non-floating blocks stretch to the constrained width
			if (m_constrainContentSize != null && 
				m_constrainContentSize.width > size.width && 
			    m_dataPageElement != null && 
			    isBlock() && !isLeftFloat() && !isRightFloat())
			{
				m_contentSize.width = m_constrainContentSize.width;
			}
		}
		else {
			// With a CSS width, the measured width is ignored in favour of the constrained width.
			if (m_constrainContentSize != null) {
				m_contentSize.width = m_constrainContentSize.width;
			}
		}
		
		if (!m_useCssHeight) {
			m_contentSize.height = size.height;
		}
		else if (m_useCssHeight) {
			if (m_constrainContentSize != null) {
				m_contentSize.height = m_constrainContentSize.height;
			}
			if (m_contentSize.height < size.height)
				m_contentSize.height = size.height;
		}
		// Invalidates the cached outer size.
		m_size = null;
	}
	
	public void countContentSizeByConstrainSize(BoxSize constrainSize) 
	{
		m_constrainSize = new BoxSize(constrainSize);
		if (m_dataPageElement != null) {
			// A non-positive width or height from the data element means no CSS value, so the
			// space left in the constraint is used instead.
			m_constrainContentSize = m_dataPageElement.contentSizeByConstrainSize(m_constrainSize, m_textPaintContext.metric()); 
            if (m_constrainContentSize.width <= 0) {
                // Example: constraint width 400 with left and right offsets 20 each gives 360.
                int contentOffsetX = contentXLeftOffset() + contentXRightOffset();
                m_constrainContentSize.width = m_constrainSize.width - contentOffsetX;
                m_useCssWidth = false;
            }
            else {
            	m_useCssWidth = true;
            }
            if (m_constrainContentSize.height <= 0) {
                // Only the top offset is subtracted from the height.
                int contentOffsetY = contentYUpOffset();
            	m_constrainContentSize.height = m_constrainSize.height - contentOffsetY;
            	m_useCssHeight = false;
            }
            else
            	m_useCssHeight = true;
        }
		else {
			// Without a data element, the constraint is used as-is and the CSS flags keep their
			// values.
			m_constrainContentSize = new BoxSize(constrainSize);
		}
	}
	public BoxSize constrainSize() 
	{
		return m_constrainSize;
	}
	public BoxSize contentConstrainSize() 
	{
		// Before any constraint is computed, a new 0x0 size is returned.
		if (m_constrainContentSize != null)
			return m_constrainContentSize;
		else
			return new BoxSize(0, 0);
	}
	public BoxSize countContentSize() 
	{
		// Children are summed by row: widths add within a row and the tallest child sets the row
		// height. The widest row sets the total width and row heights add up. Example: row 0 holds
		// 50x10 and 30x20 and row 1 holds 70x15, giving 80x35.
		BoxSize size = new BoxSize(0, 0);
		int width = 0;
		int height = 0;
		int rowIndex = 0;
		for (int i = 0; i < childCount(); i++)
		{
			PageElement pageBox = child(i);
			// A row ends whenever consecutive children differ in row index, so children of one row
			// must be contiguous.
			if (i > 0 && pageBox.rowIndex() != rowIndex)
			{
				if (width > size.width)
					size.width = width;
				size.height += height;
				width = 0;
				height = 0;
			}
			rowIndex = pageBox.rowIndex();
			// Non-positive widths are skipped so they don't shrink the row.
			if (pageBox.size().width > 0)			
				width += pageBox.size().width;
			if (pageBox.size().height > height)
				height = pageBox.size().height;			
		}
		if (width > size.width)
			size.width = width;
		size.height += height;
		return size;
	}
	public boolean isUseCssHeight()
	{
	    return m_useCssWidth;
	}
	public boolean isUseCssWidth()
    {
        return m_useCssHeight;
    }

	public void setColumnIndex(int newIndex) {
		m_columnIndex = newIndex;
	}
	public int columnIndex() {
		return m_columnIndex;
	}
	public void setRowIndex(int newIndex) {
		m_rowIndex = newIndex;
	}
	public int rowIndex() {
		return m_rowIndex;
	}
	public void setContentHeightAdded(int added) {
		m_heightAdded = added;
	}
	public int contentHeightAdded() {
		return m_heightAdded;
	}
	
	/**
	 * The outer height plus any height added by setContentHeightAdded.
	 */
	public int realHeight() {
		return size().height + m_heightAdded;
	}
	public void setParent(PageElement parent) {
		// Appends to the new parent's children without leaving any earlier parent, so call
		// removeFromParent before moving an element.
		m_parent = parent;
		if (m_parent != null)
			m_parent.addChild(this);
	}
	private void addChild(PageElement child) {
		if (m_children == null)
			m_children = new ArrayList<PageElement>();
		m_children.add(child);
	}
	public PageElement parent() {
		return m_parent;
	}
	public void insertTo(PageElement parent, PageElement siblingElement) {
		// Inserts this element before siblingElement. The new row index is one past the row of the
		// parent's last child, so the parent must already have a child.
		m_parent = parent;
		if (m_parent != null) {
			m_parent.addChild(this, siblingElement);
			setRowIndex(m_parent.lastChild().rowIndex() + 1);
		}
	}
	private void addChild(PageElement child, PageElement siblingElement) {
		// If the parent has no children or the sibling isn't among them, nothing is inserted, yet
		// m_parent is still set.
		if (m_children != null) {
			for (int i = 0; i < m_children.size(); i++) {
				PageElement curChild = m_children.get(i);
				if (curChild == siblingElement) {
					m_children.add(i, child);
					break;
				}
			}
		}
	}
	public void removeFromParent() {
		if (m_parent != null)
			m_parent.removeChild(this);
		// The parent link is cleared even when there was no parent.
		m_parent = null;
	}
	private void removeChild(PageElement child) {
		if (m_children != null) {
			m_children.remove(child);
		}
	}
	public int childCount() {
		if (m_children != null)
			return m_children.size();
		else
			return 0;
	}
	public PageElement child(int i) {
		if (m_children != null && i >= 0 && i < m_children.size())
			return m_children.get(i);
		else
			return null;
	}
	public PageElement lastChild() {
		if (m_children != null && m_children.size() > 0)
			return m_children.get(m_children.size() - 1);
		else
			return null;
	}
	public boolean isBlock() {
		// A container with no data element counts as a block.
		if (m_dataPageElement != null) {
			return m_dataPageElement.isBlock();
		}
		else
			return true;
	}
	public boolean isInlineBlock() {
		if (m_dataPageElement != null) 
			return m_dataPageElement.isInlineBlock();
		else
			return false;
	}
	public boolean isFixedWidth() {
		return false;
	}
	public boolean isFloat() {
		return isLeftFloat() || isRightFloat();
	}
	public boolean isLeftFloat() {
		if (m_dataPageElement != null)
			return m_dataPageElement.isLeftFloat();
		else
			return false;
	}
	public boolean isRightFloat() {
		if (m_dataPageElement != null)
			return m_dataPageElement.isRightFloat();
		else
			return false;
	}
	public boolean isClearLeft() {
		if (m_dataPageElement != null)
			return m_dataPageElement.isClearLeft();
		else
			return false;
	}
	public boolean isMostRightOfLine()
	{
		// Inside a right-floating box the result is always false. Otherwise this element and every
		// ancestor must each be the last box on their row within their own parent.
		if (isInRightFloatBox())
		{
			return false;
		}
		PageElement pageBox = this;
		while (pageBox != null)
		{
			if (pageBox.mostRightInParentBox() == false)
			{
				return false;
			}
			else
				pageBox = pageBox.parent();
		}
		return true;
	}
	// A negative column index marks a right-floating box
	private boolean isInRightFloatBox()
	{
		if (columnIndex() < 0)
			return true;
		PageElement pageBox = parent();
		while (pageBox != null)
		{
			if (pageBox.columnIndex() < 0)
				return true;
			else
				pageBox = pageBox.parent();
		}
		return false;
	}
	private boolean mostRightInParentBox()
	{
		// Column -1 counts as rightmost; any lower negative column does not.
		if (columnIndex() == -1)
		{
			return true;
		}
		else if (columnIndex() < -1)
		{
			return false;
		}
		else
		{
			PageElement pageBox = this.parent();
			if (pageBox != null)
			{
				int indexStart = rowIndex();
				int	columnIndex = columnIndex();
				// Scans children from the end, so the first child found on this row is the last
				// one on it; the result is true only when that child is this element.
				for (int i = pageBox.childCount() - 1; i >= 0; i--)
				{
					PageElement sibingBox = pageBox.child(i);
					if (sibingBox.rowIndex() == indexStart)
					{
						if (sibingBox.columnIndex() <= columnIndex && sibingBox == this)
							return true;
						else
							return false;
					}
				}
				return false;
			}
			// An element without a parent is treated as rightmost.
			return true;
		}
	}
	
	
	public boolean noHeightLimited()
	{
		// Floats and elements tagged li or img, compared ignoring case, count as having no height
		// limit.
		return (isLeftFloat() || isRightFloat() || tag().compareToIgnoreCase("li") == 0 || tag().compareToIgnoreCase("img") == 0);
	}
}
