/*
 * Contract for one page of a book: open and close it, identify it, set font sizes per element
 * name, and reach its root Element for layout.
 */
package com.zensara.easyread.book.datapage;

import com.zensara.easyread.book.element.Element;

import java.util.Map;

public interface DataPage {
	boolean open();
	void close();
	boolean isOpen();
	
	int index();		//页码，从0开始
	String src();		//带路径的文件名
	String title();
	String id();
	
	void setFontSize(String elementName, int size);
	void setFontSizes(Map<String, Integer> fontSizeMap);
	int fontSize(String elementName);
	Element rootElement();
}
