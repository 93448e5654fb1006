/*
 * Plain holder for one book's reminder counts, filled by ReminderModel.
 */
package com.zensara.model.reminder;

public class KbaseLearnReviewInfo {
	public String kbaseName;
	public String bkid;
	public int kbiid;
	public int learnCount;   // 默认学习数量
	public int reviewCount;  // 默认复习数量
	public int time;         // 学习时间
}
