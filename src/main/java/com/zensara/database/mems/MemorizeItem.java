/*
 * Plain record of one item's memorization state held in public fields. Every numeric field starts
 * at zero (most set by the constructor, kbiid by Java's default), and the string fields start
 * null.
 */
package com.zensara.database.mems;

public class MemorizeItem {
	public int next_time;
	public int failed_count;
	public int failed_schedule;
	public int elapsed_time;
	public int level;
	public int last_level; 
	public long ts;					// timestamp
	public long nrt;				// next review time
	public long manualNrt;		    
	public int mem_id;				
	public String answer;
	public String bkid;
	public int kbiid;
	public String krid;
	public String refId;
	
	public MemorizeItem() {
		next_time = 0;
		failed_count = 0;
		failed_schedule = 0;
		elapsed_time = 0;
		level = 0;
		last_level = 0;
		ts = 0;
		nrt = 0;
		manualNrt = 0;
		mem_id = 0;
	}
}
