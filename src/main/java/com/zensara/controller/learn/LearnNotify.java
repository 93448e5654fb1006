/*
 * Holds a notification id with an optional index and count: the two-argument form sets the count
 * to 1, and the one-argument form leaves both at 0.
 */
package com.zensara.controller.learn;

public class LearnNotify
{
	public int m_id;
	public int m_index;
	public int m_count;
	
	public LearnNotify (int id)
	{
		m_id = id;
	}
	
	public LearnNotify (int id, int index)
	{
		m_id = id;
		m_index = index;
		m_count = 1;
	}
	
	public LearnNotify (int id, int index, int count)
	{
		m_id = id;
		m_index = index;
		m_count = count;
	}
}
