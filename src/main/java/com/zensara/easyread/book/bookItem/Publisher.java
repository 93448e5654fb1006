/*
 * Serializable holder of a publisher's name, fixed by the constructor and read back through
 * name().
 */
package com.zensara.easyread.book.bookItem;

import java.io.Serializable;

public class Publisher implements Serializable {
	private static final long serialVersionUID = 1L;
	private String m_name;
	public Publisher(String name){
		m_name = name;
	}
	
	public String name(){
		return m_name;
	}
}
