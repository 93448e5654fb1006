/*
 * Serializable pair of paths for a book cover, the cover page file and the cover image file, both
 * empty when built with the no-argument constructor and replaceable through the setters.
 */
package com.zensara.easyread.book.bookItem;

import java.io.Serializable;

public class Cover implements Serializable {
	private static final long serialVersionUID = 1L;
	private String m_filePath;		//cover page file
	private String m_imgFilePath;	//cover image file
	public Cover(){
		m_filePath = "";
		m_imgFilePath = "";
	}
	public Cover(String filePath, String imgFilePath){
		m_filePath = filePath;
		m_imgFilePath = imgFilePath;
	}
	
	public String filePath(){
		return m_filePath;
	}
	public void setFilePath(String path){
		m_filePath = path;
	}
	
	public String imgFilePath(){
		return m_imgFilePath;
	}
	public void setImgFilePath(String path){
		m_imgFilePath = path;
	}
}
