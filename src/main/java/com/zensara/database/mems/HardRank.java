package com.zensara.database.mems;

/**
 * A learner's rank: major rank and minor step within it.
 */
public class HardRank
{
	/**
	 * Plain public fields; no range is enforced on major or minor.
	 */
	public int major;
	public int minor;
}
