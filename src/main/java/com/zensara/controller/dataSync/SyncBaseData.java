/*
 * Fetches the base data bundle in two doSync rounds and applies it to local tables. The first
 * round sends the checksum of the last applied bundle to the server and saves the reply as
 * basedata.json. The next round parses that file on a background thread. Each of the kbases,
 * easyrotes, hardranks and estvocabbooks sections present in the reply goes to its table's update
 * method, and the file's checksum is recorded only when at least one section was applied.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.easyrote.Easyrote;
import com.zensara.database.evaluate.EstvocabBooks;
import com.zensara.database.kbase.Kbases;
import com.zensara.database.mems.Hardranks;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.MD5Util;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.log.Log;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SyncBaseData  extends SyncData {
	private static final int STEP_INIT 				= 0;
	private static final int STEP_SAVE_BASEDATA 	= 1;
	
	private int m_syncStep = STEP_INIT;
	
	public SyncBaseData(Context context,HttpTask client){
		super(context,client);

		mSyncType = SyncType.SYNC_BASEDATA;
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
			switch(m_syncStep){
			case STEP_INIT:
				getBaseData();
				break;
			case STEP_SAVE_BASEDATA:
				treatBaseData();
				break;
			default:
				break;
			}
		}
		
		if (mCancel){
			m_syncStep = STEP_INIT;
		}
	}
	
    private void getBaseData(){
    	sendNotify(SyncStatus.SYNC_STARTED);
		Log.v(m_logTag, "getting basedata..." );
    
        // Empty when no bundle has been applied yet, so the request then carries an empty md5
        // parameter.
        String md5 	   = getMd5FromFile("basedata.md5");
        
    	// Set before the request so that the doSync after the download runs treatBaseData.
    	m_syncStep = STEP_SAVE_BASEDATA;
    	
		int appid = Pref.instance().clientId();
		String url = String.format("%ssync4/baseData?appId=%d&md5=%s", m_serverDomain,appid,md5);
        mClient.setResumeFromBreakPoint(false);
        mClient.get(url,"basedata.json");
    }

    void treatBaseData() {
    	new ImportBaseDataTask().execute();
	}

	
    class ImportBaseDataTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
	    	// Becomes true once any section is applied; a reply with no known section leaves the
	    	// stored checksum unchanged.
	    	Boolean isDirty = false;
	    	Database database = Database.instance();

	    	ObjectMapper m = new ObjectMapper();
        	try {
        		JsonNode jroot = m.readValue(new File(mClient.absoluteFilePath()),JsonNode.class);
        		JsonNode node = jroot.get("error");
        		// A missing error field counts as success, while any nonzero value skips every
        		// table update.
        		if (node != null){
        			error = node.asInt();
        		}
        		
        		if (error == 0){
        			node = jroot.get("kbases");
        			if (node != null){
        				Kbases base = database.Kbases();
        				base.update(node);
        				isDirty = true;
        			}
        			node = jroot.get("easyrotes");
        			if (node != null){
        				Easyrote rote = database.easyrote();
        				rote.update(node);
        				isDirty = true;
        			}
       			
        			node = jroot.get("hardranks");
        			if (node != null){
        				Hardranks table = database.Hardranks();
        				table.update(node);
        				isDirty = true;
        			}
        			node = jroot.get("estvocabbooks");
        			if (node != null){
        				EstvocabBooks table = database.EstvocabBooks();
        				table.update(node);
        				isDirty = true;
        			}
        		}
            } catch (JsonParseException e) {
            	error = SyncError.ERROR_DATA;
                e.printStackTrace();
            } catch (JsonMappingException e) {
            	error = SyncError.ERROR_DATA;
                e.printStackTrace();
            } catch (Exception e) {
            	// Any read or parse failure, including a missing file, yields ERROR_DATA (-2),
            	// which onPostExecute treats as a failure because it is negative.
            	error = SyncError.ERROR_DATA;
                e.printStackTrace();
            }
			
			// Example: a reply with error 2 and no sections leaves isDirty false, so nothing is
			// saved, yet onPostExecute still reports success because 2 is not negative.
			if (error >= 0 && isDirty){			
				String md5 = MD5Util.md5sum(mClient.absoluteFilePath());
				saveMd5ToFile("basedata.md5", md5);
			}
			return error;
		}
		@Override
		protected void onPostExecute(Integer error) {
			// Runs on the main thread; on success it rearms the first step before notifying
			// observers, so a new sync starts from the beginning.
			if (error >= 0){
				m_syncStep = STEP_INIT;
				sendNotify(SyncStatus.SYNC_FINISHED);
			}else{
				doParseError();
			}
		}
    }
}
