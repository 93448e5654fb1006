/*
 * Read interface shared by the chart statistics models: the bar count, the word total, and rank
 * counts keyed by bar index.
 */
package com.zensara.model.statistic;

import android.util.SparseArray;

import com.zensara.database.mems.RankCountInfo;

public interface StatisticModel {
	/*
	 *  获取柱子数量
	 */
	public abstract int getRankCount();
	
	/*
	 * 获取单词总数量
	 */
	public abstract int getTotal();
	
	/*
	 * 获取统计数据
	 */
	public abstract SparseArray<RankCountInfo> getRankInfos();
}
