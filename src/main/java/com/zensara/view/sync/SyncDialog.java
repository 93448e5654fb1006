/*
 * Runs a data sync through the shared DataSyncServiceController and shows a cancelable prompt
 * dialog while it runs. A caller constructs it, calls setContext to register and start the
 * service, then calls syncData or syncUserBaseData. onSyncServiceConnected calls startSync again
 * while a sync type is set. Progress notifications change the prompt text. A SYNC_ALL finished or
 * failed notification ends the run: it informs the listeners and UserModel, unregisters from the
 * service and resets state. mSyncStep blocks overlapping runs: it is -1 before any attempt, 1
 * while a started sync runs, and 0 after finish, cancel or a missing controller.
 */
package com.zensara.view.sync;

import android.content.Context;
import android.content.DialogInterface;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.dataSync.SyncStatus;
import com.zensara.controller.dataSync.SyncType;
import com.zensara.erielts.R;
import com.zensara.model.books.PackModel;
import com.zensara.model.mems.MemModel;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.ErUtil;
import com.zensara.view.customview.ErPromptDlg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SyncDialog implements 
Observer, 
DataSyncServiceController.DataSyncServiceListener 
{
	private static final int TYPE_SYNC = 1;
	
	private Context mContext;
	private ErPromptDlg mDlg;
	/**
	 * Non-empty only while a run's prompt is showing; setContext uses it to rebuild the prompt
	 * with the same text for the new context.
	 */
	private String mDlgMessage = "";
	private int mSyncUserInfoFlag = 0;
	private boolean mFirstSync = false;
	private CancelSyncListener mCancelListener = new CancelSyncListener();
	
	private int mType;
	
	private int mSyncStep = -1;
	
	//不CancelAbe，需要提供接口接口方式
	private ArrayList<SyncDialogListener> mListeners = new ArrayList<SyncDialogListener>();
	public interface SyncDialogListener
	{
		public void onSyncFinish(int errCode);
	}
	
	public SyncDialog()
	{
		MemModel.instance().addObserver(this);
	}
	
	public void setContext(Context context){
		mContext = context;
		
		// Recreates the prompt only when a message is pending, then starts the sync service with
		// this context.
		if ( mDlgMessage.length() > 0 )
		{			
			mDlg = new ErPromptDlg(mContext, mDlgMessage, null, mCancelListener, true );

		}

		
		startService();
	}

	public void syncData(int syncUserInfoFlag){
		mType = TYPE_SYNC;
		mSyncUserInfoFlag = syncUserInfoFlag;
		startSync();
	}
	
	public void syncUserBaseData(){
		mType = TYPE_SYNC;
		startUserBaseSync();
	}
	
	/**
	 * Dismisses the prompt before cancelling. Afterwards mListeners is null, so onSyncFinished
	 * skips the listener calls.
	 */
	public void onDestroy(){
		if ( mDlg!=null )
			mDlg.dismiss();
		
		mDlg = null;
		
		onCancelSync();
		mListeners = null;
		MemModel.instance().deleteObserver(this);
	}
	
	protected String getStringFromFile(String fileName) {
		// Returns the file's bytes decoded with the platform charset, or an empty string when the
		// file is missing or reading fails.
		String result = "";
		try { 
			InputStream in = new BufferedInputStream(new FileInputStream(fileName));
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int readed = 0;

			while( (readed = in.read(buffer)) != -1 ) {
				baos.write(buffer, 0, readed);
			}

			in.close();
			result = new String(baos.toByteArray());

			baos.close();

		} catch (FileNotFoundException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	void startSync(){
		// Returns without work while mSyncStep is 1, so repeated calls during a run are ignored;
		// both -1 and 0 allow a start.
		if ( mSyncStep > 0 )// sync is running
			return;
		
		if(!DeviceInfo.networkConnected()){
			return;
		}
		
		// Registers for service callbacks before any request, so notifications about these
		// requests reach onSyncNotify.
		addListenService();
		
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if(syncService.syncController != null)
		{
			boolean syncStarted = false;
			int now = (int)ErUtil.adjustedNowUtc();
			int lastSyncBookTime = Pref.instance().getInt("last_sync_book_time", 0);
			
			// Base data is requested at most once per 86400 clock units. With a stored 1000, it
			// runs again only when now exceeds 87400, and the new time is stored right away.
			if ( now > lastSyncBookTime + 86400 )
			{
				// time to sync base data
				syncService.syncController.syncBaseData();
				Pref.instance().setInt("last_sync_book_time", now);
			}

			// A first-ever sync asks for user info with flag 2 and sets mFirstSync, which selects
			// the first-sync prompt text. Later runs send mSyncUserInfoFlag only when it is 0 or
			// more.
			if(!MemModel.instance().hasSynced()){
				mFirstSync = true;
				syncService.syncController.syncUserInfo(2);
				syncStarted = syncService.syncController.syncMems();
			}
			else
			{
				mFirstSync = false;
				if ( mSyncUserInfoFlag >= 0 )
					syncService.syncController.syncUserInfo(mSyncUserInfoFlag);
				
				syncStarted = syncService.syncController.syncMems();
			}
			
			if ( syncStarted )
				mSyncStep = 1;
			
			// skip book/app sync when the stored md5 matches the local md5 file
			boolean skipSync = false;
			String md5smd5 = Pref.instance().getString("md5smd5", "" );
			// Skipping needs three things: a 32-character stored value, a match (ignoring case)
			// with the md5 file for the current data version, and a non-zero lastSyncBookTime.
			// That time was read before the update above, so a run that starts with no stored time
			// never skips.
			if ( md5smd5.length()==32 )
			{
				String md5file = String.format( "%s/md5sv%s.md5", 
						Pref.instance().md5DirForWrite(),
						Pref.instance().getDataVersion() );
						
				if ( 0==getStringFromFile(md5file).compareToIgnoreCase(md5smd5) && lastSyncBookTime!=0 )
					skipSync = true;
			}
			
			if ( !skipSync ){
				syncService.syncController.syncAppMd5s();
				syncService.syncController.syncBook();
				syncService.syncController.syncApps();
				syncService.syncController.syncPackMd5s( PackModel.instance().getInstalledPkids() );
			}
		}
		else
		{
			// Without a controller, nothing is requested and the step becomes 0.
			mSyncStep = 0;
		}

	}
	
	void startUserBaseSync(){
		if ( mSyncStep > 0 )// sync is running
			return;
		
		if(!DeviceInfo.networkConnected()){
			return;
		}
		
		addListenService();
		
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if(syncService.syncController != null)
		{
			// Requests user info alone with flag 1. The run is marked as running only when the
			// controller reports that the request started.
			if(syncService.syncController.syncUserInfo(1) ){
				mSyncStep = 1;
			}
		}
		else
		{
			mSyncStep = 0;
		}


	}
	void startSyncMems(){
		if ( mSyncStep > 0 )// sync is running
			return;
		
		if(!DeviceInfo.networkConnected()){
			return;
		}
		
		addListenService();
		
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if(syncService.syncController != null)
		{
			if(syncService.syncController.syncMems())
				mSyncStep = 1;
		}
		else
		{
			mSyncStep = 0;
		}

	}
	
	void onCancelSync(){
		// Clearing the message stops a later setContext from recreating the prompt.
		mDlgMessage = "";
		
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if(syncService.syncController != null){
			syncService.syncController.stopSync();
		}
		// The controller's sync is stopped before unregistering, and type and step are then reset
		// so a new run can start.
		removeService();
		
		mType = 0;
		
		mSyncStep = 0;
	}
	
	void onSyncFinished(int errCode)
	{
		mDlgMessage = "";		
		// Listeners are called before UserModel and before the prompt closes; the null check
		// covers calls after onDestroy.
		if ( mListeners!=null ) 
		{
			for ( SyncDialogListener listener : mListeners )
			{
				listener.onSyncFinish(errCode);
			}
		}

		UserModel.instance().notifySyncFinished(errCode);
		
		if ( mDlg!=null )
			mDlg.dismiss();
		
		mDlg = null;
		
		removeService();
		
		mType = 0;
		mSyncStep = 0;
	}
	class CancelSyncListener implements DialogInterface.OnCancelListener
	{

		@Override
		public void onCancel(DialogInterface dialog) {
		
			
			// Cancelling the prompt stops the sync only while a sync type is set.
			if ( mType == TYPE_SYNC )
				onCancelSync();
		}		
	}
	
	@Override
	public void onSyncServiceConnected() {
		if ( mType == TYPE_SYNC )
            startSync();
	}

	@Override
	public void onSyncNotify(SyncNotify notify) {
		if ( mType == TYPE_SYNC )
		{
            // SYNC_ALL governs the prompt's lifetime. Started replaces any open prompt with a new
            // one; finished reports 0 and failed reports -1 through onSyncFinished.
            if ( notify.m_type ==  SyncType.SYNC_ALL )
            {
                if ( notify.m_status==SyncStatus.SYNC_STARTED )
                {
                	if ( mDlg!=null )
                		mDlg.dismiss();
                	
                	if ( mFirstSync )
                		mDlgMessage = mContext.getString(R.string.firstSyncTip);
                	else
                		mDlgMessage = mContext.getString(R.string.syncTip);
                	
                	mDlg = new ErPromptDlg(mContext, mDlgMessage, null, mCancelListener, true );
                }
                else if ( notify.m_status==SyncStatus.SYNC_FINISHED )
                {
                	onSyncFinished(0);
                }
                else if ( notify.m_status==SyncStatus.SYNC_FAILED )
                {
                	onSyncFinished(-1);
                }
            }
            else if ( notify.m_type == SyncType.SYNC_MEMS )
            {
                // The other types only change the text of an open prompt when their stage starts;
                // their finished and failed states are ignored here.
                if ( notify.m_status==SyncStatus.SYNC_STARTED && mDlg!=null  )
                	mDlg.setMessage( mContext.getString(R.string.syncMemsTip));
            }		
            else if ( notify.m_type == SyncType.SYNC_MEMS_NOTE )
            {
                if ( notify.m_status==SyncStatus.SYNC_STARTED && mDlg!=null  )
                	mDlg.setMessage( mContext.getString(R.string.syncNotesTip));
            }
            else if ( notify.m_type == SyncType.SYNC_USERINFO )
            {
                if ( notify.m_status==SyncStatus.SYNC_STARTED && mDlg!=null )
                	mDlg.setMessage( mContext.getString(R.string.syncUserTip) );
            }
            else if ( notify.m_type == SyncType.SYNC_USER_USEDBOOK )
            {
                if ( notify.m_status==SyncStatus.SYNC_STARTED && mDlg!=null  )
                	mDlg.setMessage( mContext.getString(R.string.syncUsedBookTip));
            }
            else if ( notify.m_type == SyncType.SYNC_USER_FAV )
            {
                if ( notify.m_status==SyncStatus.SYNC_STARTED && mDlg!=null  )
                	mDlg.setMessage( mContext.getString(R.string.syncFavBookTip) );
            }
            else if ( notify.m_type == SyncType.SYNC_BOOK )
            {
                if ( notify.m_status==SyncStatus.SYNC_STARTED && mDlg!=null )
                	mDlg.setMessage( mContext.getString(R.string.syncBookTip));
            }
            else if ( notify.m_type == SyncType.SYNC_APPMD5S )
            {
                if ( notify.m_status==SyncStatus.SYNC_STARTED && mDlg!=null )
                	mDlg.setMessage( mContext.getString(R.string.syncAppMd5sTip));
            }
            else if ( notify.m_type ==  SyncType.SYNC_BASEDATA )
            {
                if ( notify.m_status==SyncStatus.SYNC_STARTED && mDlg!=null )
                	mDlg.setMessage( mContext.getString(R.string.syncBasedataTip) );
            }
            else if ( notify.m_type ==  SyncType.SYNC_APPS )
            {
                if ( notify.m_status==SyncStatus.SYNC_STARTED && mDlg!=null )
                	mDlg.setMessage( mContext.getString(R.string.syncAppsTip) );
            }
		}
	}

	private void startService(){
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.addListener(this);
		syncService.startService(mContext);
	}
	
	private void addListenService(){
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.addListener(this);
	}
	
	private void removeService(){
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.removeListener(this);
	}
	
	
	/**
	 * Listeners are kept in insertion order without a duplicate check, and each is called once per
	 * finished run.
	 */
	public void addListener(SyncDialogListener listener)
	{
		mListeners.add(listener);
	}
	@Override
	public void update(Observable observable, Object data) {
	}
}
