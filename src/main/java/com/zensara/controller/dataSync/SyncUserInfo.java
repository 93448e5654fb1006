/*
 * Syncs the current user's data with the server as a step machine that advances on each doSync
 * call. The steps go: upload the avatar if it changed, post the base-info request, import its
 * reply, post the extended-info request, import that reply, then finish. Each request method sets
 * m_syncStep before posting, so the next doSync handles that request's reply. Replies are read
 * from the file at mClient.absoluteFilePath() and imported on AsyncTasks. Their onPostExecute
 * chains to the next request or finishes, and m_syncFlag can skip the base or extended half.
 */
package com.zensara.controller.dataSync;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.books.FavBooks;
import com.zensara.database.books.UsedBooks;
import com.zensara.database.evaluate.EstvocabBooks;
import com.zensara.database.evaluate.Estvocabs;
import com.zensara.database.exam.Exams;
import com.zensara.database.kbase.Kbases;
import com.zensara.database.mems.Hardranks;
import com.zensara.database.user.UserCurrentBook;
import com.zensara.database.user.UserEntryBook;
import com.zensara.database.user.Users;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.RequestParams;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SyncUserInfo extends SyncData {
	/**
	 * Progress indexes are sent through publishProgress during the extended import. Several share
	 * a value (CURBOOK and ENTRYBOOK are 2; EST, EXAMS and ESTBOOKS are 4), and onStartImport
	 * reacts only to PROGRESS_FAV and PROGRESS_USEDBOOKS.
	 */
	static final private int	PROGRESS_FAV = 1;
	static final private int	PROGRESS_CURBOOK = 2;
	static final private int	PROGRESS_ENTRYBOOK = 2;
	static final private int	PROGRESS_USEDBOOKS = 3;
	static final private int	PROGRESS_EST = 4;
	static final private int	PROGRESS_EXAMS = 4;
	static final private int	PROGRESS_ESTBOOKS = 4;
	
	/**
	 * STEP_UPLOADIMAGE is both the starting step after init and the step restored after a finish
	 * or a base-info parse error.
	 */
	static final private int	STEP_INIT	= 0;
	static final private int	STEP_USER_BASE_INFO	= 1;
	static final private int	STEP_USER_EXTEND_INFO = 2;
	static final private int	STEP_UPLOADIMAGE = 4;
	
	private int	m_syncStep = STEP_UPLOADIMAGE;
	private int m_syncFlag = 0; // 同步标记 1: 只同步用户基本信息 2: 只同步用户扩展信息 0: 全部都同步
	
	public SyncUserInfo(Context ctx, HttpTask client) {
		super(ctx, client);
		mSyncType = SyncType.SYNC_USERINFO;
	}
	@Override
	public boolean init() {
		super.init();
		m_syncStep = STEP_UPLOADIMAGE;
		return true;
	}

	/**
	 * The flag is read at STEP_INIT, where 2 skips straight to the extended request, and after the
	 * base import, where 1 finishes without the extended request. Any other value runs both.
	 */
	public void setSyncFlag(int flag) {
		m_syncFlag = flag;
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	public void doSync() {
		switch (m_syncStep) {
		// 获取用户基本信息(基础信息)
		case STEP_INIT:
			if (m_syncFlag != 2)
				getUserBaseInfo();
			else
				getUserExtendInfo();
			break;
		// 处理用户基本信息
		case STEP_USER_BASE_INFO:
			treatUserBaseInfo();
			break;
		// 处理用户扩展信息（用户学习过的书、现有的书、掌握度……）
		case STEP_USER_EXTEND_INFO:
			treatUserExtendInfo();
			break;
		case STEP_UPLOADIMAGE:
			uploadUserImage();
			break;
		default:
			break;
		}
	}

	void getUserBaseInfo() {
		sendNotify(SyncStatus.SYNC_STARTED);
		
		// 动态接口
		getUserBaseInfoByDynamic();
	}
	
	void uploadUserImage() {
		// The step is set before anything else, so the next doSync, whether from the upload path
		// or the direct call, goes to the info request.
		m_syncStep = STEP_INIT;
		
		// For example, userId 57 gives "57.jpg" inside headerIconDir().
		String filename = String.format("%d.jpg", Pref.instance().userId());
		String updatefilename = Pref.instance().headerIconDir() + filename;
		// If no upload is needed, doSync is called directly with the step already at STEP_INIT, so
		// the base or extended request follows at once without waiting for a reply.
		File avatarFile = new File(updatefilename);
		
		// 头像文件存在且已修改头像时才上传
		if (avatarFile.exists() && Pref.instance().getChangeUserImage()) {
			String url = String.format("sync4/changeAvatar/uid/%s?appId=%s", Pref.instance().userMongoId(), m_clientId);
			mClient.setAutoRedirection(false);
			// 同步头像请求不需要断点续传
			mClient.setResumeFromBreakPoint(false);
			mClient.post(m_serverDomain + url, updatefilename);
		} else
			doSync();
	}
	
	void getUserBaseInfoByDynamic() {
		// With the step set before the post, the next doSync runs treatUserBaseInfo on this
		// request's reply.
		m_syncStep = STEP_USER_BASE_INFO;
		String userPref = UserModel.instance().userPrefDataForSync();
		RequestParams params = getRequestParams();
		params.put("userpref", userPref);
		String supportChanged = "";
		// The support_study_order parameter is sent only while this per-user flag is true.
		// resetUserInfo clears the flag once the whole sync finishes.
		if (Pref.instance().getBooleanOfCurUser("study_order_new_item_changed", false)) {
			supportChanged = "1";
			params.put("support_study_order", supportChanged);
		}
		params.put("data_version", Pref.instance().getDataVersion());
		String url = String.format("%ssync4/userInfo", m_serverDomain);
		mClient.setResumeFromBreakPoint(false);
		mClient.post(url, params);
	}
	
	void getUserExtendInfo() {
		getUserExtendInfoByDynamic();
	}
	
	void getUserExtendInfoByDynamic() {
		// With the step set before the post, the next doSync runs treatUserExtendInfo on this
		// reply.
		m_syncStep = STEP_USER_EXTEND_INFO;
		
		String userMongoId = UserModel.instance().userMongoId();
		RequestParams params = getRequestParams();
		params.put("uid", userMongoId);
		
		// 上次同步的时间戳
		int lastSyncTime = UserModel.instance().lastSyncTime();
		// For example, 12345 is sent as the string "12345". After a successful import this value
		// is replaced by the reply's sync_ts.
		params.put("last_sync_time", String.format("%d", lastSyncTime));
		
		// 取所有的收藏书
		String favBookSyncData = UserModel.instance().userFavBookDataForSync();
		// Empty sections are left out of the request, so only non-empty local data is uploaded.
		if (favBookSyncData.length() > 0)
			params.put("favbooks", favBookSyncData);
		
		// 所有的正在学的书
		String curBookSyncData = UserModel.instance().userCurrentBookDataForSync();
		if (curBookSyncData.length() > 0)
			params.put("currentbook", curBookSyncData);
		
		// 所有的进行中的书
		String entryBookSyncData = UserModel.instance().userEntryBookDataForSync();
		if (entryBookSyncData.length() > 0)
			params.put("entrybook", entryBookSyncData);
		
		// 所有学过的书
		String usedBookSyncData = UserModel.instance().userUsedBookDataForSync();
		if (usedBookSyncData.length() > 0)
			params.put("usedbooks", usedBookSyncData);
		
		// 所有的考试前测试信息
		String examSyncData = UserModel.instance().userExamDataForSync();
		if (examSyncData.length() > 0)
			params.put("exams", examSyncData);
		
		// 所有的词汇测评信息
		String evaulateSyncData = UserModel.instance().userEvaluateDataForSync();
		if (evaulateSyncData.length() > 0)
			params.put("estvocabs", evaulateSyncData);
		
		// 词汇表(词汇测评表)的上次更新时间
		params.put("estvocabbooks[ts]", Database.instance().EstvocabBooks().lastModified());

		// 词典表的上次更新时间
		params.put("kbases[ts]", Database.instance().Kbases().lastModified());

		// HardRanks的上次更新时间
		params.put("hardranks[ts]", Database.instance().Hardranks().lastModified());

		String url = String.format("%ssync4/userExtendInfo", m_serverDomain);

		mClient.setResumeFromBreakPoint(false);
		mClient.post(url, params);
	}
	
	/**
	 * The reply is parsed and written to the database off the UI thread, and onPostExecute decides
	 * the next step.
	 */
	void treatUserBaseInfo() {
		ImportUserBaseInfoTask importUserInfoTask = new ImportUserBaseInfoTask();
		importUserInfoTask.execute();
	}
	
	void treatUserExtendInfo() {
		ImportUserExtendInfoTask importUserInfoTask = new ImportUserExtendInfoTask();
		importUserInfoTask.execute();
	}
	
	void resetUserInfo() {
		// Returning to STEP_UPLOADIMAGE lets the next run start from the avatar check.
		// SYNC_FINISHED is sent before UserModel.resetAfterSync runs.
		m_syncStep = STEP_UPLOADIMAGE;
		Pref.instance().setBooleanOfCurUser("study_order_new_item_changed", false);
		sendNotify(SyncStatus.SYNC_FINISHED);
		UserModel.instance().resetAfterSync();
	}
	
	/**
	 * Maps an import index to a started notify. Only the favourite-books and used-books indexes
	 * produce one, and the others are ignored.
	 */
	void onStartImport(int importIndex) {
		if (importIndex == PROGRESS_USEDBOOKS) {
			sendNotify(SyncStatus.SYNC_STARTED, 
					SyncType.SYNC_USER_USEDBOOK, "");
		} else if (importIndex == PROGRESS_FAV) {
			sendNotify(SyncStatus.SYNC_STARTED,
					SyncType.SYNC_USER_FAV, "");
		}
	}
	
	class ImportUserBaseInfoTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			boolean updateUser = false;
			Database database = Database.instance();
			Users users = database.Users();
			ObjectMapper mapper = new ObjectMapper();
			try {
				// This reads the reply that the client stored on disk after the base-info post.
				JsonNode doc = mapper.readValue(new File(mClient.absoluteFilePath()), JsonNode.class);

				JsonNode node = doc.get("error");
				if (node != null) {
					// Any non-zero error from the server skips every field below and is returned
					// unchanged.
					error = node.asInt();
				}
				if (error == 0) {
					JsonNode userData = doc.get("user");
					if (userData != null) {
						// A return of 0 or more counts as a stored user. A missing "user" node
						// leaves updateUser false.
						int userId = users.update(userData); 
						if (userId >= 0)
							updateUser = true;
					}
					
					// 取md5数据
					JsonNode md5smd5Node = doc.get("md5smd5");
					if (md5smd5Node != null) {
						String val = md5smd5Node.asText();
						// Only a 32-character value replaces the stored md5smd5.
						if (val.length() == 32) {
							Pref.instance().setString("md5smd5", val);
						}
					}
					
					// 数据过期的时间戳等
					JsonNode explimitNode = doc.get("explimit");
					if (explimitNode != null) {
						JsonNode node_1 = explimitNode.get("free_date");
						if (node_1 != null) {
							int val = node_1.asInt();
							Pref.instance().setInt("explimit_free_date", val);
						}
						node_1 = explimitNode.get("learn_limit");
						if (node_1 != null) {
							int val = node_1.asInt();
							Pref.instance().setInt("explimit_learn_limit", val);
						}
					}
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// This also covers a parse exception caught above, which leaves error at 0 and
			// updateUser false, so the result becomes SyncError.ERROR_DATA.
			if (!updateUser && error == 0)
				error = SyncError.ERROR_DATA;

			return error;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Any non-negative result continues the sync, including a positive server error code.
			if (result >= 0) {
				// Flag 1 finishes after the base info, and any other flag goes on to the extended
				// request.
				if (m_syncFlag == 1)
					resetUserInfo();
				else
					getUserExtendInfo();
			} else {
				doParseError();
				// After a negative result the step goes back to the avatar upload for the next
				// run.
				m_syncStep = STEP_UPLOADIMAGE;
			}
			
			// This runs on both the success and the failure branch.
			Pref.instance().notifyHeaderImageChanged();
		}
	}

	/**
	 * Unlike the base task, every exception here sets SyncError.ERROR_DATA.
	 */
	class ImportUserExtendInfoTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int error = 0;
			Database database = Database.instance();
			ObjectMapper mapper = new ObjectMapper();
			try {
				JsonNode doc = mapper.readValue(new File(mClient.absoluteFilePath()), JsonNode.class);

				JsonNode node = doc.get("error");
				if (node != null) {
					error = node.asInt();
				}
				if (error == 0) {
					JsonNode favbookNode = doc.get("favbooks");
					if (favbookNode != null) {
						// The index reaches onProgressUpdate on the UI thread. It is published
						// before each section's database update.
						publishProgress(PROGRESS_FAV);
						FavBooks favbooks = database.FavBooks();
						favbooks.update(favbookNode);
					}

					JsonNode currentBookNode = doc.get("currentBook");
					if (currentBookNode != null) {
						publishProgress(PROGRESS_CURBOOK);
						UserCurrentBook cbook = database.userCurrentBook();
						cbook.update(currentBookNode);
					}
					
					JsonNode entryBookNode = doc.get("entrybooks");
					if (entryBookNode != null) {
						publishProgress(PROGRESS_ENTRYBOOK);
						UserEntryBook entryBook = database.userEntryBook();
						entryBook.update(entryBookNode);
					}

					JsonNode usedBookNode = doc.get("usedbooks");
					if (usedBookNode != null) {
						publishProgress(PROGRESS_USEDBOOKS);
						UsedBooks usedBooks = database.UsedBooks();
						usedBooks.update(usedBookNode);
					}

					JsonNode examsNode = doc.get("exams");
					if (examsNode != null) {
						publishProgress(PROGRESS_EXAMS);
						Exams exams = database.Exams();
						exams.update(examsNode);
					}

					JsonNode estvocabsNode = doc.get("estvocabs");
					if (estvocabsNode != null) {
						publishProgress(PROGRESS_EST);
						Estvocabs estvocabs = database.Estvocabs();
						estvocabs.update(estvocabsNode);
					}
					
					JsonNode estvocabbookNode = doc.get("estvocabbooks");
					if (estvocabbookNode != null) {
						publishProgress(PROGRESS_ESTBOOKS);
						EstvocabBooks estvocabbooks = database.EstvocabBooks();
						estvocabbooks.update(estvocabbookNode);
					}
					
					// Kbases and hardranks are imported without publishing progress.
					JsonNode kbaseNode = doc.get("kbases");
					if (kbaseNode != null) {
						Kbases kbases = database.Kbases();
						kbases.update(kbaseNode);
					}
					
					JsonNode hardrankNode = doc.get("hardranks");
					if (hardrankNode != null) {
						Hardranks hardranks = database.Hardranks();
						hardranks.update(hardrankNode);
					}
					
					JsonNode sync_ts_Node = doc.get("sync_ts");
					if (sync_ts_Node != null) {
						// This expects a numeric JSON value. A text node's toString keeps its
						// quotes, so parseInt would throw and the catch below would return
						// ERROR_DATA.
						int ts = Integer.parseInt(sync_ts_Node.toString());
						UserModel.instance().setLastSyncTime(ts);
					}
				}
			} catch (JsonParseException e) {
				error = SyncError.ERROR_DATA;
				e.printStackTrace();
			} catch (JsonMappingException e) {
				error = SyncError.ERROR_DATA;
				e.printStackTrace();
			} catch (Exception e) {
				error = SyncError.ERROR_DATA;
				e.printStackTrace();
			}

			return error;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On a negative result only doParseError runs, and m_syncStep stays at
			// STEP_USER_EXTEND_INFO.
			if (result >= 0) {
				resetUserInfo();
			} else {
				doParseError();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each publishProgress call above passes exactly one index, so only values[0] is read.
			int importIndex = values[0];
			onStartImport(importIndex);
		}
	}
}
