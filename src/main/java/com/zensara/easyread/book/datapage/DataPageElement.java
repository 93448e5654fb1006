/*
 * Wraps a page's Element tree as a layout tree in which each run of consecutive inline children is
 * gathered under a synthetic paragraph node that carries no Element. A paragraph answers tag,
 * link, block and stylesheet queries by deferring to its parent. Layout code reads CSS-derived box
 * values through an ElementMetric: margin, padding and border are resolved and cached on first
 * call, and the content offsets built on them are cached too, so the first metric passed decides
 * them for the life of the node. Sizes come from width and height attributes plus those offsets,
 * clamped to a constraint.
 */
package com.zensara.easyread.book.datapage;

import android.util.Log;

import com.zensara.easyread.book.element.Element;
import com.zensara.easyread.book.stylesheet.Border;
import com.zensara.easyread.book.stylesheet.Margin;
import com.zensara.easyread.book.stylesheet.Padding;
import com.zensara.easyread.book.stylesheet.StyleSheet;
import com.zensara.easyread.book.stylesheet.StyleSheetUtil;
import com.zensara.easyread.core.box.BoxBorder;
import com.zensara.easyread.core.box.BoxMargin;
import com.zensara.easyread.core.box.BoxPadding;
import com.zensara.easyread.core.box.BoxSize;
import com.zensara.easyread.util.metric.ElementMetric;
import com.zensara.easyread.util.metric.ElementSize;

import java.util.ArrayList;
import java.util.List;

public class DataPageElement {
	/**
	 * The paragraph type goes only to nodes built without an Element; every other node is Text,
	 * ImgText or Container according to its Element's type.
	 */
	public enum PageElementType{
		PageElement_Container,
		PageElement_ImgText,
		PageElement_Text,
		PageElement_TextParagraph,
	}
	
	private DataPage m_page;
	private Element m_element;	//m_element = null. DataPageElement is a ParagraphElement whose m_children all type is ImgText or Text
	private PageElementType m_type;
	private List<DataPageElement> m_children;	//m_children = null, no child
	private DataPageElement m_parent;
	private BoxMargin m_margin;
	private BoxPadding m_padding;
	private BoxBorder m_border;
	
	/**
	 * -1 marks an offset not computed yet; each contentX/Y method fills its own field once and
	 * returns it from then on.
	 */
	private int m_contentXLeftOffset = -1;
	private int m_contentXRightOffset = -1;
	private int m_contentXLeftRightOffset = -1;
	private int m_contentYUpOffset = -1;
	private int m_contentYDownOffset = -1;
	private int m_contentYUpDownOffset = -1;
	
	/**
	 * Building a node builds its whole subtree at once, since init creates child nodes through
	 * this constructor.
	 */
	public DataPageElement(DataPage page,
							Element element)
	{
		m_page = page;
		m_element = element;
		m_children = null;
		m_parent = null;
		init();
	}
	
	//builds the child tree; consecutive inline children are grouped into one paragraph element
	private void init(){
		// Paragraph nodes have no Element, so they stop here and get their children from their
		// creator through addChild.
		if (m_element == null){
			m_type = PageElementType.PageElement_TextParagraph;
			return;
		}
		
		initType();
		
		DataPageElement paragraphElement = null;
		int childCount = m_element.childCount();
		// Example: children inline a, inline b, block c, inline d become paragraph[a, b], c,
		// paragraph[d]; a block child ends the current run, so the next inline child opens a new
		// paragraph.
		for (int i = 0; i < childCount; i++){
			Element childElement = m_element.child(i);
			if (childElement.isBlock()){
				paragraphElement = null;
				DataPageElement e = new DataPageElement(m_page, childElement);
				addChild(e);
			}
			else{
				if (paragraphElement == null){
					paragraphElement = new DataPageElement(m_page, null); //Paragraph
					addChild(paragraphElement);
				}
				DataPageElement childDataPageElement = new DataPageElement(m_page, childElement);	//imgText,text...: type is same as element
				paragraphElement.addChild(childDataPageElement);
			}
		}
	}

	/**
	 * Any type other than text or image-text, including ones not listed here, is treated as a
	 * container.
	 */
	private void initType(){
		m_type = PageElementType.PageElement_Container;
		if (m_element.type() == Element.ElementType.ELEMENT_TYPE_TEXT)
			m_type = PageElementType.PageElement_Text;
		else if (m_element.type() == Element.ElementType.ELEMENT_TYPE_IMGTEXT)
			m_type = PageElementType.PageElement_ImgText;
		else
			m_type = PageElementType.PageElement_Container;
	}
	
	/**
	 * The parent link is set as each child is added, so parent(), the sibling lookups and the
	 * deferring queries work for every child.
	 */
	private void addChild(DataPageElement e){
		if (m_children == null)
			m_children = new ArrayList<DataPageElement>();
		e.setParent(this);
		m_children.add(e);
	}
	private void setParent(DataPageElement parent){
		m_parent = parent;
	}
	
	//(page index + 1) in the high 32 bits, element id in the low bits;
	//a paragraph uses its first child's id offset by 0x20000
	public long id(){
		// Example: page index 2 and element id 5 give (3 << 32) + 5; a paragraph whose first child
		// has id 7 uses 0x20007 as the low part. A paragraph with no children keeps 0.
		int internalId = 0;
		if (m_element != null)
			internalId = m_element.id();
		else if (m_children != null && m_children.size() > 0)
			internalId = 0x20000 + m_children.get(0).element().id();
		return ((long)(m_page.index()+1) << 32) + internalId;
	}
	
	public DataPage page(){
		return m_page;
	}
	public Element element(){
		return m_element;
	}
	
	//if no m_element: DataPageElement is Paragraph; the parent is checked instead
	public boolean inElement(String elementId){
		// True if this node's Element or any ancestor Element has the given id attribute; a
		// paragraph starts from its parent.
		if (m_element != null)
			return inElement(m_element, elementId);
		else if (m_parent != null)
			return m_parent.inElement(elementId);
		else
			return false;
	}
	/**
	 * Recurses up the Element parent chain, not the DataPageElement chain, stopping at the first
	 * match or at the root.
	 */
	private boolean inElement(Element element, String id){
		boolean matched = false;
		if (element.attribute("id").equals(id))
			matched = true;
		else{
			Element parent = element.parent();
			if (parent != null)
				matched = inElement(parent, id);
		}
		return matched;
	}
	
	
	
	/**
	 * A paragraph reports its parent's tag; a paragraph with no parent gives an empty string.
	 */
	public String tag(){
		if (m_element != null)
			return m_element.tag();
		else{
			if (m_parent != null)
				return m_parent.tag();
		}
		return "";
	}
	/**
	 * Same deferral as tag(): a paragraph returns its parent's href attribute, and a parentless
	 * one returns empty.
	 */
	public String hrefOfLink(){
		if (m_element != null)
			return m_element.attribute("href");
		else{
			if (m_parent != null)
				return m_parent.hrefOfLink();
		}
		return "";
	}
	
	public PageElementType type(){
		return m_type;
	}
	public String text(){
		return m_element != null ? m_element.text() : "";
	}
	public String src(){
		return m_element != null ? m_element.src() : "";
	}
	
	public int childCount(){
		return m_children != null ? m_children.size() : 0;
	}
	/**
	 * Returns null for an out-of-range index instead of throwing, which prevSibling and
	 * nextSibling rely on at the ends of the list.
	 */
	public DataPageElement child(int index){
		if (m_children != null && index >= 0 && index < m_children.size())
			return m_children.get(index);
		return null;
	}
	/**
	 * Collects only leaves, left to right; a node with no children returns a list holding just
	 * itself.
	 */
	public List<DataPageElement> childsByDeepTravers(){
		List<DataPageElement> childs = new ArrayList<DataPageElement>();
		deepTravers(this, childs);
		return childs;
	}
	private void deepTravers(DataPageElement e, List<DataPageElement> childs){
		int childCount = e.childCount();
		if (childCount > 0){
			for (int i = 0; i < childCount; i++)
				deepTravers(e.child(i), childs);
		}
		else
			childs.add(e);	//leaf
	}
	
	public DataPageElement parent(){
		return m_parent;
	}
	
	/**
	 * Finds this node's position by identity, then asks for the one before it; the first child
	 * gets null because child(-1) fails the range check.
	 */
	public DataPageElement prevSibling(){
		DataPageElement sibling = null;
		
		if (m_parent != null && m_parent.childCount() != 0){
			int index = 0;
			int count = m_parent.childCount();
			while (index < count && m_parent.child(index) != this)
				index++;
			sibling = m_parent.child(index - 1);
		}
		return sibling;
	}
	
	/**
	 * Mirror of prevSibling; the last child gets null from the range check in child.
	 */
	public DataPageElement nextSibling(){
		DataPageElement sibling = null;
		
		if (m_parent != null && m_parent.childCount() != 0){
			int index = 0;
			int count = m_parent.childCount();
			while (index < count && m_parent.child(index) != this)
				index++;
			sibling = m_parent.child(index + 1);
		}
		return sibling;
	}
	
	/**
	 * Logs this node and then its subtree, depth first, under the log tag "test".
	 */
	public void print(){
		Log.w("test", "beg DataPageElement info: " + tag() + "," + id());
		Log.w("test", "DataPageElement text: " + text());
		int n = this.childCount();
		for (int i = 0; i < n; i++){
			DataPageElement e = this.child(i);
			e.print();
		}
		Log.w("test", "end DataPageElement info: " + tag());
	}
	
	
	
	/**
	 * With looked true and no stylesheet of its own (always the case for a paragraph), walks up
	 * the ancestors and takes the first one found, asking each with looked false so it does not
	 * search further on its own.
	 */
	public StyleSheet styleSheet(boolean looked){
		StyleSheet styleSheet = null;
		if (m_element != null){
			styleSheet = m_element.styleSheet();
			// An li-prefix node takes the color its next sibling li resolves, so the marker
			// matches the item text; that color is set on the stylesheet returned here.
			if (m_element.tag().equals("li-prefix")){
				//copy color attribute from li element
				DataPageElement nextSibling = this.nextSibling();
				if (nextSibling != null && nextSibling.tag().equals("li")){
					String sColor = nextSibling.getCssValue("color", true);
					if (sColor != null && sColor.length() > 0)
						styleSheet.setAttribute("color", sColor);
				}
			}
		}
		
		if (looked && styleSheet == null && parent() != null){
			DataPageElement parent = parent();
			while (styleSheet == null && parent != null){
				styleSheet = parent.styleSheet(false);
				parent = parent.parent();
			}
		}
		return styleSheet;
	}
	/**
	 * With looked true, an empty value moves on to the stylesheet's parent until a non-empty value
	 * or the end of the chain; with looked false only the first stylesheet is read. Returns empty
	 * when nothing is found.
	 */
	public String getCssValue(String attributeName, boolean looked){
		String value = "";
		StyleSheet styleSheet = styleSheet(true);
		if (styleSheet != null){
			do{
				value = styleSheet.attribute(attributeName);
				if (value.length() > 0 || !looked)
					break;	//found or not looked value
				
				styleSheet = styleSheet.parent();
			}while(styleSheet != null);
		}
		return value;
	}
	
	/**
	 * Outer size, which includes margin, border and padding on each dimension that has a size
	 * attribute.
	 */
	public BoxSize sizeByConstrainSize(BoxSize constrainSize, ElementMetric metric){
		return sizeByConstrainSize(constrainSize, metric, false);
	}
	/**
	 * Only dimensions with a width/max-width or height/max-height attribute are set; the other
	 * keeps what a new BoxSize holds. Example: width resolves to 300 with horizontal offset 20 and
	 * constraint 310, so 320 is clamped to 310 and the content size is 290.
	 */
	private BoxSize sizeByConstrainSize(BoxSize constrainSize, ElementMetric metric, boolean contentSize){
		BoxSize size = new BoxSize();
		if (m_element != null && !m_element.styleSheet().isEmpty()){
			// The constraint becomes the metric's full width and height before any length below is
			// resolved.
			metric.setFullWidthAndHeight(constrainSize.width, constrainSize.height);
			
			String sWidth = m_element.styleSheet().attribute("width");
			if (sWidth.length() == 0)
				sWidth = m_element.styleSheet().attribute("max-width");	//需要作为约束，max-width与width的短长度一样的
			if (sWidth.length() > 0){
				ElementSize elementSize = StyleSheetUtil.parseSize(sWidth);
				size.width = metric.getLength(elementSize, ElementMetric.MetricType.LENGTH_ELEMENT_WIDTH);
				int offset = contentXLeftRightOffset(metric);
				size.width += offset;
				if (size.width > constrainSize.width)
					size.width = constrainSize.width;
				if (contentSize)
					size.width -= offset;
			}
			
			String sHeight = m_element.styleSheet().attribute("height");
			if (sHeight.length() == 0)
				sHeight = m_element.styleSheet().attribute("max-height");	//需要作为约束，max-height与height的短长度一样的
			if (sHeight.length() > 0){
				ElementSize elementSize = StyleSheetUtil.parseSize(sHeight);
				size.height = metric.getLength(elementSize, ElementMetric.MetricType.LENGTH_ELEMENT_HEIGHT);
				int offset = contentYUpDownOffset(metric);
				size.height += offset;
				
				// Unlike width, the height of an li-prefix may exceed the constraint.
				if (tag().compareTo("li-prefix") != 0 && size.height > constrainSize.height)
					size.height = constrainSize.height;	//li-prefix need no constrainSize.height
				
				if (contentSize)
					size.height -= offset;
			}
		}
		return size;
	}
	public BoxSize contentSizeByConstrainSize(BoxSize constrainSize, ElementMetric metric){
		return sizeByConstrainSize(constrainSize, metric, true);
	}	
	/**
	 * A paragraph checks its parent's Element. Margin is tested first and padding only when margin
	 * is zero; false when there is no Element to check.
	 */
	public boolean hasCssMarginOrPadding(){
		boolean has = false;
		Margin defaultMargin = new Margin();
		Element e = m_element != null ? m_element : (parent() != null ? parent().element() : null);
		if (e != null){
			if (!e.styleSheet().margin(defaultMargin).isZero())
				has = true;
			else{
				Padding defaultPadding = new Padding();
				if (!e.styleSheet().padding(defaultPadding).isZero())
					has = true;
			}
		}
		return has;
	}
	
	/**
	 * Resolved once with the first metric and cached; later calls return the same object whatever
	 * metric they pass.
	 */
	public BoxMargin margin(ElementMetric metric){
		if (m_margin != null)
			return m_margin;
		
		m_margin = new BoxMargin();
		if (m_element != null){
			Margin defaultMargin = new Margin();
			defaultMargin = m_element.styleSheet().margin(defaultMargin);
			m_margin.left = metric.getLength(defaultMargin.left, ElementMetric.MetricType.LENGTH_FONT_SIZE);
			m_margin.right = metric.getLength(defaultMargin.right, ElementMetric.MetricType.LENGTH_FONT_SIZE);
			m_margin.top = metric.getLength(defaultMargin.top, ElementMetric.MetricType.LENGTH_FONT_SIZE);
			m_margin.bottom = metric.getLength(defaultMargin.bottom, ElementMetric.MetricType.LENGTH_FONT_SIZE);
		}
		checkMargin();
		return m_margin;
	}
	//clamp oversized margins
	private void checkMargin(){
		// Over 80, left and right fall back to 10, while top and bottom are capped at 80.
		if (m_margin.left > 80)
			m_margin.left = 10;
		if (m_margin.right > 80)
			m_margin.right = 10 ;
		if (m_margin.top > 80)
			m_margin.top = 80;
		if (m_margin.bottom > 80)
			m_margin.bottom = 80;
	}
	
	/**
	 * Resolved once and cached, the same way margin is.
	 */
	public BoxPadding padding(ElementMetric metric){
		if (m_padding != null)
			return m_padding;
		
		m_padding = new BoxPadding();
		if (m_element != null){
			Padding defaultPadding = new Padding();
			defaultPadding = m_element.styleSheet().padding(defaultPadding);
			m_padding.left = metric.getLength(defaultPadding.left, ElementMetric.MetricType.LENGTH_FONT_SIZE);
			m_padding.right = metric.getLength(defaultPadding.right, ElementMetric.MetricType.LENGTH_FONT_SIZE);
			m_padding.top = metric.getLength(defaultPadding.top, ElementMetric.MetricType.LENGTH_FONT_SIZE);
			m_padding.bottom = metric.getLength(defaultPadding.bottom, ElementMetric.MetricType.LENGTH_FONT_SIZE);
		}
		checkPadding();
		return m_padding;
	}
	//clamp oversized paddings
	private void checkPadding(){
		// Over 80, left and right drop to 0, while top and bottom are capped at 80.
		if (m_padding.left > 80)
			m_padding.left = 0;
		if (m_padding.right > 80)
			m_padding.right = 0 ;
		if (m_padding.top > 80)
			m_padding.top = 80;
		if (m_padding.bottom > 80)
			m_padding.bottom = 80;
	}
	
	/**
	 * Cached like margin and padding; width is the only field set here, and it is not clamped.
	 */
	public BoxBorder border(ElementMetric metric){
		if (m_border != null)
			return m_border;
		
		m_border = new BoxBorder();
		if (m_element != null){
			Border border = m_element.styleSheet().border();
			m_border.width = metric.getLength(border.width, ElementMetric.MetricType.LENGTH_FONT_SIZE);
		}
		return m_border;
	}
	
	/**
	 * Reads only the node's own attribute; a paragraph returns empty, with no lookup in its
	 * parents.
	 */
	public String backgroundColor(){
		String v = "";
		if (m_element != null){
			v = m_element.styleSheet().attribute("background-color");
		}
		return v;
	}
	
	/**
	 * Distance from the left outer edge to the content: margin + border + padding. Because margin,
	 * padding and border are cached, this value is fixed once computed.
	 */
	public int contentXLeftOffset(ElementMetric metric){
		if (m_contentXLeftOffset == -1){
			BoxMargin margin = margin(metric);
			BoxPadding padding = padding(metric);
			BoxBorder border = border(metric);
			m_contentXLeftOffset = (margin.left + border.width + padding.left);
		}
		return m_contentXLeftOffset;
	}
	public int contentXRightOffset(ElementMetric metric){
		if (m_contentXRightOffset == -1){
			BoxMargin margin = margin(metric);
			BoxPadding padding = padding(metric);
			BoxBorder border = border(metric);
			m_contentXRightOffset = (margin.right + border.width + padding.right);
		}
		return m_contentXRightOffset;
	}
	/**
	 * Both sides together, with the border counted twice. Example: margins 5, border 1, paddings 2
	 * give (5+1+1+2)+(5+2) = 16, the same as left 8 plus right 8.
	 */
	public int contentXLeftRightOffset(ElementMetric metric){
		if (m_contentXLeftRightOffset == -1){
			BoxMargin margin = margin(metric);
			BoxPadding padding = padding(metric);
			BoxBorder border = border(metric);
			m_contentXLeftRightOffset = (margin.left + border.width * 2 + padding.left) + (margin.right + padding.right);
		}
		return m_contentXLeftRightOffset;
	}
	
	public int contentYUpOffset(ElementMetric metric){
		if (m_contentYUpOffset == -1){
			BoxMargin margin = margin(metric);
			BoxPadding padding = padding(metric);
			BoxBorder border = border(metric);
			m_contentYUpOffset = (margin.top + border.width + padding.top);
		}
		return m_contentYUpOffset;
	}
	public int contentYDownOffset(ElementMetric metric){
		if (m_contentYDownOffset == -1){
			BoxMargin margin = margin(metric);
			BoxPadding padding = padding(metric);
			BoxBorder border = border(metric);
			m_contentYDownOffset = (margin.bottom + border.width + padding.bottom);
		}
		return m_contentYDownOffset;
	}
	/**
	 * Vertical counterpart of contentXLeftRightOffset, used by the height part of the size
	 * methods.
	 */
	public int contentYUpDownOffset(ElementMetric metric){
		if (m_contentYUpDownOffset == -1){
			BoxMargin margin = margin(metric);
			BoxPadding padding = padding(metric);
			BoxBorder border = border(metric);
			m_contentYUpDownOffset = (margin.top + border.width * 2 + padding.top) + (margin.bottom + padding.bottom);
		}
		return m_contentYUpDownOffset;
	}
	
	/**
	 * A paragraph takes its parent's answer; a paragraph without a parent counts as a block.
	 */
	public boolean isBlock(){
		return m_element != null ? m_element.isBlock() : m_parent != null ? m_parent.isBlock() : true;	//null, as container
	}
	/**
	 * A paragraph returns whether its parent is a block, not whether it is inline-block; without a
	 * parent it returns false.
	 */
	public boolean isInlineBlock(){
		return m_element != null ? m_element.isInlineBlock() : m_parent != null ? m_parent.isBlock() : false;	//parent as container
	}
	
	/**
	 * Floats and clears come only from the node's own Element, so paragraphs never float or clear.
	 */
	public boolean isLeftFloat(){
		return m_element != null ? m_element.isLeftFloat() : false;
	}
	public boolean isRightFloat(){
		return m_element != null ? m_element.isRightFloat() : false;
	}
	
	public boolean isClearLeft(){
		return m_element != null ? m_element.isClearLeft() : false;
	}
}
