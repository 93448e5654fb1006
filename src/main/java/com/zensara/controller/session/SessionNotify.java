/*
 * Carries one notification id, such as a NOTIFY_* code, and an optional message that defaults to
 * empty.
 */
package com.zensara.controller.session;

public class SessionNotify {
	public int m_id = 0;
	public String m_message = "";
	
	public SessionNotify(int id){
		m_id = id;
		m_message = "";
	}
	
	public SessionNotify(int id, String message){
		m_id = id;
		m_message = message;
	}	
}
