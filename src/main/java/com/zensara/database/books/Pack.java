/*
 * Holds one row of bookDb.packs plus download and sync progress state for that pack.
 */
package com.zensara.database.books;

public class Pack
{
	public boolean hasVoicePack;
	public int pkid;
	/**
	 * Read from the dep_voice_pkiid column.
	 */
	public int voicePkid;
	public String name;
	public String desc;
	public String books;
	public int books0_count;
	public int books_count;
	public int size;
	public int dbSize;
	public int voiceSize;
	public int voicePackProgress;	//下载进度：0表示尚未下载，100表示下载完毕
	
	public  boolean needUpdate; //从服务器数据库获取到有更新
	public int progress;	//同步进度：0-100
	public int voicePackSyncFlag; //0表示同步ok，1表示正在同步，2表示未同步
	
	public int syncFlag;	//1. 少于70%未同步 2. 70%以上. 10. 正常 -1. 少于70%未同步 -2. 70%以上
}
