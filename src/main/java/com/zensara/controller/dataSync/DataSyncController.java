/*
 * Runs data sync jobs one at a time over one shared HttpTask. Callers enqueue a SyncType, and the
 * SyncData object registered for that type does the work. addSync queues a type once, then either
 * starts the queue, starts a login, or for visitors starts at once; after that, session
 * notifications start or stop the queue. HttpTask callbacks go to the SyncData of mSyncType, which
 * reports back through update as SyncNotify. A finished step pops the queue head, and when the
 * queue runs dry listeners get one SYNC_ALL notify, marked failed if any step failed.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.Binder;

import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.HttpTaskListener;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Extends Binder so DataSyncService can return it from onBind; it observes the session controller
 * and every SyncData, and listens to its own HttpTask.
 */
public class DataSyncController extends Binder implements Observer, HttpTaskListener {

	/**
	 * The counter is bumped before the check, so failures one to four retry and the fifth gives up
	 * (see onGetDataFailed).
	 */
	private static int MAX_TRY_NUM = 5;		
	private HttpTask mTask; 
	private String m_logTag = "sync";
	private Context m_context;				
	private List<DataSyncListener> m_listeners;
	
	/**
	 * The head is the running job and stays in the list until startNextSync removes it, so
	 * isSyncing stays true for that job's whole run.
	 */
	private List<SyncType> mSyncQueue;		//同步任务列表
	/**
	 * One SyncData per type, filled once in setContext; every routing by mSyncType looks up this
	 * map.
	 */
	Map<SyncType, SyncData> mSyncObjects;
	private SyncType mSyncType;				//当前处理的同步任务
	private SyncBook m_syncBook = null;  		//获取封面，标题等
	private SyncPack m_syncPack = null;  	// 获取(解压)题目包网络通信，解析
	private SyncPackMd5s m_syncPackMd5s = null; //获取某高考年份的题目包md5(首次同步)
	private SyncAppMd5s m_syncAppMd5s = null;		// 获取整个APP的题目包的MD5
	private SyncApps m_syncApps = null;  	// 获取apps.json
	private SyncMems m_syncMems = null;  	// 获取mems.json
	private SyncUserInfo m_syncUserInfo = null;  		//同步用户信息
	private SyncKrecords m_syncKrecords = null;  	//同步某本书的答题记录
	private SyncBaseData m_syncBaseData = null;  	// 获取题目包基本信息
	/**
	 * Error code of the running SyncData, captured when it sends a notify and read only for the
	 * log lines in onSyncFinished.
	 */
	private int m_error;				
	/**
	 * Set by any failed step except a session expiry, or by a session stop with work pending; it
	 * is reported and cleared in onStopSync.
	 */
	private boolean m_failed;
	private int m_tryNum;				
	
	/**
	 * Only the session registration happens here; the HttpTask and the SyncData objects are built
	 * in onCreate, so the sync methods need onCreate to have run first (syncUserInfo dereferences
	 * m_syncUserInfo directly).
	 */
	public DataSyncController() {
		SessionController sessionCtrl = SessionController.instance();
		sessionCtrl.addObserver(this);
		m_context = null;
		mSyncType = SyncType.SYNC_INVALID;
		m_error = SyncError.ERROR_NONE;
		m_tryNum = 0;
		m_listeners = new ArrayList<DataSyncListener>();
		mSyncQueue = new ArrayList<SyncType>();
		mSyncObjects = new HashMap<SyncType, SyncData>();
	}
	
	public void onCreate(Context context) {
		setContext(context);
	}
	
	public void onDestroy() {
		stopSync();
	}
	
	public void addSyncListener(DataSyncListener listener) {
		m_listeners.add(listener);
	}
	
	public void removeSyncListener(DataSyncListener listener) {
		m_listeners.remove(listener);
	}
	
	private void notfiyListener(SyncNotify notify) {
		for (DataSyncListener listener : m_listeners) {
			listener.onNotify(notify);
		}
	}

	private void setContext(Context context) {
		// Only the first context is kept; later calls do nothing, so the HttpTask and sync objects
		// are built once.
		if (m_context == null) {
			// 功能类
			m_context = context;
			// Every SyncData gets this same HttpTask, which is why jobs run strictly one at a time
			// and its callbacks are routed by mSyncType.
			mTask = new HttpTask(Pref.instance().tempDir(), this);
			mTask.setUserAgent(String.format("er.%s/%s(%s)",
				Pref.instance().getAppKey(), Pref.instance().appVersion(), DeviceInfo.deviceDesc()));
			// 同步列表类，可分为一级目录同步数据，和其他数据.
			//1.同步一级目录类
			m_syncBook = new SyncBook(m_context, mTask);
			// Observing each object is how its SyncNotify reaches update.
			m_syncBook.addObserver(this);
			m_syncBook.init();
			mSyncObjects.put(SyncType.SYNC_BOOK, m_syncBook);// 获取高考数据
			//2.题目包
			m_syncPack = new SyncPack(m_context, mTask);
			m_syncPack.addObserver(this);
			m_syncPack.init();
			mSyncObjects.put(SyncType.SYNC_PACK, m_syncPack); // 获取要下载的题目包
			m_syncPackMd5s = new SyncPackMd5s(m_context, mTask);
			m_syncPackMd5s.addObserver(this);
			m_syncPackMd5s.init();
			mSyncObjects.put(SyncType.SYNC_PACKMD5S, m_syncPackMd5s); // 获取题目包的MD5
			m_syncAppMd5s = new SyncAppMd5s(m_context, mTask);
			m_syncAppMd5s.addObserver(this);
			m_syncAppMd5s.init();
			mSyncObjects.put(SyncType.SYNC_APPMD5S, m_syncAppMd5s); // 获取整个APP的题目包的MD5
			//3.应用类数据
			m_syncApps = new SyncApps(m_context, mTask);
			m_syncApps.addObserver(this);
			m_syncApps.init();
			mSyncObjects.put(SyncType.SYNC_APPS, m_syncApps); // 获取apps.json
			m_syncMems = new SyncMems(m_context, mTask);
			m_syncMems.addObserver(this);
			m_syncMems.init();
			mSyncObjects.put(SyncType.SYNC_MEMS, m_syncMems); // 获取mems.json
			m_syncUserInfo = new SyncUserInfo(m_context, mTask);
			m_syncUserInfo.addObserver(this);
			m_syncUserInfo.init();
			mSyncObjects.put(SyncType.SYNC_USERINFO, m_syncUserInfo);	//同步用户信息
			m_syncBaseData = new SyncBaseData(m_context, mTask);
			m_syncBaseData.addObserver(this);
			m_syncBaseData.init();
			mSyncObjects.put(SyncType.SYNC_BASEDATA, m_syncBaseData);
			//4.同步单个题目包的答题记录
			m_syncKrecords = new SyncKrecords(m_context, mTask);
			m_syncKrecords.addObserver(this);
			m_syncKrecords.init();
			mSyncObjects.put(SyncType.SYNC_KRECORDS, m_syncKrecords);// 同步答题记录
		}
	}
	

	public boolean isSyncing() {
		return (mSyncQueue.size() > 0);
	}

	// 同步一级目录的数据
	public boolean syncBook() {
		return addSync(SyncType.SYNC_BOOK);
	}
	
	public boolean syncApps() {
		return addSync(SyncType.SYNC_APPS);
	}
	
	// a visitor has no account data: its mems are not synced (its user info step still runs: its
	// reset loads the user model)
	public boolean syncMems() {
		return !SessionController.instance().isVisitorMode() && addSync(SyncType.SYNC_MEMS);
	}

	/**
	 * The flag is set even when USERINFO is already queued; in that case addSync does not call
	 * init again.
	 */
	public boolean syncUserInfo(int syncFlag) {
		m_syncUserInfo.setSyncFlag(syncFlag);
		return addSync(SyncType.SYNC_USERINFO);
	}
	public boolean syncBaseData() {
		return addSync(SyncType.SYNC_BASEDATA);
	}
	
	// 同步指定题目包的md5
	public boolean syncPackMd5s(List<Integer> pkids) {
		boolean ret = false;
		SessionController sessionCtrl = SessionController.instance();
		if (sessionCtrl.isLoginOnline()) {
			SyncPackMd5s syncObject = (SyncPackMd5s)mSyncObjects.get(SyncType.SYNC_PACKMD5S);
			// Nothing is queued and false is returned unless the session is online and
			// getAllPackMd5 accepts the ids.
			if ((syncObject != null) && syncObject.getAllPackMd5(pkids)) {
				ret = addSync(SyncType.SYNC_PACKMD5S);
			}
		}
		return ret;
	}

	// 同步单个需要下载的题目包（pkid为1时无需在线登录）
	public boolean syncPack(int pkid) {
		boolean ret = false;
		SessionController sessionCtrl = SessionController.instance();
		if (sessionCtrl.isLoginOnline() || pkid==1) {
			SyncPack syncObject = (SyncPack)mSyncObjects.get(SyncType.SYNC_PACK);
			if (syncObject != null && syncObject.addDownload(pkid)) {
				ret = addSync(SyncType.SYNC_PACK);
			}
		}
		return ret;
	}
	
	public boolean syncAppMd5s() {
		return addSync(SyncType.SYNC_APPMD5S);
	}
	
	// 取消同步下载的单个高考题目包
	public void cancelSyncPack(int pkid) {
		SyncPack syncObject = (SyncPack)mSyncObjects.get(SyncType.SYNC_PACK);
		if (syncObject!=null) {
			syncObject.cancelDownloadPack(pkid);
			// The request is cancelled only when the pack job is the one running, since the shared
			// task may be serving another type.
			if ( mSyncType == SyncType.SYNC_PACK )
				mTask.cancel();
		}
	}

	// 同步答题记录
	public boolean syncKrecords(List<String> bkids, List<String> krids) {
		boolean ret = false;
		SessionController sessionCtrl = SessionController.instance();
		if (sessionCtrl.isLoginOnline()) {
			SyncKrecords syncObject 
				= (SyncKrecords)mSyncObjects.get(SyncType.SYNC_KRECORDS);
			if (syncObject!=null && syncObject.downloadKrecords(bkids, krids)) {
				ret = addSync(SyncType.SYNC_KRECORDS);
			}
		}
		return ret;
	}

	// 取消同步答题记录
	public void cancelSyncKreocrds() {
		SyncKrecords syncObject = (SyncKrecords)mSyncObjects.get(SyncType.SYNC_KRECORDS);
		if (syncObject!=null) {
			syncObject.stop();
			if ( mSyncType == SyncType.SYNC_KRECORDS ) {
				mTask.cancel();
			}
		}
	}

	// 添加任務到同步队列中
	private boolean addSync(SyncType syncType) {
		// The result is always true, whether or not anything started.
		boolean ret = true;
		// A type already in the queue is neither added again nor re-initialised.
		if (!mSyncQueue.contains(syncType)) {
			mSyncQueue.add(syncType);
			SyncData syncObject = mSyncObjects.get(syncType);
			// 初始化各任务
			if (syncObject!=null) {
				syncObject.init();
			}
		}
		SessionController sessionCtrl = SessionController.instance();
		// When logged in, the queue starts only if no job is running; otherwise the new type waits
		// behind the current head.
		if ( sessionCtrl.status() == 2 ) {						//已登录
			if ( mSyncType==SyncType.SYNC_INVALID && mSyncQueue.size()>0 ) {
				notfiyListener(new SyncNotify(SyncStatus.SYNC_STARTED, SyncType.SYNC_ALL));
				startSync();
			}
		} else if ( sessionCtrl.status() != 1 ) {				//不在登录中
			if ( sessionCtrl.isVisitorMode() ) {					//访客模式
				// Visitors start at once, and the started notify carries this single type rather
				// than SYNC_ALL.
				notfiyListener(new SyncNotify(SyncStatus.SYNC_STARTED, syncType));
				startSync();
			} else {												//登陆
				sessionCtrl.start(true);
			}
		}
		return ret;
	}

	//停止同步
	public void stopSync() {
		//确保只有开始同步才需要停止同步
		if (mSyncQueue.size()>0) {
			// Clearing the queue before onStopSync makes isSyncing false and turns a second
			// stopSync into a no-op.
			mSyncQueue.clear();
			mTask.cancel();

			Collection<SyncData> syncObjects = mSyncObjects.values();
			for(SyncData syncObject : syncObjects) {
				syncObject.stop();
			}
			onStopSync();
		}
	}

	/**
	 * Session notifies start or stop the queue; a SyncNotify from a SyncData is passed on to
	 * listeners and then moves the queue on.
	 */
	@Override
	public void update(Observable observable, Object data) {
		SessionController sessionCtrl = SessionController.instance();
		if (observable == sessionCtrl) {
			if (data instanceof SessionNotify) {
				SessionNotify notifyObject = (SessionNotify)data;
				//会话启用
				if (notifyObject.m_id == 3 && sessionCtrl.status() == 2) {
					startSync();
				} else if (notifyObject.m_id <= 3) {	//会话停止, or no login, or only offline: no sync
					// A session stop with jobs pending counts as failure, so the SYNC_ALL notify
					// sent through stopSync reports failure.
					m_failed |= mSyncQueue.size() > 0;
					stopSync();
				}
			}
		} else if (data instanceof SyncNotify) {
			notfiyListener((SyncNotify)data);
			// The error comes from the object of the running type, not from the notify.
			SyncData syncObject = mSyncObjects.get(mSyncType);
			if (syncObject != null)
				m_error = syncObject.error();

			// FINISHED or FAILED moves the queue on; any other notify with negative progress is
			// only logged as a start.
			SyncNotify notify = (SyncNotify)data;
			// Session expiry is not counted as failure because the same job runs again after
			// re-login.
			m_failed |= notify.m_status == SyncStatus.SYNC_FAILED && notify.m_errorCode != SyncError.ERROR_SESSION;
			//同步完成或者失败了
			if (notify.m_status==SyncStatus.SYNC_FINISHED || notify.m_status==SyncStatus.SYNC_FAILED) {
				// Session过期
				if (notify.m_status==SyncStatus.SYNC_FAILED && notify.m_errorCode==SyncError.ERROR_SESSION) {
					//需尝试重新登录
					mSyncType = SyncType.SYNC_INVALID;
					// The head stays queued and mSyncType is cleared, so when the session becomes
					// active again startSync reruns that same type.
					sessionCtrl.start(true);
				}
				else
					onSyncFinished(notify.m_id, notify.m_type);
			}
			//进度
			else if (notify.m_progress < 0)
				onSyncStarted(notify.m_id, notify.m_type);
		}
	}

	// 收到服务器回包
	void onGetProgress(int progress) {
		// 通知子任务处理对应的回包
		SyncData syncObject = mSyncObjects.get(mSyncType);
		// With no job running, the lookup of SYNC_INVALID finds no object and the progress value
		// is dropped.
		if (syncObject != null) {
			syncObject.onTaskProgress(progress);
		}
	}

	// 网络通信成功
	void onGetDataSucceed(int statusCode) {
		// 通知子任务处理对应的回包
		SyncData syncObject = mSyncObjects.get(mSyncType);
		if (syncObject != null) {
			// A finished request calls doSync again on the running object, which goes on to its
			// next step, for example saving a downloaded file.
			syncObject.doSync();
		}
	}
	
	// 网络通信失败
	void onGetDataFailed(int statusCode) {
		Log.v(m_logTag, String.format("sync failed, type=%s", getTypeDesc()));
		// For example, the first four failures leave m_tryNum at 1 to 4 and retry; the fifth makes
		// it 5, resets it to 0 and reports failure.
		m_tryNum++;
		Collection<SyncData> syncObjects = mSyncObjects.values();
		for(SyncData syncObject : syncObjects) {
			// Re-initialising resets step-based objects such as SyncAppMd5s to their first step,
			// so a retry redoes the job from the start.
			syncObject.init();
		}
		if (m_tryNum < MAX_TRY_NUM ) {	//失败了，尝试再次提交
			// The head is still queued, so clearing mSyncType lets startSync pick the same type
			// again.
			mSyncType = SyncType.SYNC_INVALID;
			// 尝试再次同步
			startSync();
		} else {
			m_tryNum = 0;
			// mSyncType is still set here, so onSyncFailed reaches the object that failed.
			SyncData syncObject = mSyncObjects.get(mSyncType);
			if (syncObject != null) {
				syncObject.onSyncFailed();
			}
		}
	}

	//开始同步
	public boolean startSync() {
		boolean ret = false;
		// Does nothing while a job runs or when the queue is empty; the head is read but not
		// removed.
		if ( mSyncType==SyncType.SYNC_INVALID && mSyncQueue.size()>0 ) { 	//当还没同步时，返回继续同步
			mSyncType = mSyncQueue.get(0);
			SyncData syncObject = mSyncObjects.get(mSyncType);
			// A type with no registered object throws here; startNextSync catches that.
			syncObject.doSync();
			ret = true;
		}
		return ret;
	}

	//开始下一个同步
	public void startNextSync() {
		if (mSyncQueue.size()>0) {
			// Drops the finished head; the next head then starts, or onStopSync ends the run if
			// none is left.
			mSyncQueue.remove(0);
		}
		mSyncType = SyncType.SYNC_INVALID;
		boolean started = false;
		try {
			started = startSync();
		} catch ( Exception e ) {  }
		if (!started) {		// 没有新的同步开始了
			onStopSync();
		}
	}
	
	/**
	 * Types without a case keep the default text.
	 */
	private String getTypeDesc() {
		String desc = "SYNC_INVALID";
		switch(mSyncType) {
		case SYNC_BOOK:
			desc = "SYNC_BOOK";
			break;
		case SYNC_PACKS:
			desc ="SYNC_PACKS";
			break;
		case SYNC_PACK:
			desc = "SYNC_PACK";
			break;
		case SYNC_PACKMD5S:
			desc = "SYNC_PACKMD5S";
			break;
		case SYNC_APPMD5S:
			desc = "SYNC_APPMD5S";
			break;
		case SYNC_BASEDATA:
			desc = "SYNC_BASEDATA";
			break;
		case SYNC_APPS:
			desc = "SYNC_APPS";
			break;
		case SYNC_KRECORDS:
			desc = "SYNC_KRECORDS"; 
			break;
		case SYNC_KRECORD:
			desc = "SYNC_KRECORD";
			break;
		case SYNC_MEMS:
			desc = "SYNC_MEMS";
			break;
		case SYNC_INVALID:
			desc = "SYNC_INVALID";
			break;
		}
		return desc;
	}
	
	//停止同步
	private void onStopSync() {
		// The retry count and current type are reset before the SYNC_ALL notify, so a listener
		// reacting to it sees no job running; m_failed is cleared only after the notify has read
		// it.
		m_tryNum = 0;
		mSyncType = SyncType.SYNC_INVALID;
		// a step that failed makes the whole sync fail
		notfiyListener(new SyncNotify(m_failed ? SyncStatus.SYNC_FAILED : SyncStatus.SYNC_FINISHED, SyncType.SYNC_ALL));
		m_failed = false;
	}

	// 开始同步
	private void onSyncStarted(String id, SyncType syncType) {
		switch(syncType) {
		case SYNC_BOOK:
			Log.v(m_logTag,"onSyncStarted: book");
			break;
		case SYNC_PACKS:
			Log.v(m_logTag,"onSyncStarted: download packs...");
			break;
		case SYNC_PACK:
			Log.v(m_logTag,String.format("onSyncStarted: download pack:%s", id));
			break;
		case SYNC_PACKMD5S:
			Log.v(m_logTag,String.format("onSyncStarted: all pack md5s"));
			break;
		case SYNC_APPMD5S:
			Log.v(m_logTag,"onSyncStarted: md5_appkey_vn.zip");
			break;
		case SYNC_BASEDATA:
			Log.v(m_logTag,"onSyncStarted: basedata");
			break;
		case SYNC_APPS:
			Log.v(m_logTag,"onSyncStarted: apps");
			break;
		case SYNC_KRECORDS:
			Log.v(m_logTag,"onSyncStarted: krecords");
			break;
		case SYNC_KRECORD:
			Log.v(m_logTag,String.format("onSyncStarted: download book:%s", id));
			break;
		case SYNC_MEMS:
			Log.v(m_logTag,"onSyncStarted: mems");
			break;
		}
	}

	// 同步完成
	private void onSyncFinished(String id, SyncType syncType) {
		// Each case logs by m_error; every case except SYNC_PACK and SYNC_KRECORD also calls
		// startNextSync to pop the queue.
		switch(syncType) {
		case SYNC_BOOK:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,"onSyncFinished: sync book succeed");
			} else {
				Log.v(m_logTag,"onSyncFinished: sync book failed");
			}
			// 继续同步
			startNextSync(); 
			break;
		case SYNC_PACKS:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,String.format("onSyncFinished: sync packs succeed"));
			} else {
				Log.v(m_logTag,String.format("onSyncFinished: sync packs failed"));
			}
			// 继续同步
			startNextSync();
			break;
		case SYNC_PACK:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,String.format("onSyncFinished: sync pack %s succeed", id));
			} else {
				Log.v(m_logTag,String.format("onSyncFinished: sync pack %s failed", id));
			}
			break;
		case SYNC_PACKMD5S:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,"onSyncFinished: sync all pack md5s succeed");
			} else {
				Log.v(m_logTag,"onSyncFinished: sync all pack md5s failed");
			}
			// 继续同步
			startNextSync();
			break;
		case SYNC_APPMD5S:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,"onSyncFinished: sync md5_appkey_v2.zip succeed");
			} else {
				Log.v(m_logTag,"onSyncFinished: sync md5_appkey_v2.zip failed");
			}
			// 继续同步
			startNextSync();
			break;
		case SYNC_BASEDATA:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,"onSyncFinished: sync basedata succeed");
			} else {
				Log.v(m_logTag,"onSyncFinished: sync basedata failed");
			}
			// 继续同步
			startNextSync();
			break;
		case SYNC_APPS:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,"onSyncFinished: sync apps succeed");
			} else {
				Log.v(m_logTag,"onSyncFinished: sync book failed");
			}
			//继续同步
			startNextSync();
			break;
		case SYNC_KRECORDS:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,"onSyncFinished: sync krecords succeed");
			} else {
				Log.v(m_logTag,"onSyncFinished: sync krecords failed");
			}
			//继续同步
			startNextSync();
			break;
		case SYNC_KRECORD:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,String.format("onSyncFinished: sync krecord %s succeed", id));
			} else {
				Log.v(m_logTag,String.format("onSyncFinished: sync krecord %s failed", id));
			}
			break;
		case SYNC_MEMS:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,"onSyncFinished: sync mems succeed");
			} else {
				Log.v(m_logTag,"onSyncFinished: sync mems failed");
			}
			//继续同步
			startNextSync();
			break;
		case SYNC_USERINFO:
			if (m_error == SyncError.ERROR_NONE) {
				Log.v(m_logTag,"onSyncFinished: sync userinfo succeed");
			} else {
				Log.v(m_logTag,"onSyncFinished: sync userinfo failed");
			}
			//继续同步
			startNextSync();
			break;
		}
	}

	@Override
	public void onTaskStart() {
		Log.v(m_logTag, String.format("req url=%s", mTask.url()));
	}

	@Override
	public void onTaskProgress(int progress) {
		onGetProgress(progress);
	}

	@Override
	public void onTaskFinished(int statusCode, int error) {
		Log.v(m_logTag, String.format("req url=%s finished, statusCode=%d, error=%d", mTask.url(), statusCode, error));
		// A non-negative error means success; a negative one takes the retry path.
		if (error >= 0) {
			onGetDataSucceed(statusCode);
		} else {
			onGetDataFailed(statusCode);
		}
	}
}
