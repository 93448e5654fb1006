/*
 * Pairs a count with a rank and rank name; the empty constructor zeroes both numbers and leaves
 * rankName null.
 */
package com.zensara.database.mems;

public class RankCountInfo 
{
	public int count;
	public int rank;
	public String rankName; 

	public RankCountInfo() {
		count = 0;
		rank = 0;
	}
	public RankCountInfo(int newCount, int newRank, String newRankName) {
		count = newCount;
		rankName = newRankName;
		rank = newRank;
	}
}
