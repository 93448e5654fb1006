/*
 * Splits one DataPage's element tree into a list of Page objects that fit the reader's render
 * area. The work runs on the caller's thread, or on a new thread when a listener is given; in that
 * case progress is posted back to the main looper. split stores its inputs, and doSplit then runs
 * init, buildPages and release in that order. buildPages walks the elements, pushing a PageElement
 * box for each open container or paragraph onto m_boxes, placing it by row and column around
 * floats, and measuring it against the space left. When a box does not fit, createNewPage closes
 * the page, rebuilds the open ancestor chain on a fresh page and the caller retries.
 */
package com.zensara.easyread.reader.model.splitter;

import android.os.Handler;
import android.util.Log;

import com.zensara.easyread.book.datapage.DataPage;
import com.zensara.easyread.book.datapage.DataPageElement;
import com.zensara.easyread.book.datapage.DataPageMark;
import com.zensara.easyread.book.datapage.DataPageTextParagraph;
import com.zensara.easyread.core.box.BoxOrign;
import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.core.frame.TextFrame;
import com.zensara.easyread.core.frame.TextFrameLine;
import com.zensara.easyread.core.text.DefaultTextParagraphRange;
import com.zensara.easyread.core.text.TextElement;
import com.zensara.easyread.core.text.TextImageElement;
import com.zensara.easyread.core.text.TextPaintContext;
import com.zensara.easyread.core.text.TextParagraphCursor;
import com.zensara.easyread.reader.controller.ReaderContext;
import com.zensara.easyread.reader.model.page.Page;
import com.zensara.easyread.reader.model.page.PageElement;
import com.zensara.easyread.reader.theme.ReaderMargin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Executor;

public class ReaderPageSplitter implements PageSplitter
{
	/**
	 * Carries an optional error code; buildPages catches and logs it, which ends the split with
	 * the pages built so far.
	 */
	class SplitException extends Exception
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Stays 0 when the one-argument constructor is used.
		 */
		private int m_error;
		
		SplitException(String msg)
		{
			super(msg);
		}
		
		SplitException(String msg, int error)
		{
			super(msg);
			m_error = error;
		}
		
		int error()
		{
			return m_error;
		}
        
	}
	
	
	/**
	 * Body of the background split thread started by SplitTask.
	 */
	class SplitRunnable implements Runnable
	{
		@Override
        public void run()
		{
			doSplit();
			
			// A negative progress tells NotifySplitProgress that the split is complete rather than
			// that one page is done.
			notifySplit(-1);
			
			Log.v("test", "end do split:" + m_dataPageIndex);
			// Clearing the flag here lets a later split start uncancelled; SplitTask.cancelSplit
			// waits in join until this point is reached.
			m_cancelSplit = false;    
		}
	}
	
	/**
	 * Runs on the main thread through the Handler and captures the page index, progress and the
	 * task that posted it at creation time.
	 */
	class NotifySplitProgress implements Runnable
	{
		
		public NotifySplitProgress(int dataPageIndex, int progress, SplitTask task)
		{
			m_dataPageIndex = dataPageIndex;
			m_progress = progress;
			m_splitTask = task;
		}
		
		@Override
		public void run() 
		{
			if (m_listener != null 
					&& !m_cancelSplit)
			{
				// A notification from a task that a later split replaced, or that cancelSplit
				// nulled, no longer matches m_task and is dropped.
				if (m_splitTask == m_task)
				{
					// Non-negative progress is the index of a page just closed; createNewPage
					// posts m_pages.size() - 1, so the first closed page reports 0.
					if (m_progress >= 0 )
					{
						m_listener.onSplitEnded(m_dataPageIndex, m_progress);
					}
					else
					{
						// Completion is reported as the negated page count, for example 3 pages
						// gives -3.
						if (m_pages.size() > 0){
							m_listener.onSplitEnded(m_dataPageIndex, (m_pages.size() *(-1)));
						}
						else
						{
							//this is no content page, create empty page
							createCurrentPage();
							// With no pages, one empty page is added so the listener still gets a
							// page, reported as -1 like a one-page result.
							m_pages.add(m_curPage);
							m_listener.onSplitEnded(m_dataPageIndex, -1);
						}
					}
				}
				m_splitTask = null;
			}
			
		}
		
		
		private int m_dataPageIndex;
		private int m_progress;
		private SplitTask m_splitTask;
	}
	
	/**
	 * Starts a new thread for each command and keeps it so cancelSplit can wait for it to end.
	 */
	class SplitTask implements Executor
	{

		@Override
		public void execute(Runnable command) 
		{
			m_thread = new Thread(command);
			m_thread.start();
		}
		
		/**
		 * Sets the shared flag that the layout loops check, then blocks the caller until the
		 * thread exits. If the thread has already ended, SplitRunnable will not clear the flag, so
		 * it is cleared here.
		 */
		public void cancelSplit()
		{
			m_cancelSplit = true;
			try {
				if (m_thread.isAlive()){
					m_thread.join();
				}
				else{
					m_cancelSplit = false;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		private Thread m_thread;
		
	}

	/**
	 * The box stack and paragraph cache are reused by every split on this instance; init and
	 * release clear them.
	 */
	public ReaderPageSplitter(ReaderContext context)
	{
		m_context = context;
		m_boxes = new Stack<PageElement>();
		m_textParagraphs = new HashMap<DataPageElement, DataPageTextParagraph>();
		m_cancelSplit = false;
	}
	
	@Override
	public int contextId()
	{
		// Derived from the context's hashCode, so splitters sharing one context report the same
		// id.
		return Math.abs(m_context.hashCode());
	}
	
	@Override
	public void split(DataPage dataPage, PageSplitListener listener)
	{
		// No mark and a page count of -1, so splitFinished never stops the split early.
		split(dataPage, null, -1, listener);
	}
	@Override
	public void split(DataPage dataPage, 
			DataPageMark dataPageMark, 
			int splitPageCount,
			PageSplitListener listener)
	{	
		// All per-split state is reset here because one instance serves successive splits.
		m_cancelSplit = false;
		m_dataPageMark = dataPageMark;
		m_splitPageCount = splitPageCount;
		m_listener = listener;
		m_dataPage = dataPage;
		m_pages = new ArrayList<Page>();
		
		// With a listener, the split runs on a new thread and results arrive through it. Without
		// one, the split runs here, and getPages is complete on return.
		if (m_listener != null)
		{
			m_task = new SplitTask();
			m_task.execute(new SplitRunnable());
		}
		else
		{
			doSplit();
		}
	}
	
	
	/**
	 * init must run first because it sets the page size that createCurrentPage uses; release then
	 * drops the data page, so m_dataPage is null after any split.
	 */
	private void doSplit()
	{
		init();
		buildPages();
		
		release();
	}
	
	
	private void init()
	{
		TextPaintContext textContext = m_context.splitTextPaintContext();
		m_dataPage.setFontSizes(textContext.fontSizes());

		
		m_dataPageIndex = m_dataPage.index();
		Log.v("test", "begin do split:" + m_dataPageIndex);
		ReaderMargin pageMargin = m_context.margin();
		// Content width is the render width minus side margins, for example 1080 - 40 - 40 = 1000.
		m_pageWidth = m_context.renderWidth() - pageMargin.left - pageMargin.right;
		if (m_context.showMultiPage()){
			m_pageHeight = m_context.renderHeight() - pageMargin.top- pageMargin.bottom;
		}
		else{
			// In single-page mode the height is unbounded, so content flows into one tall page
			// instead of being cut.
			m_pageHeight = BoxSize.MAX_WIDTH_HEIGHT;
		}
		
		m_curboxContentSize = new BoxSize();
		
		// Paragraph cursors cached by a previous split are discarded.
		m_textParagraphs.clear();
	}

	/**
	 * Builds the first page, lays out top-level children until cancel or the page limit, then
	 * closes the last partial page. Any exception is logged and swallowed; pages already closed
	 * stay in m_pages.
	 */
	private List<Page> buildPages()
	{
		createCurrentPage();
		
		try
		{
			// Top-level children are laid out only when no mark was given; with a mark, only the
			// first page is closed.
			if (m_dataPageMark == null){
				DataPageElement root = new DataPageElement(m_dataPage, 
						m_dataPage.rootElement());
		
				int count = root.childCount();
				for (int i = 0; 
						i < count && !m_cancelSplit && !splitFinished(); 
						i++)
				{
					DataPageElement dataPageElement = root.child(i);
					handleDataPageElement(dataPageElement);
				}
				
			}
			
			// Closes and appends the page that was still open when the children ran out.
			countCurrentPageSize();
			
		}
		catch (SplitException ex)
		{
			Log.e("test", ex.toString());
		}
		catch(Exception ex)
		{
			Log.e("test", ex.toString());
		}
		
		return m_pages;
	}
	
	/**
	 * Every page gets a fresh root box, which becomes the only entry on m_boxes.
	 */
	private void createCurrentPage()
	{
		createRootBox();
		
		m_curPage = new Page(m_dataPage);
		m_curPage.setRootItem(m_rootBox);
	}
	
	private void createRootBox()
	{
		// Clearing first ensures no open box from the previous page stays on the stack under the
		// new root.
		m_boxes.clear();
		
		m_rootBox = createBox(null);
		m_rootBox.setOrign(new BoxOrign(0,0));
		// The root's constraint and content size both equal the full page content area, at origin
		// (0,0).
		m_rootBox.countContentSizeByConstrainSize(new BoxSize(m_pageWidth, m_pageHeight));
		
		m_rootBox.resetContentSize(m_pageWidth, m_pageHeight);
		m_boxes.push(m_rootBox);
	}

	
	/**
	 * The same element serves as both data and wrap element, unlike createTextParagraphBox.
	 */
	private PageElement  createBox(DataPageElement dataPageElement)
	{
		PageElement box = createPageElement(dataPageElement, dataPageElement);
		
		return box;
	}
	
	private PageElement createPageElement(DataPageElement dataPageElement, DataPageElement wrapElement)
	{
		// Ids come from a counter shared by every instance and are incremented before use, so the
		// first id is 1.
		return new PageElement(++m_elementId, 
								dataPageElement, 
								wrapElement, 
								m_context.splitTextPaintContext());
	}
	
	/**
	 * Measures the root's content, clamps its height to the page height and records it on the page
	 * before appending the page. It is called when a page fills and at the end of buildPages.
	 */
	private void countCurrentPageSize() throws SplitException
	{
		if (m_curPage.itemCount() == 0){
			Log.e("test", "error in countCurrentPageSize, page item count = 0");
		}
		
		BoxSize size = m_rootBox.countContentSize();
		
		//TODO, justify size and orign of root box
		//if item is from top to bottom, they had no space to extend from bottom to top
		if (size.height > m_pageHeight){
			// For example, content 2300 tall on a 2000 page is recorded as 2000.
			size.height = m_pageHeight;
		}
		
		m_rootBox.resetContentSize(size.width, size.height);
		
		int totalHeight = m_rootBox.size().height;
		m_curPage.setContentHeight(totalHeight);
		m_pages.add(m_curPage);
	}
	
	private void handleDataPageElement(DataPageElement dataPageElement) throws SplitException
	{
		// Types other than text paragraphs and containers produce no boxes.
		switch (dataPageElement.type())
		{
		case PageElement_TextParagraph:
			handleTextParagraph(dataPageElement);
			break;
			
		case PageElement_Container:
			handleContainer(dataPageElement);
			break;
		default:
			break;
			
		}
	}
	
	/**
	 * Lays a paragraph out in pieces, each a text box starting at begOffset inside a wrapper box;
	 * a piece whose endOffset is -1 reached the paragraph's end. The loop stops when finished,
	 * after two failures in a row, on cancel or at the page limit.
	 */
	private void handleTextParagraph(DataPageElement dataPageElement) throws SplitException
	{
		int begOffset = 0;
		DataPageTextParagraph textParagraph = createTextParagraph(dataPageElement);
		if (textParagraph.length() > 0)
		{
			boolean finished = false;
			int failNum = 0;
			while(!finished 
					&& failNum < 2 
					&& !m_cancelSplit 
					&& !splitFinished())
			{
				// After a failure the retry is on a new page, and handleText is told so through
				// its isNewPage argument.
				boolean needReset = failNum > 0;
				
				// This pushes the wrapper box, which has no data element, and positions it; the
				// text box created next goes inside it.
				if (pushDataElement(dataPageElement))
				{
					PageElement box = createBox(dataPageElement);
					
					// space is the frame's average line height, or 0 when nothing fit.
					int space = handleText(box, begOffset, textParagraph.cursor(), needReset);
					if (box.contentSize(false).isValid())
					{
						failNum = 0;
						// Popping the wrapper sizes it from its text child, so its descent must be
						// set after this.
						PageElement paragarphBox = popDataElement();
						
						if (!dataPageElement.hasCssMarginOrPadding())
						{	
							TextPaintContext textContext = m_context.splitTextPaintContext(); 
							if (textContext.paragraphSpacePercent() > 0)
							{
								// Descent is a percentage of line height, for example 50 * 40 /
								// 100 = 20.
								paragarphBox.setParagraphDescent(textContext.paragraphSpacePercent()
										* space / 100);
							}
						}
						
						if (box.endOffset() == -1){
							finished = true;
						}
						else{
							finished = false;
						}
						
						// The page filled mid-paragraph, so the next piece starts where this one
						// ended.
						if (!finished){
							begOffset = box.endOffset();
							if (m_boxes.size() < 1){
								throw new SplitException("error in handleTextParagraph 1");
							}
							
							// The top of the stack is now the parent. A parent whose element has
							// only this child is popped and pushed again, so the rest of the text
							// goes into a new box for that parent, on a new page if there is no
							// room.
							PageElement parentBox = m_boxes.peek();
							DataPageElement wrapDataElement = parentBox.wrapDataPageElement();
							if (wrapDataElement != null &&
									wrapDataElement.childCount() == 1)
							{
								//continue handle
								//this is sliptted box, and there is only one child
								popDataElement();
								if (!pushDataElement(wrapDataElement)){
									if (createNewPage())
									{
										pushDataElement(wrapDataElement);
									}
									else
									{
										break;
									}
								}
							}
							else if (m_boxes.size() > 1 && wrapDataElement == null)
							{
								// A non-root parent without a wrap element means the stack no
								// longer matches the element tree.
								throw new SplitException("error in handleTextParagraph 0");
							}
						}
					}
					else
					{
						// handleText found no room and marked the box and wrapper invalid. On a
						// second failure in a row, handleText runs once more before the loop
						// condition ends the attempts.
						++failNum;
						//remove invalid box, push parent box again
						if (failNum > 1)
						{
							handleText(box, begOffset, textParagraph.cursor(), needReset);
						}
						
						// The invalid wrapper is popped; createNewPage returns false once the page
						// limit is reached.
						popDataElement();
						if (!createNewPage()){
							break;
						}
					}
					
				}
				else
				{
					// No room for the wrapper: the first time a new page is started, and a second
					// failure, already on a fresh page, aborts the split.
					++failNum;
					if (failNum > 1){
						pushDataElement(dataPageElement);
						throw new SplitException("error in handleTextParagraph 3");
					}
					else{
						if (!createNewPage()){
							break;
						}
					}
					
				}
				

			}
		}
	}
	
	/**
	 * Keeps one DataPageTextParagraph per element, so every piece and isSpaceValid share one
	 * cursor; init and release clear the cache.
	 */
	private DataPageTextParagraph createTextParagraph(DataPageElement dataPageElement)
	{
		DataPageTextParagraph paragraph = null;
		if (m_textParagraphs.containsKey(dataPageElement)){
			paragraph = m_textParagraphs.get(dataPageElement);
		}
		else{
			paragraph = new DataPageTextParagraph(dataPageElement);
			m_textParagraphs.put(dataPageElement, paragraph);
		}
		
		return paragraph;
	}
	
	/**
	 * Creates, positions and measures a box for the element and pushes it only if it has room. The
	 * shared content size is reset to 0x0 because popDataElement gives it to a box that ends up
	 * childless.
	 */
	private boolean pushDataElement(DataPageElement dataPageElement)
	{
		boolean isSpaceValid = true;

		m_curboxContentSize.width = 0;
		m_curboxContentSize.height = 0;
		
		PageElement box = null;
		if (dataPageElement.type() == DataPageElement.PageElementType.PageElement_TextParagraph)
		{
			// Text paragraphs get a wrapper with no data element, so isContainerBoxVisible never
			// adds the wrapper as a page item.
			box = createTextParagraphBox(dataPageElement);
		}
		else
		{
			box = createBox(dataPageElement);
		}
		
		countBoxOrign(box);
		BoxSize cSize = constraintSizeOfBox(box);
		
		if (cSize.width > 0 && cSize.height > 0)
		{
			box.countContentSizeByConstrainSize(cSize);
			
			//if use li-prefix, not puset one line by one line, 
			//because difficult to clear page halfly
		    if (dataPageElement.tag().compareTo("li-prefix") == 0
					&& box.contentConstrainSize().height > cSize.height)
			{
				isSpaceValid = false;
			}
			else
			{
				m_boxes.push(box);
				// Only boxes with a data element and a visible border or background become page
				// items themselves.
				if (isContainerBoxVisible(box)){
					m_curPage.addPageItem(box);
				}
			}	
		}
		else
		{
			isSpaceValid = false;
		}
		
		if (!isSpaceValid){
			//set invalid box content size, let outbox knows there is no space
			box.resetContentSize(-1, -1);
		}
			
		return isSpaceValid; 
		
	}
	
	private PageElement createTextParagraphBox(DataPageElement dataPageElement)
	{
		PageElement box = createPageElement(null, dataPageElement);

		return box;
	}
	
	/**
	 * Returns the space left for box if placed at orign inside parentBox. Width is the parent's
	 * content width minus the distance from its content left edge and the widths of right floats
	 * on the last row; height is what remains below orign, sometimes capped lower.
	 */
	private BoxSize constraintSizeOfBox(PageElement parentBox, PageElement box, BoxOrign orign)
	{
		BoxSize size = new BoxSize(0,0);
		
		BoxOrign parentContentOrign = parentBox.contentOrign();
		BoxOrign parentOrign = parentBox.orign();
		
		// True when the box starts at the parent's content left edge instead of following another
		// box on the row.
		boolean unrowable = orign.x == parentContentOrign.x;
		
		BoxSize parentContentCSize = parentBox.contentConstrainSize();
		BoxSize parentCSize = parentBox.constrainSize();
		
		int xRightFloatBoxWidths = boxLastLineRightFloatWidth(parentBox, box);
		// For example, content width 1000 at x 20, orign x 320 and right floats 200 wide leave
		// 1000 - 300 - 200 = 500.
		int leftWidth = parentContentCSize.width  - (orign.x - parentContentOrign.x) - xRightFloatBoxWidths;
		int leftHeight = parentCSize.height - (orign.y - parentOrign.y);
		
		size.width = leftWidth;
		if (!unrowable)
		{
			if (xRightFloatBoxWidths > 0)
			{
				//has right float box
				size.height = constrainHeightByRightFloatBox(parentBox, box, orign) 
						+ m_context.incrementHeightForFloatBox();
				size.height = Math.min(size.height, leftHeight);
			}
			else if (box.noHeightLimited())
			{
				size.height = leftHeight;
			}
			else
			{
				//max height constrain by sibling before column left float with space
				int lineHeight = boxLastLineHeight(parentBox, box);
				if (lineHeight > 0){
					size.height = m_context.incrementHeightForFloatBox() 
							+ lineHeight;
					size.height = Math.min(size.height, leftHeight);
				}
				else
				{
					size.height = leftHeight;
				}
			}
		}
		else
		{
			//if has right float box, constrain size depending on right float box height
			if (xRightFloatBoxWidths > 0)
			{
				size.height = constrainHeightByRightFloatBox(parentBox, box, orign) 
						+ m_context.incrementHeightForFloatBox();
				size.height = Math.min(size.height, leftHeight);
			}
			else
			{
				int parentBoxHeight = parentBox.contentConstrainSize().height;
				if (parentBoxHeight == BoxSize.MAX_WIDTH_HEIGHT
						|| parentBox.noHeightLimited())
				{
					//when parent have no height constrain, and then first column could no constrain height
					size.height = leftHeight;
				}
				else
				{
					//parent constrain height, column height also need limited
					size.height = leftHeight;
				}

			}	
		}
		
		return size;
	}
	
	/**
	 * Scans children backward from the last, skipping box itself if it is last, and sums
	 * right-float widths on that row. For example, right floats 150 and 100 wide give 250.
	 */
	private int boxLastLineRightFloatWidth(PageElement parentBox, PageElement box)
	{
		int width = 0;
		int index = parentBox.childCount() - 1;
		if (index >= 0){
			PageElement childbox = parentBox.child(index);
			int rowIndex = 0;
			if (childbox == box){
				rowIndex = childbox.rowIndex();
				childbox = parentBox.child(--index);
			}
			else{
				rowIndex = childbox.rowIndex();
			}
			
			if (childbox != null){
				while (childbox.rowIndex() == rowIndex){
					if (childbox.isRightFloat()
							&& childbox.size().width > 0){
						width +=childbox.size().width;
					}
					if (--index >= 0){
						childbox = parentBox.child(index);
					}
					else{ 
						break;
					}
				}
			}
		}
		
		return width;
	}
	
	/**
	 * Finds the nearest right float on the last row and returns how much of it lies below orign.y.
	 * For example, a float at y 100 with height 300 and orign y 250 gives 150.
	 */
	private int constrainHeightByRightFloatBox(PageElement parentBox, PageElement box, BoxOrign orign)
	{
		int height = 0;
		int index = parentBox.childCount() - 1;
		if (index >= 0){
			PageElement childbox = parentBox.child(index);
			int rowIndex = 0;
			if (childbox == box){
				rowIndex = childbox.rowIndex();
				childbox = parentBox.child(--index);
			}
			else{
				rowIndex = childbox.rowIndex();
			}
			
			if (childbox != null){
				while (childbox.rowIndex() == rowIndex){
					if (childbox.isRightFloat()
							&& childbox.size().width > 0){
						height = childbox.size().height - (orign.y - childbox.orign().y);
						break;
					}
					
					if (--index >= 0){
						childbox = parentBox.child(index);
					}
					else{ 
						break;
					}
				}
			}
		}
		
		return height;
	}
	
	/**
	 * Returns the tallest child height on the last row, counting box itself when it is the last
	 * child; 0 for an empty parent.
	 */
	private int boxLastLineHeight(PageElement parentBox, PageElement box)
	{
		int h = 0;
		int index = parentBox.childCount() - 1;
		if (index >= 0){
			PageElement childbox = parentBox.child(index);
			int rowIndex = 0;
			
			if (childbox == box){
				rowIndex = childbox.rowIndex();
				h = childbox.size().height;
				childbox = parentBox.child(--index);
			}
			else{
				rowIndex = childbox.rowIndex();
				h = childbox.size().height;
			}
			
			if (childbox != null){
				while (childbox.rowIndex() == rowIndex){
					
					if (childbox.size().height > h){
						h = childbox.size().height;
					}
					
					if (--index >= 0){
						childbox = parentBox.child(index);
					}
					else{ 
						break;
					}
				}
			}
		}
		
		return h;
	}
	
	/**
	 * Requires box's parent and origin to be set first, as countBoxOrign and setTextBoxOrign do.
	 */
	private BoxSize constraintSizeOfBox(PageElement box)
	{
		return constraintSizeOfBox(box.parent(), box, box.orign());
	}
	
	private boolean isContainerBoxVisible(PageElement box)
	{
		return box.dataPageElement() != null && (box.border().width > 0 || box.backgroundColor().length() > 0);
	}
	
	/**
	 * Both branches take the parent from the top of m_boxes, so the parent must already be pushed.
	 */
	private void countBoxOrign(PageElement box)
	{
		if (box.isRightFloat() || box.isLeftFloat())
		{
			countFloatBoxOrign(box);
		}
		else
		{
			countNormalBoxOrign(box);
		}
	}
	
	/**
	 * Puts the float after the last left-side box on the last row if isSpaceValid passes,
	 * otherwise on a new row below the parent's content. Left floats count columns up from 0 and
	 * right floats down from -1, so the second right float on a row gets -2.
	 */
	private void countFloatBoxOrign(PageElement box)
	{
		PageElement parentBox = m_boxes.peek();
		
		boolean orignInNewLine = false;
		BoxOrign orign = null;
		if (parentBox.childCount() > 0)
		{
			
			// Without a left-side box on the last row, the float starts at the parent's content
			// origin.
			orign = parentBox.contentOrign();
			
			PageElement leftBox = getLeftBoxOfLastLine(parentBox);
			if (leftBox != null){
				orign = leftBox.orign();
				orign.x += leftBox.size().width;
			}

			BoxSize cSize = constraintSizeOfBox(parentBox, box, orign);
			if (isSpaceValid(box, cSize))
			{
				if (box.isLeftFloat()){
					if (leftBox != null){
						box.setColumnIndex(leftBox.columnIndex() + 1);
					}
					else{
						box.setColumnIndex(0);
					}
					
				}
				else{
					//RightFloat
					PageElement rightFloatBox = getRightFloatBoxOfLastLine(parentBox);
					if (rightFloatBox != null){
						box.setColumnIndex(rightFloatBox.columnIndex() - 1);
					}
					else{
						box.setColumnIndex(-1);
					}
				}
				
				box.setRowIndex(lastRowIndex(parentBox));
			}
			else{
				orignInNewLine = true;
			}
		}
		else
		{
			orignInNewLine = true;
		}
		
		if (orignInNewLine)
		{
			orign = parentBox.contentOrign();
			BoxSize size = parentBox.countContentSize();
			// A new row starts below the parent's current content, for example y 40 + 600 = 640.
			orign.y += size.height;
			
			int rowIndex = lastRowIndex(parentBox) + 1;
			
			int columnIndex = 0;
			if (!box.isLeftFloat())
			{
				columnIndex = -1;
			}
			
			box.setColumnIndex(columnIndex);
			box.setRowIndex(rowIndex);
		}
		
		
		
		box.setOrign(orign);
		box.setParent(parentBox);
		
	}
	
	/**
	 * Column index >= 0 marks left-side boxes and < 0 right floats. Returns the last child if
	 * left-side, or the nearest left-side box on the same row, or null if that row has none.
	 */
	private PageElement getLeftBoxOfLastLine(PageElement parentBox)
	{
		PageElement result = null;
		
		if (parentBox.childCount() > 0)
		{
			int index = parentBox.childCount() - 1;
			PageElement childBox = parentBox.child(index);
			if (childBox.columnIndex() < 0)
			{
				//right float
				int rowIndex = childBox.rowIndex();
				while (index > 0)
				{
					--index;
					childBox = parentBox.child(index);
					if (childBox.rowIndex() == rowIndex)
					{
						if (childBox.columnIndex() >= 0){
							result = childBox;
							break;
						}
						
					}
					else{
						break;
					}
				}
			}
			else{
				result = childBox;
			}
		}
		
		return result;
	}
	
	/**
	 * Mirror of getLeftBoxOfLastLine that returns the nearest right float on the last row, or
	 * null.
	 */
	private PageElement getRightFloatBoxOfLastLine(PageElement box)
	{
		PageElement result = null;
		if (box.childCount() > 0)
		{
			int index = box.childCount() - 1;
			PageElement childBox = box.child(index);
			if (childBox.columnIndex() >= 0)
			{
				//left float
				int rowIndex = childBox.rowIndex();
				while(index > 0)
				{
					--index;
					childBox = box.child(index);
					if (childBox.rowIndex() == rowIndex)
					{
						if (childBox.columnIndex() < 0)
						{
							result = childBox;
							break;
						}
						
					}
					else
					{
						break;
					}
				}
			}
			else{
				result = childBox;
			}
		}
		
		return result;
	}
	
	/**
	 * Checks whether at least the start of the box's content fits in size. Text builds one line
	 * from the box's start offset; a container probes its first child or wrapped element; other
	 * types, and sizes of 1 or less, give false.
	 */
	private boolean isSpaceValid(PageElement box, BoxSize size)
	{
		boolean result = false;
		if (size.width > 1 && size.height > 1)
		{
			switch (box.type())
			{
			case PageElement_TextParagraph:
				{
					TextPaintContext textContext = m_context.splitTextPaintContext();
					DataPageTextParagraph textParagraph = createTextParagraph(box.dataPageElement());
					DefaultTextParagraphRange range = new DefaultTextParagraphRange(textParagraph.cursor(), box.startOffset());
					range.setEndPostion(1, 0);
					TextFrameLine line = new TextFrameLine(textContext, range, 0, 0);
					line.buildOneLine(false, size, false);
					
					if (line.width() > 0
							&& line.width() <= size.width
							&& line.height() <= size.height)
					{
						result = true;
					}
			
				}
				break;
				
			case PageElement_Container:
				{
					DataPageElement e = box.dataPageElement();
					if (e != null){
						// A container element with no children never fits by this test.
						if (e.childCount() > 0)
						{
							DataPageElement child = e.child(0);
							PageElement childBox = createBox(child);
							result = isSpaceValid(childBox, size);
						}
					}
					else
					{
						// Wrapper boxes have no data element, so their wrapped paragraph is
						// probed.
						DataPageElement child = box.wrapDataPageElement();
						PageElement childBox = createBox(child);
						result = isSpaceValid(childBox, size);
					}
				}
				break;
			default:
				break;	
			}
		}
	
		return result;
	}
	
	private int lastRowIndex(PageElement parentBox)
	{
		// An empty parent gives -1, so the first new row gets index 0.
		int index = -1;
		if (parentBox.childCount() > 0){
			index = parentBox.lastChild().rowIndex();
		}
		
		return index;
	}
	
	/**
	 * Places a non-float box. It follows on the same row only after a left float or inline-block;
	 * after any other box, when clear-left is set, or with an empty parent, it starts a new row.
	 */
	private void countNormalBoxOrign(PageElement box)
	{
		boolean orignInNewLine = false;
		
		PageElement parentBox = m_boxes.peek();
		BoxOrign orign = null;
		if (!box.isClearLeft()
				&& parentBox.childCount() > 0){
			
			PageElement leftBox = getLeftBoxOfLastLine(parentBox);
			if (leftBox == null){
				// A null left box with children present means the last row holds only right
				// floats, so rightFloatBox is found; the box is tried at the content left edge at
				// that float's y.
				PageElement rightFloatBox = getRightFloatBoxOfLastLine(parentBox);
				orign = parentBox.contentOrign();
				orign.y = rightFloatBox.orign().y;
				BoxSize cSize = constraintSizeOfBox(parentBox, box, orign);
				if (isSpaceValid(box, cSize))
				{
					if (box.isBlock())
					{
						box.setColumnIndex(0);
						box.setRowIndex(lastRowIndex(parentBox));
					}
					else
					{
						Log.e("test", "error in countNormalBoxOrign 1");
					}
				}
				else{
					orignInNewLine = true;
				}
			}
			else{
				if (!leftBox.isLeftFloat()	&& !leftBox.isInlineBlock())
				{
					//left align text, 
					//left Float not right Align
					//TODO add support for other text alignment
					orignInNewLine = true;
				}
				else{
					orign = leftBox.orign();
					orign.x += leftBox.size().width;
					
					BoxSize cSize = constraintSizeOfBox(parentBox, box, orign);
					if (isSpaceValid(box, cSize))
					{
						box.setColumnIndex(leftBox.columnIndex() + 1);
						box.setRowIndex(leftBox.rowIndex());
					}
					else if (leftBox.isInlineBlock()
							&& isSpaceValid(box, new BoxSize(cSize.width, BoxSize.MAX_WIDTH_HEIGHT)))
					{
						box.setColumnIndex(leftBox.columnIndex() + 1);
						box.setRowIndex(leftBox.rowIndex());
					}
					else
					{
						orignInNewLine = true;
					}
				}
				
			}
			
		
		}
		else{
			orignInNewLine = true;
		}
		
		if (orignInNewLine)
		{
			orign = parentBox.contentOrign();
			BoxSize size = parentBox.countContentSize();
			orign.y += size.height;
			
			int rowIndex = lastRowIndex(parentBox) + 1;
			
			int columnIndex = 0;
			
			box.setColumnIndex(columnIndex);
			box.setRowIndex(rowIndex);
		}
		
		
		box.setOrign(orign);
		box.setParent(parentBox);
	}
	
	/**
	 * Finalises and pops the top box. A childless box loses its page item and takes
	 * m_curboxContentSize (0x0, or 1x1 for br). Otherwise its size is recomputed unless it is
	 * marked invalid, and right floats are shifted to the right edge.
	 */
	private PageElement popDataElement()
	{		
		PageElement box = m_boxes.peek();
		if (box.childCount() == 0)
		{
			if (isContainerBoxVisible(box)){
				m_curPage.removePageItem(box);
			}
			
			box.setContentSize(new BoxSize(m_curboxContentSize.width, m_curboxContentSize.height));
		}
		else if (box.contentSize(false).isValid())
		{
			BoxSize size = box.countContentSize();
			
			box.setContentSize(size);
		}
		
		if (box.isRightFloat()){
			justifyRighFloatBoxOrign(box);
		}
		
		m_boxes.pop();
		
		return box;
	}
	
	/**
	 * A right float narrower than its constraint is shifted right by the difference along with
	 * every descendant; for example, constraint 400 and width 250 shift it 150.
	 */
	private void justifyRighFloatBoxOrign(PageElement box)
	{
		BoxSize cSzie = box.constrainSize();
		BoxSize size = box.size();
		if (cSzie.width > size.width)
		{
			BoxOrign orign = box.orign();
			int xOffset = cSzie.width - size.width;
			orign.x += xOffset;
			box.setOrign(orign);
			
			for (int i = 0; i < box.childCount(); i++)
			{
				PageElement childBox = box.child(i);
				justifyOrignInRightFloatBox(childBox, xOffset);
			}
		}
	}
	
	private void justifyOrignInRightFloatBox(PageElement box, int xOffset)
	{
		BoxOrign orign = box.orign();
		orign.x += xOffset;
		box.setOrign(orign);
		
		for (int i = 0; i < box.childCount(); i++){
			PageElement childBox = box.child(i);
			justifyOrignInRightFloatBox(childBox, xOffset);
		}
	}
	
	/**
	 * Remembers the box on top, pops every open box above the root while keeping fresh clones, and
	 * closes the page. Unless the page limit is now reached, it opens a new page, pushes the
	 * clones, moves the unfitted row and posts progress. Returns false at the limit, and callers
	 * then stop.
	 */
	private boolean createNewPage() throws SplitException
	{
		boolean result = false;
		
		PageElement oldParentBox =m_boxes.peek();
		
		List<PageElement> boxes = new ArrayList<PageElement>();
		int yOffset = popElementsForNewPage(boxes);
		
		countCurrentPageSize();
		
		if (!splitFinished())
		{
			result = true;
			
			createCurrentPage();
			
			pushElementsForNewPage(boxes, yOffset);
	
			moveBoxesToNewPage(oldParentBox);
			
			notifySplit(m_pages.size() - 1);
		}
		
		return result;
	}
	
	/**
	 * Clones are collected innermost first; the root stays on the stack for countCurrentPageSize.
	 */
	private int popElementsForNewPage(List<PageElement> boxes)
	{
		int yOffset = 0;
		while (m_boxes.size() > 1) 
		{
			PageElement box = m_boxes.peek();
			
			// For example, boxes with offsets 10 and 5 give -15.
			yOffset -= box.contentYUpOffset();
			
			box = cloneBox(box);
			
			boxes.add(box);
			
			popDataElement();
		}
		
		return yOffset;
	}
	
	/**
	 * Walks the clones outermost first so each is positioned against its already-pushed parent;
	 * only the outermost gets y = yOffset.
	 */
	private void pushElementsForNewPage(List<PageElement> boxes, int yOffset)
	{
		for (int i = boxes.size() - 1; i >= 0; i--)
		{
			PageElement box = boxes.get(i);
			
			box.resetMetric();
			
			countBoxOrign(box);
		
			if (i == boxes.size() - 1)
			{
				BoxOrign orign = box.orign();
				
				box.setOrign(new BoxOrign(orign.x, yOffset));
			}

			BoxSize cSize = constraintSizeOfBox(box);
			
			m_boxes.push(box);
			
			box.countContentSizeByConstrainSize(cSize);
	
			
			if (isContainerBoxVisible(box)){
				m_curPage.addPageItem(box);
			}
		}
	}
	
	
	
	/**
	 * If the old parent's last child failed to fit, it is dropped. Its row siblings move to the
	 * new parent's content top as row 0, so the row stays together. An old parent left visible and
	 * empty is removed from the previous page's items.
	 */
	private void moveBoxesToNewPage(PageElement oldParentBox)
	{
		PageElement newParentBox = m_boxes.peek();
		PageElement invalidBox = oldParentBox.lastChild();
		if (invalidBox != null
				&& !invalidBox.contentSize(false).isValid())
		{
			//last row index of oldParentBox.child is invalid
			//should move children out at new page
			int rowIndex = invalidBox.rowIndex();
			int childCount = oldParentBox.childCount();

			List<PageElement> needMoveBoxes = new ArrayList<PageElement>();
			// Starts before the invalid last child, stops at the first child from another row, and
			// inserts at 0 to keep the original order.
			for(int i = childCount - 2; i >= 0; i--)
			{
				PageElement childBox = oldParentBox.child(i);
				if (childBox.rowIndex() == rowIndex)
				{
					needMoveBoxes.add(0, childBox);
				}
				else{
					break;
				}
				
				
			}
			
			invalidBox.removeFromParent();
			
			if (needMoveBoxes.size() > 0){
				int newOrignY = newParentBox.contentOrign().y;
				
				for (int i = 0; i < needMoveBoxes.size(); i++)
				{
					PageElement childBox = needMoveBoxes.get(i);
					childBox.removeFromParent();
					
					childBox.setRowIndex(0);
					
					BoxOrign boxOrign = childBox.orign();
					boxOrign.y = newOrignY;
					childBox.setOrign(boxOrign);
					
					childBox.setParent(newParentBox);
				}
				
				if (oldParentBox.contentSize(false).isValid()){
					BoxSize size = oldParentBox.countContentSize();
					oldParentBox.setContentSize(size);
				}
			}
		}
		
		if (isContainerBoxVisible(oldParentBox)
				&& oldParentBox.childCount() == 0){
			m_pages.get(m_pages.size() - 1).removePageItem(oldParentBox);
		}
	}
	
	/**
	 * Only the data and wrap elements carry over; position and size are worked out again in
	 * pushElementsForNewPage.
	 */
	private PageElement cloneBox(PageElement box)
	{
		PageElement newBox = new PageElement(++m_elementId,  
				box.dataPageElement(),  
				box.wrapDataPageElement(),
				m_context.splitTextPaintContext());
		
		return newBox;
	}
	
	private boolean splitFinished()
	{
		// True only when a positive limit is reached exactly; a limit of -1 or 0 never finishes
		// early.
		return  m_splitPageCount > 0 && m_pages.size() == m_splitPageCount;
	}
	
	/**
	 * Sets the text box to start at begOffset with end -1 and builds a frame within its content
	 * constraint. A frame that fits records its end offset when it stops short and sizes the box;
	 * otherwise the box and parent are marked -1 for popDataElement and moveBoxesToNewPage.
	 * Returns the average line height, or 0.
	 */
	private int handleText(PageElement box, int begOffset, TextParagraphCursor paragraphCursor, boolean isNewPage)
	{
		boolean isSpaceValid = false;
		
		PageElement parentBox = m_boxes.peek();
		
		box.setDataPageElementOffset(begOffset, -1);
		
		setTextBoxOrign(parentBox, box);
		
		BoxSize constrainContentSize = box.contentConstrainSize();
		int space = 0;
		if (constrainContentSize.width > 0 && constrainContentSize.height > 0)
		{
			DefaultTextParagraphRange range = new DefaultTextParagraphRange(paragraphCursor, begOffset);
			TextFrame textFrame = new TextFrame(m_context.splitTextPaintContext(), range);
			textFrame.buildLines(constrainContentSize.width, constrainContentSize.height, isNewPage, isNotFloatImageBox(paragraphCursor, box));
			if (textFrame.width() > 0 && textFrame.height() > 0)
			{	
				if (!range.isToEnd()){
					box.setDataPageElementOffset(begOffset, range.endOffset());
				}
				
				box.resetContentSize(textFrame.width(), textFrame.height());
				box.setCacheParagraphCursor(paragraphCursor);
				box.setTextFrame(textFrame);
				space = textFrame.averageLineHeight();
				
				m_curPage.addPageItem(box);
				isSpaceValid = true;
			}
		}
		
		if (!isSpaceValid){
			box.resetContentSize(-1, -1);
			
			
			// Marking the parent too keeps popDataElement from recomputing its size and tells the
			// caller the piece did not fit.
			parentBox.resetContentSize(-1, -1);
		}
		
		return space;
		
	}
	
	/**
	 * True when the paragraph is a single image and the box is not inside a fixed-width float; the
	 * flag is passed to buildLines.
	 */
	private boolean isNotFloatImageBox(TextParagraphCursor paragraphCursor, PageElement box)
	{	
		boolean result = false;
		if (paragraphCursor.getElementLength() == 1){
			TextElement element = paragraphCursor.getElement(0);
			if (element instanceof TextImageElement
					&& !isInFixedWidthFloatBox(box)){
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * A float box counts by itself; otherwise ancestors are walked up to the root looking for a
	 * fixed-width float.
	 */
	private boolean isInFixedWidthFloatBox(PageElement box)
	{
		boolean result = false;
		
		if (!box.isFloat())
		{
			PageElement parent = box.parent();
			while (parent != null){
				if (parent.isFloat() && parent.isFixedWidth())
				{
					result = true;
					break;
				}
				
				parent = parent.parent();
			}
		}
		else{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The box is placed only when the parent has no children yet; it then takes the parent's
	 * content origin as row 0, column 0.
	 */
	private void setTextBoxOrign(PageElement parentBox, PageElement box)
	{
		if (parentBox.childCount() == 0)
		{
			BoxOrign orign = parentBox.contentOrign();
			box.setColumnIndex(0);
			box.setRowIndex(0);
			box.setOrign(orign);
			box.setParent(parentBox);
			
			BoxSize cSize = constraintSizeOfBox(box);
			box.countContentSizeByConstrainSize(cSize);
		}
	}
	
	/**
	 * Pushes the container, handles left-float children before the others so floats take their row
	 * positions first, then pops it. If it cannot be pushed, a new page is started and it is tried
	 * once more.
	 */
	private void handleContainer(DataPageElement dataPageElement) throws SplitException
	{
		int failNum = 0;
		while (!m_cancelSplit && !splitFinished() && failNum < 2)
		{
			
			if (pushDataElement(dataPageElement))
			{
				int childCount = dataPageElement.childCount();
				if (childCount > 0)
				{	
					int i;
					
					//first handle left float
					for (i = 0; i < childCount && !splitFinished(); i++){
						DataPageElement childBox = dataPageElement.child(i);
						if (childBox.isLeftFloat()){
							handleDataPageElement(childBox);
						}
					}
					
					//handle other elements
					for (i = 0; i < childCount && !splitFinished(); i++){
						DataPageElement childBox = dataPageElement.child(i);
						if (!childBox.isLeftFloat()){
							handleDataPageElement(childBox);
						}
					}
				}
				else if (dataPageElement.tag().compareToIgnoreCase("br") == 0)
				{
					// A childless br gets 1x1, so popDataElement gives it a size that starts a new
					// row.
					m_curboxContentSize.width = 1;
					m_curboxContentSize.height = 1;
				}
				
				popDataElement();
				// One successful pass is enough; the loop exists only for the retry on a new page.
				break;
			}
			else
			{
				++failNum;
				if (!createNewPage()){
					break;
				}
			}
			
		}
	}
	
	/**
	 * Drops layout references and clears paragraph cursors; m_pages and m_curPage stay, so
	 * getPages still works.
	 */
	private void release()
	{
		m_curboxContentSize = null;
		m_rootBox = null;
		m_boxes.clear();
		
		Collection<DataPageTextParagraph> paragraphs = m_textParagraphs.values();
		Iterator<DataPageTextParagraph> ite = paragraphs.iterator();
		while (ite.hasNext())
		{
			DataPageTextParagraph paragraph = ite.next();
			paragraph.clearCursor();
		}
		m_textParagraphs.clear();

		m_dataPage = null;
	}
	
	@Override
	public void cancelSplit()
	{
		if (m_task != null)
		{
			// Nulling the listener first makes posted notifications that have not yet run do
			// nothing.
			m_listener = null;
			
			m_task.cancelSplit();
			m_task = null;
		}
	}

	
	
	/**
	 * Posts a notification to the main looper, creating the Handler from the context's activity on
	 * first use; nothing is posted once cancelled.
	 */
	public void notifySplit(int progress) 
	{
		if (!m_cancelSplit)
		{
			if (m_hander == null){
				m_hander = new Handler(m_context.activity().getMainLooper());
			}
			
			NotifySplitProgress notify = new NotifySplitProgress(m_dataPageIndex, progress, m_task);
			m_hander.post(notify);
		}	
		
	}
	
	@Override
	public List<Page> getPages()
	{
		// With a listener, this is the same list the split thread is still filling.
		return m_pages;
	}
	
	private ReaderContext m_context;
	private int m_pageWidth;
	private int m_pageHeight;
	private PageElement m_rootBox;
	/**
	 * Read and written by the caller, the split thread and main-thread notifications.
	 */
	private boolean m_cancelSplit;
	private PageSplitListener m_listener;
	private Handler m_hander;
	private DataPage m_dataPage;
	/**
	 * Open boxes from the root (bottom) to the box being filled (top).
	 */
	private Stack<PageElement> m_boxes;
	private DataPageMark m_dataPageMark;
	private List<Page> m_pages;
	private Map<DataPageElement, DataPageTextParagraph> m_textParagraphs;
	/**
	 * Size given to a container that ends childless; pushDataElement resets it and handleContainer
	 * sets it for br.
	 */
	private BoxSize m_curboxContentSize;
	/**
	 * Page limit; values of 0 or less mean no limit.
	 */
	private int m_splitPageCount;
	private Page m_curPage;
	private int m_dataPageIndex;
	private SplitTask m_task;
	
	private static int m_elementId = 0;

}
