/*
 * Uploads local memory records, per-category statistics for categories 0 to 4 and notes in one
 * post, has the reply saved to a file, then parses that file on a background task and writes each
 * table back to the database. doSync is two-step: init builds and posts the request, and the
 * commit step starts the import. The reply holds a comma-separated list of table names ended by
 * "&|". Each table then has a header line of field names and newline-separated rows, ended by
 * "&|", and the reply closes with the last sync time. The file is read in 32 KB chunks into
 * m_builder, and m_builderOffset marks how far it has been consumed.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.mems.MemStat;
import com.zensara.database.mems.Mems;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.model.mems.MemModel;
import com.zensara.pref.Pref;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.RequestParams;
import com.zensara.util.log.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class SyncMems extends SyncData {

	private int m_syncStep = STEP_INIT;
	private static final int STEP_INIT = 0;
	private static final int STEP_COMMIT_MEMS = 1;
	
	public SyncMems(Context context, HttpTask client) {
		super(context, client);
		mSyncType = SyncType.SYNC_MEMS;
	}

	@Override
	public boolean init(){
		super.init();
		m_syncStep = STEP_INIT;
		return true;
	}
	
	@Override
	public void stop(){
		super.stop();
	}

	@Override
	public void doSync(){		
		if (!mCancel){
			// Any exception while building the post or starting the import is reported through
			// doParseError.
			try{
				switch (m_syncStep) {
					case STEP_INIT:
						commitMems();
						break;
					case STEP_COMMIT_MEMS:
						treatMems();
						break;
					default:
						break;
				}
			}catch(Exception ex){
				Log.e("test", ex.toString());
				doParseError();
			}
		}
		
		if (mCancel)
			m_syncStep = STEP_INIT;
	}
	
	void commitMems(){
		sendNotify(SyncStatus.SYNC_STARTED);
		
		// Set before posting so the next doSync imports the saved reply.
		m_syncStep = STEP_COMMIT_MEMS;
		
		Pref pref = Pref.instance();
		int userid = pref.userId();
		Database db = Database.instance();
		Mems mems = db.Mems();

		RequestParams rp = getRequestParams();
		// The value sent is the one parseLastSyncTime stored after the previous import.
		String last_synctime = String.format("%d", mems.lastSyncTime(userid));
		rp.put("last_sync_time", last_synctime);
		
		String str = mems.dataForSync(userid);
		rp.put("mems", str);
		
		// memstat
		MemStat memstat = db.MemStat();
		// Five categories, 0 through 4 inclusive; the false and true flags fill the memstats and
		// kbasememstats entries.
		for (int cat = 0; cat <= 4; ++cat){
			str = memstat.dataForSync(userid, cat, false);
			rp.put(String.format("memstats[%d]", cat), str);
		}
		for (int cat = 0; cat <= 4; ++cat){
			str = memstat.dataForSync(userid, cat, true);
			rp.put(String.format("kbasememstats[%d]", cat), str);
		}
		
		// note
		String notes_data = db.NoteKrecords().dataForSync();

		if (notes_data.length() > 0){
			rp.put("notes", notes_data);
		}
		
		// The whole notebook keeps being requested until a notes table is imported, where
		// saveSyncData clears the preference.
		if (pref.syncAllNotebookItem()){
			rp.put("get_whole_notebook", "1");
		}

		String url = String.format("%ssync4/dynamicData", m_serverDomain);
		mClient.setResumeFromBreakPoint(false);
		// The reply is written to "mems.dat", which the import task opens through
		// absoluteFilePath.
		mClient.post(url, rp, "mems.dat");
	}
	
	void treatMems(){
		new ImportMemsTask().execute();
	}
	
	void resetMems(int sync_mems){
		// MemModel listeners are told only when at least one mem row was updated.
		if (sync_mems > 0)
			MemModel.instance().notifyAfterSync();

		m_syncStep = STEP_INIT;
		sendNotify(SyncStatus.SYNC_FINISHED);
	}
	

	/**
	 * Sends a separate start notice for the note import, raised from onProgressUpdate.
	 */
	void onStartImportNote(){
		sendNotify(SyncStatus.SYNC_STARTED, SyncType.SYNC_MEMS_NOTE, "");
	}	
	
	class ImportMemsTask extends AsyncTask<Void, Integer, Integer>{
		static final String m_tableSeparator = "&|";
		static final String m_lineSeparator = "\n";
		private int m_syncMemsCount = 0;

		
		String[] m_tableNames = null;
		BufferedReader m_reader = null;
		StringBuilder m_builder = null;
		char[] m_buf = new char[1024 * 32];// 32KB
		/**
		 * Index in m_builder of the first unparsed char; set back to 0 whenever the builder is
		 * emptied.
		 */
		int m_builderOffset = 0;
		int m_lastSyncTime = 0;

		/**
		 * Appends one chunk. append(char[]) adds the whole 32 KB array, so setLength trims it back
		 * to the chars actually read, e.g. reading 100 chars into an empty builder appends 32768
		 * and then cuts to 100. Returns false at end of file or on a read error.
		 */
		boolean readData(){
			try {
				int size = m_reader.read(m_buf);
				if (size > 0){
					int pos = m_builder.length();
					m_builder.append(m_buf);
					m_builder.setLength(pos + size);
					return true;
				}
				else{
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * Works on the first chunk only. If an error tag appears, the rest of the chunk with '}'
		 * removed is parsed as the code. Otherwise the names come from the text before the first
		 * "&|". A separator at position 0 is not accepted. Whenever no names were set, including
		 * after a server code, the result becomes ERROR_DATA.
		 */
		int getTableNames(){
			int rtv = 0;
			if (readData()){
				String error_tag = "{error:";
				int pos = m_builder.indexOf(error_tag, 0);
				if (pos >= 0){
					String tmp = m_builder.substring(pos + error_tag.length());
					tmp = tmp.replace("}", "");
					rtv = Integer.parseInt(tmp);
				}
				if (rtv == 0){
					pos = m_builder.indexOf(m_tableSeparator, m_builderOffset);
					if (pos > 0){
						// table name
						String tmp = m_builder.substring(m_builderOffset, pos);
						m_tableNames = tmp.split(",");
						m_builderOffset = pos + m_tableSeparator.length();
						if (m_tableNames.length > 0){
						}
					}
				}
			}
			
			if (m_tableNames == null)
				rtv = SyncError.ERROR_DATA;

			return rtv;
		}
		
		/**
		 * Reads no more of the file, so only buffered text is used. After separators and
		 * "{error:0}" are stripped, the rest must be a bare integer, e.g. "&|12345{error:0}" gives
		 * 12345. Only a positive value is stored, and a parse failure gives ERROR_DATA.
		 */
		int parseLastSyncTime(){
			int rtv = 0;
			String data = m_builder.substring(m_builderOffset);
			try {
				while (data.indexOf("&|") >= 0)
					data = data.replace("&|", "");
				data = data.replace("{error:0}", "");
				m_lastSyncTime = Integer.parseInt(data);
				if (m_lastSyncTime > 0){
					Pref pref = Pref.instance();
					int userid = pref.userId();
					Mems mem = Database.instance().Mems();
					mem.setLastSyncTime(userid, m_lastSyncTime);
				}
			} catch (Exception e) {
				rtv = SyncError.ERROR_DATA;
			}

			return rtv;
		}
		
		/**
		 * Reads one more chunk if no newline follows the offset. If "&|" comes before the newline,
		 * the table has no header: the offset skips past the separator and null is returned, so
		 * parseTable skips that table.
		 */
		String[] getFieldNames(){
			String name_data = null;
			
			int line_separator_pos = m_builder.indexOf(m_lineSeparator, m_builderOffset);
			int table_separator_pos = m_builder.indexOf(m_tableSeparator, m_builderOffset);
			if (line_separator_pos <= 0){
				if (readData())
					line_separator_pos = m_builder.indexOf(m_lineSeparator, m_builderOffset);
			}
			
			if (line_separator_pos > 0){
				if (table_separator_pos < m_builderOffset || table_separator_pos >= line_separator_pos){
					// field names
					name_data = m_builder.substring(m_builderOffset, line_separator_pos);
					m_builderOffset = line_separator_pos + m_lineSeparator.length();

					// split it
		        	String[] arr = name_data.split(",");

		        	return arr;
				}
				else
					m_builderOffset = table_separator_pos + m_tableSeparator.length();
			}
			else if (table_separator_pos >= m_builderOffset)
				m_builderOffset = table_separator_pos + m_tableSeparator.length();
			
			return null;
		}
		
		/**
		 * If a separator is buffered, everything up to it, plus any carried partial line, is saved
		 * and the loop ends. Otherwise the complete lines up to the last newline are saved, the
		 * trailing partial line is carried in table_data, the builder is emptied, and another
		 * chunk is read. E.g. "a,1\nb,2\nc," saves "a,1\nb,2" and carries "c,". A next chunk of
		 * "3\n&|" then saves "c,3\n". The loop stops at end of file, on a negative save result or
		 * on cancel.
		 */
		int parseTableContent(String[] field_names, int table_index){
			int rtv = 0;
			int pos;
			String table_data = "";
			do{
				pos = m_builder.indexOf(m_tableSeparator, m_builderOffset);
				if (pos >= 0){
					table_data += m_builder.substring(m_builderOffset, pos);
					
					m_builderOffset = pos + m_tableSeparator.length();
					
					rtv = saveSyncData(table_index, field_names, table_data);
					break;
				}
				
				pos = m_builder.lastIndexOf(m_lineSeparator, m_builder.length());
				
				if (pos > m_builderOffset){
					table_data += m_builder.substring(m_builderOffset, pos);

					rtv = saveSyncData(table_index, field_names, table_data);
					
					// keep the incomplete last line for the next read
					table_data = m_builder.substring(pos + m_lineSeparator.length());
					if (table_data == null)
						table_data = "";
					m_builderOffset = 0;
					m_builder.setLength(0);
				}

				if (rtv >= 0){
					if (!readData())
						break;
				}
				else{
					break;
				}
			} while (rtv >= 0 && !mCancel);
			
			return rtv;
		}
		
		int parseTable(int table_index){
			int rtv = 0;
			// field names
			String[] field_names = getFieldNames();
			
			if (field_names != null && field_names.length > 0)
				rtv = parseTableContent(field_names, table_index);
			
			return rtv;
		}
		
		/**
		 * Dispatches on the name at the same index in m_tableNames, so tables must appear in the
		 * listed order. "mem" updates Mems and adds to the count. "msN" and "kmsN" update the
		 * MemStat category N, e.g. "ms3" is category 3, without or with the kbase flag. A "notes"
		 * prefix updates notes. Other names are ignored, and the result is always 0.
		 */
		int saveSyncData(int table_index, String[] field_names, String table_data){
			int rtv = 0;

			if (table_index < m_tableNames.length){
				if (m_tableNames[table_index].equals("mem")){
					int size = Database.instance().Mems().update(field_names, table_data);
					if (size > 0)
						m_syncMemsCount += size;
				}

				else if (m_tableNames[table_index].indexOf("ms") == 0){
					String tmp = m_tableNames[table_index].substring(2);
					if (tmp.length() > 0){
						int cat = Integer.parseInt(tmp);
						Database.instance().MemStat().update(cat, field_names, table_data, false);
					}
				}
				else if (m_tableNames[table_index].indexOf("kms") == 0){
					String tmp = m_tableNames[table_index].substring(3);
					if (tmp.length() > 0){
						int cat = Integer.parseInt(tmp);
						Database.instance().MemStat().update(cat, field_names, table_data, true);
					}
				}
				else if (m_tableNames[table_index].indexOf("notes") == 0){
					// Progress is published so the note start notice is sent from the UI thread.
					this.publishProgress(table_index);
					NoteKrecordModel.instance().update(field_names, table_data);
					if(Pref.instance().syncAllNotebookItem()){
						Pref.instance().setSyncAllNotebookItem(false);
					}
				}
			}

			return rtv;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int rtv = 0;
			
			String absoluteFilePath = mClient.absoluteFilePath();
			try {
				// The flag stays 1 if the import is cancelled or throws, because it is cleared
				// only at the end of a run that was not cancelled.
				Pref.instance().setSyncMemFlag(1);

				m_builder = new StringBuilder();
				m_reader = new BufferedReader(new FileReader(absoluteFilePath));
				
				// the first line of file is table name
				rtv = getTableNames();

				// table data block
				if (rtv == 0){
					int table_index = 0;
					// Only the first length-1 names are parsed as tables; the last listed name is
					// read as the sync time.
					while (rtv == 0 && !mCancel && table_index < m_tableNames.length - 1){
						rtv = parseTable(table_index);
						table_index++;
					}
					
					// last sync time
					if (rtv >= 0 
							&& !mCancel){
						rtv = parseLastSyncTime();
					}
				}
				
				// The model reset runs only when mem rows changed.
				if (rtv >= 0 && m_syncMemsCount > 0)
					MemModel.instance().resetAfterSync();

				if (!mCancel)
					Pref.instance().setSyncMemFlag(0);
			} catch (FileNotFoundException e) {
				rtv = SyncError.ERROR_DATA;
				e.printStackTrace();
			} catch (Exception e){
				Log.e("test", e.toString());
				rtv = SyncError.ERROR_DATA;
			}

			return rtv;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			int index = values[0];
			if (m_tableNames != null && m_tableNames.length > index &&  m_tableNames[index].indexOf("notes") == 0){
				onStartImportNote();
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A cancelled run sends neither a finished notice nor an error.
			if (result >= 0 && !mCancel)
				resetMems(m_syncMemsCount);
			else{
				if (!mCancel)
					doParseError();
			}
		}
	}
}
