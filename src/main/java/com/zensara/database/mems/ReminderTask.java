/*
 * Pairs a type, one of the TASK_ constants, with a map of TaskItem by integer key; a new instance
 * starts at TASK_NONE with a null map.
 */
package com.zensara.database.mems;

import java.util.Map;

public class ReminderTask 
{
	public static final int TASK_NONE = 0;
	public static final int TASK_NEED_REVIEW = 1;
	public static final int TASK_NEED_STUDY_NEW = 2;
	public static final int TASK_FINISHED = -1;

	public int type;
	public Map<Integer, TaskItem> tasks;
	
	public ReminderTask() {
		type = TASK_NONE;
		tasks = null;
	}
}
