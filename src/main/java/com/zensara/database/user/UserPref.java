/*
 * Holds one user's preference values plus extra key/value pairs. A new instance has pause_yes
 * 1000, pause_no -1, the other ints 0 and an empty map.
 */
package com.zensara.database.user;

import java.util.HashMap;
import java.util.Map;

public class UserPref 
{
	public int skin_id;
	public int study_item_order;
	public int study_pattern;
	public int easyread;
	public int show_first_study_answer;
	public int pause_yes;
	public int pause_no;
	public Map<String,String> extValues;

	public UserPref() {
		pause_yes = 1000;
		pause_no = -1;
		extValues = new HashMap<String,String>();
	}
}
