/*
 * Carries one change event from UserModel to its observers: an int type chosen from the constants
 * below, plus an optional Bundle of arguments.
 */
package com.zensara.model.user;

import android.os.Bundle;

public class UserDataChangedNotify {
	/**
	 * The types are chained so they run 1 through 7 in declaration order, which keeps each one
	 * distinct.
	 */
	public static int USER_SYNC_FINISHED = 1;
	public static int USER_PREF_CHANGED = USER_SYNC_FINISHED + 1;
	public static int USER_EXAM_ADD = USER_PREF_CHANGED + 1;
	public static int USER_EVALUATE_ADD = USER_EXAM_ADD + 1;
	public static int USER_USEDBOOK_ADD = USER_EVALUATE_ADD + 1;
	public static int USER_STUDYSHEDULE_COUNT = USER_USEDBOOK_ADD + 1;
	public static int USER_BOOK_CHANGED = USER_STUDYSHEDULE_COUNT + 1;
	
	public int mType;
	public Bundle mArgs;
	UserDataChangedNotify(int type)
	{
		mType = type;
	}
	/**
	 * Used for events that carry data, such as the book key and bkid, or a sync result code.
	 */
	UserDataChangedNotify(int type, Bundle args)
	{
		mType = type;
		mArgs = args;
	}
}
