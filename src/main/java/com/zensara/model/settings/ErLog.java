/*
 * Keeps log lines for a log screen and writes them, in batches of ten, to sync.log in a log folder
 * under the app's writable image directory. Each recorded line goes into two lists: mList holds
 * what the screen shows and is trimmed to MAX_LINE after each batch write, while mLines holds
 * lines not yet written. Batch writes run through updateBarHandler, and the activity set by
 * setLogActivity is told of each new line through its handler. The file is deleted and reopened
 * for append when an instance is built, so it only holds lines from the current instance; onFinish
 * writes what is left and closes it.
 */
package com.zensara.model.settings;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zensara.erielts.LogActivity;
import com.zensara.pref.Pref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ErLog {
	private static final String TAG = "ErLog";
	
	private static ErLog g_instance = null;
	
	private String LOG_PATH_MEMORY_DIR;
	private String LOG_SERVICE_LOG_PATH;
	private String logServiceLogName = "sync.log";
	private InputStreamReader reader;
	private static final int MAX_LINE = 1500; //保存最大的记录条数
	

	/**
	 * Lines shown on screen; recorded lines end in an HTML break and a newline, while lines read
	 * back from the file keep the break but lose the newline.
	 */
	List<String> mList = new ArrayList<String>();
	/**
	 * Lines recorded but not yet written to the file.
	 */
	List<String> mLines = new ArrayList<String>();
	LogActivity mActivity = null;
	private OutputStreamWriter writer;
	
	public void setLogActivity(LogActivity activity){
		this.mActivity = activity;
	}
	
	/**
	 * Every new ErLog deletes and reopens the log file, including one built directly rather than
	 * through instance().
	 */
	public ErLog() {
		init();
	}

	public static ErLog instance() {
		if (g_instance == null) {
			g_instance = new ErLog();
		}

		return g_instance;
	}
	/**
	 * 初始化建立日志文件夹，初始化日志文件等
	 */
	private void init() {
		Pref pref = Pref.instance();
		LOG_PATH_MEMORY_DIR = pref.appImgDirForWrite() + "log";
		LOG_SERVICE_LOG_PATH = LOG_PATH_MEMORY_DIR + File.separator + logServiceLogName;

		createLogDir();
		try {
			File file = new File(LOG_SERVICE_LOG_PATH);
			
			// An existing file is removed first, so the writer appends to a fresh empty file; if
			// opening fails, writer stays null and every write is skipped.
			if(file.exists()) {
				file.delete();
			}
			
			writer = new OutputStreamWriter(new FileOutputStream(LOG_SERVICE_LOG_PATH,true));
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 创建日志文件夹
	 */
	private void createLogDir() {
		File file = new File(LOG_PATH_MEMORY_DIR);
		// if the folder is not exist , create folder
		if (!file.isDirectory()) {
			// A failed mkdirs is tried once more with its result ignored; a failure shows up later
			// when the writer cannot open.
			boolean mkOk = file.mkdirs();
			if( !mkOk) {
				file.mkdirs();
			}
		}
	}

	/**
	 * Dump日志内容
	 * 
	 * @param str
	 */
	public void dump(String str) {
		Log.d(TAG, "Erlog dump.........." + str);
	}

	/**
	 * 记录输出日志信息
	 * 
	 * @param str
	 */
	public void recordLogInfo(String str) {
		// Only mLines is cleared after a write, so mList keeps growing until the next trim.
		mList.add(str + "<br>\n");
		mLines.add(str + "<br>\n");
		// The flush fires when the count equals exactly 10; it writes mLines and then clears it.
		if(mLines.size() == 10){
			//累计到10行时写入文件
			updateBarHandler.post(updateBarThread);
		}
		
		// The activity is told after every line, not only after each batch.
		onNotification();
	}
	/**
	 * 返回信息
	 */
	public String getLogInfo(){
		try{
			// The file is read only when mList is empty, for example after clearInfo; otherwise
			// the in-memory lines are returned as they are.
			if( logLength() == 0){
				reader = new InputStreamReader(new FileInputStream(LOG_SERVICE_LOG_PATH)); 
		        BufferedReader br = new BufferedReader(reader);
		        String line; 
		        while ((line = br.readLine()) != null) { 
		             // 一次读入一行数据
		        	mList.add(line);
		        } 
		        reader.close(); 
	        }
		}catch(IOException ioe) { 
	        ioe.printStackTrace(); 
	    } 
	   String vString = "";
	   for(int i = 0; i < mList.size(); i++){
		   vString += mList.get(i);
	   }
	   
	   return vString;
	  
	}
	/**
	 * 重置日志
	 */
	public void resetLogInfo(){
		 try{
			 mList.clear();
			 // Replaces the shown lines with the file contents, so lines still waiting in mLines
			 // drop out of the view.
			 reader = new InputStreamReader(new FileInputStream(LOG_SERVICE_LOG_PATH)); 
		     BufferedReader br = new BufferedReader(reader);
		     String line; 
		     while ((line = br.readLine()) != null) { 
		          // 一次读入一行数据
		    	  mList.add(line);
		     } 
		     reader.close(); 
		 }catch(IOException ioe) { 
    		ioe.printStackTrace(); 
		}
	}
	/**
	 * 异步通知UI线程更新日志
	 */
	public void onNotification() {
			if (mActivity != null) {
				Message msg = new Message();
				// what = 1 is the code LogActivity's handler receives for a new line.
				msg.what = 1;
				mActivity.mHandler.sendMessage(msg);
			}
	}
	public int logLength(){
		return mList.size();
	}
	
	public void deleteMoreThanLog(){
		// Drops the oldest lines from the front; for example, 1510 lines gives nDiff 10 and leaves
		// the newest 1500.
		int nDiff = logLength() - MAX_LINE;
		if(nDiff > 0){
			for(int i = 0; i < nDiff; i ++){
				mList.remove(0);
			}
		}
			
	}
	
	/**
	 * 写入剩余的日志行
	 */
	public void doLastMessage(){
		// Writes the pending lines at once on the calling thread.
		doWriteStrings(mLines);
		mLines.clear();
	}
	/**
	 * 已List的方式写
	 * @param ls
	 */
	private void doWriteStrings(List<String> ls){
		if(writer != null){
			int i = 0;
			try {
				// Flushes after each line, so lines already written stay in the file if a later
				// write throws.
				while(i < ls.size()){
					String vString = ls.get(i);
					writer.write(vString);
					writer.flush();
					i ++;
				}
					
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	/**
	 *程序结束 
	 */
	public static void onFinish(){
		// Pending lines are written before the writer closes; the singleton is then dropped, so
		// the next instance() builds a new one, which deletes the file.
		if(g_instance != null){
			try{
				g_instance.doLastMessage();
				if(g_instance.writer != null){
					g_instance.writer.close();
					g_instance.mList.clear();
				}
				
			}catch(IOException io){
				io.printStackTrace();
			}
			
			g_instance = null;
			
		}
	}
	
	/**
	 * 清除信息
	 */
	public void clearInfo(){
		mActivity = null;
		mList.clear();
		// Pending lines are still written to the file even though the shown list is cleared.
		doLastMessage();
	}
	
	/** 文件更新锁 */
	private final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Created without a Looper, so it is bound to the Looper of the thread that builds this ErLog;
	 * both the batch write and the message below run there.
	 */
	Handler updateBarHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
				// The message sent after each batch write only logs that the write happened.
				if (writer != null && msg.what == 1) {
					Log.d(TAG, "write msg into file");
				}
		}
	};
	/**
	 * 将缓存的日志写入文件
	 */
	Runnable updateBarThread = new Runnable() {
		
		@Override
		public void run() {
				// The lock guards the lists only within this runnable; recordLogInfo adds without it.
				lock.lock();
				try{
						// Only the unflushed lines are written; mList keeps the shown log.
						doWriteStrings(mLines);
						mLines.clear();
						deleteMoreThanLog();
					 
				}finally{
					lock.unlock();
				}	
						
					// Sent after the lock is released, once the batch is written and the list
					// trimmed.
					Message msg = updateBarHandler.obtainMessage();
					msg.what = 1;
					updateBarHandler.sendMessage(msg);
				
		}
	};
	
}
