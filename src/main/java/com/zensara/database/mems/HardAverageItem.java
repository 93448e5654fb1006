/*
 * Carries two plain values, hardValue and averageStudyTime, with no logic.
 */
package com.zensara.database.mems;

public class HardAverageItem
{
	public double hardValue;
	public int averageStudyTime;
}
