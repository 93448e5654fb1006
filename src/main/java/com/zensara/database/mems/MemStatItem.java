package com.zensara.database.mems;

/**
 * The new records learned and the seconds studied in one period.
 */
public class MemStatItem
{
	/**
	 * Both stay 0 when the period has no row.
	 */
	public int new_count;
	public int time;
}
