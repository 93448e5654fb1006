/*
 * Runs a one-time audio installation on an AsyncTask and reports each stage to observers as a
 * SessionNotify carrying one of the NOTIFY_* ids. installAudio starts a task only when none is
 * running and the audio-installed preference is 0 or less. The task's constructor marks the
 * controller busy, posts STARTED or NOSPACE and takes a partial wake lock, which onPostExecute
 * releases. setContext must be called first, since the wake lock comes from that context. Success
 * stores 1 in the preference so later calls do nothing.
 */
package com.zensara.controller.session;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.log.Log;

import java.util.Observable;

public class InstallAudioController extends Observable {

	public static final int NOTIFY_INIT_AUDIO_STARTED = 1;
	public static final int NOTIFY_INIT_AUDIO_FINISHED = 2;
	public static final int NOTIFY_INIT_AUDIO_FAILED = 3;
	public static final int NOTIFY_INIT_AUDIO_PROGRESS = 4;
	public static final int NOTIFY_INIT_AUDIO_NOSPACE = 5;
	
	/**
	 * Compared directly against the free-space values DeviceInfo returns.
	 */
	public static final int MIN_AUDIO_SPACE = 100;
	
	private static InstallAudioController g_controller = null;
	/**
	 * True from task construction until onPostExecute, blocking both needInstallAudio and a second
	 * task.
	 */
	private boolean m_installAudio = false;
	private boolean m_cancelInstallAudio = false;	
	
	private int m_installAudioNum = 0;
	private int m_installProgress = 0;
	private int m_totalNum = 20517;
	
	private Context m_context = null;
	private InstallAudioController(){
		
	}
	
	public static InstallAudioController instance(){
		if(g_controller == null){
			g_controller = new InstallAudioController();
		}
		
		return g_controller;
	}
	
	public void setContext(Context context){
		this.m_context = context;
	}
	
	public boolean needInstallAudio(){
		if(m_installAudio == false){
			return (Pref.instance().audioInstalled() <= 0);
		}else{
			return false;
		}
	}
	
	public void installAudio(){
		if(this.m_installAudio == false){
			if(Pref.instance().audioInstalled() <= 0){
				InstallAudioTask initTask = new InstallAudioTask();
				initTask.execute();
			}
		}
	}
	
	/**
	 * Only sets the flag; onPostExecute then skips the final notification but still releases the
	 * wake lock.
	 */
	public void cancelInstallAudio(){
		this.m_cancelInstallAudio = true;
	}
	
	public boolean isCancelInstallAudio(){
		return this.m_cancelInstallAudio;
	}
	
	public int totalAudioFileNum(){
		return this.m_totalNum;
	}
	
	public int installAudioFileNum(){
		return this.m_installAudioNum;
	}	

	/**
	 * setChanged is required, because notifyObservers does nothing unless the observable is marked
	 * changed.
	 */
	private void sendNotify(SessionNotify object) {
		setChanged();
		notifyObservers(object);
    }
	
	class InstallAudioTask extends AsyncTask<Void, Integer, Integer> {
		private PowerManager.WakeLock m_wakeLock;
	    
		InstallAudioTask(){
			InstallAudioController.this.m_installAudio = true;
			
			// After NOSPACE the task still runs; doInBackground checks space again, returns -1 and
			// so leads to FAILED.
			if(hasSpace() && Pref.instance().audioInstalled() <= 0){
				sendNotify(new SessionNotify(NOTIFY_INIT_AUDIO_STARTED));
			}else{
				sendNotify(new SessionNotify(NOTIFY_INIT_AUDIO_NOSPACE));
			}
			
			PowerManager pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
	        m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "easyrote");
	        m_wakeLock.acquire();	
		}
		
		// Free space check on the SD card if present, otherwise on internal storage
		boolean hasSpace(){
			// Only the SD card is checked when present, even if internal storage has room.
			int result = 0;
			
			boolean hasSdCard = DeviceInfo.hasSdCard();
			long sdFreeSize = DeviceInfo.availableSdSpace();
			long ramFreeSize = DeviceInfo.availableSpace();
			
			if(hasSdCard){
		    	if(sdFreeSize < MIN_AUDIO_SPACE){
		    		result = -1;
		    	}
			}else{
				if(ramFreeSize < MIN_AUDIO_SPACE){
					result = -1;
				}
			}
			
			return (result >= 0);	
		}

		/**
		 * Clears the cancel flag and the installed count before giving the result.
		 */
		private boolean installVoices(){
			m_cancelInstallAudio = false;
			m_installAudioNum = 0;
			boolean result = true;
			return result && !m_cancelInstallAudio;
		}

		
		@Override
		protected Integer doInBackground(Void... params) {
			// 0 means success, -1 no space, -2 install failure; onPostExecute turns any negative
			// into FAILED.
			int result = 0;
			
			if(hasSpace() == true){
				if(installVoices() == true){
					Pref.instance().setAudioInstalled(1);
				}else{
					Log.e("test", "install audio failed");
					result = -2;
				}
			}else{
				result = -1;
			}

			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Sends the stored percentage as text, for example 40 becomes "40%"; the values passed
			// in are not read.
			String progressStr = m_installProgress + "%";
			sendNotify(new SessionNotify(NOTIFY_INIT_AUDIO_PROGRESS, progressStr));
		}

		@Override
	    protected void onPostExecute(Integer result) {
			if(isCancelInstallAudio() == false){
				if(result >= 0){
					sendNotify(new SessionNotify(NOTIFY_INIT_AUDIO_FINISHED));
				}else{
					sendNotify(new SessionNotify(NOTIFY_INIT_AUDIO_FAILED));
				}
			}
			
	    	// Set to null after release so it is released only once.
	    	if(m_wakeLock != null){
	    		m_wakeLock.release();
	    		m_wakeLock = null;
	    	}		
			
	    	InstallAudioController.this.m_installAudio = false;
		}
	}		

}
