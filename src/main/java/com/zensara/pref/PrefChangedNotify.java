package com.zensara.pref;

/**
 * Sent by Pref to its observers: m_type 1 = the current user changed, 5 = the header image changed.
 */
public class PrefChangedNotify
{
	public static final int USER_CHANGED = 1;
	public static final int HEADER_IMAGE_CHANGED = 5;

	/**
	 * Pref sends only USER_CHANGED and HEADER_IMAGE_CHANGED.
	 */
	public int m_type;

	public PrefChangedNotify(int type)
	{
		m_type = type;
	}
}
