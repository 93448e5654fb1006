/*
 * Callback that a statistics model calls with a status code when its load finishes.
 */
package com.zensara.model.statistic;

/*
 * 统计数据加载监听
 */
public interface StatisticLoadListener {
	public void onLoadFinished(int status);
}
