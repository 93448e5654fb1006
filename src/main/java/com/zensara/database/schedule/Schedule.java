/*
 * Plain record of one schedules row: kbaseId, bookId, count and time.
 */
package com.zensara.database.schedule;

public class Schedule 
{
	public int kbaseId;
	public String bookId; 
	public int count;
	public double time;
}
