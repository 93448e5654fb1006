/*
 * Holds one remembered account, an email with its numeric user id, and checks whether that id is
 * the one in Pref.
 */
package com.zensara.model.user;

import com.zensara.pref.Pref;

public class RegUser {
	
	public RegUser(){}
	public RegUser(String email, int userId)
	{
		m_email = email;
		m_userId = userId;
	}
	
	public boolean isCurrentUser()
	{
		return m_userId == Pref.instance().userId();
	}
	
	public String m_email;
	public int m_userId;
}
