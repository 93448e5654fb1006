/*
 * Plain record of a bkid with its learnCount, time and reviewCount values.
 */
package com.zensara.database.mems;

public class TaskItem 
{
	public String bkid;
	public int learnCount;
	public int time;
	public int reviewCount;
}
