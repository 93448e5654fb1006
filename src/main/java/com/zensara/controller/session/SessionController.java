/*
 * Manages one user's session with a remote server: online and offline login, logout, registration,
 * captcha download, comments, account activation, avatar upload and password change, plus
 * installing the local database. Every request goes through the single shared HttpTask, and
 * mAction records which request is in flight so that onTaskFinished can route the reply to the
 * matching proc handler or to onGetDataFailed. Login is a chain: login posts credentials,
 * procLogin then requests user info, procGetUserInfo stores the raw reply, and onGetUserInfo opens
 * the per-user database, starting InstallDbTask when needed, and sets mStatus. Observers receive
 * SessionNotify objects through java.util.Observable. setContext must run before any request
 * method, because it creates mTask.
 */
package com.zensara.controller.session;

import android.content.Context;
import android.os.AsyncTask;

import com.zensara.database.Database;
import com.zensara.database.easyrote.Easyrote;
import com.zensara.database.user.UserPrefs;
import com.zensara.database.user.Users;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.ErUtil;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.HttpTaskListener;
import com.zensara.util.httpclient.RequestParams;

import java.io.File;
import java.util.Date;
import java.util.Observable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Acts as both the request issuer and the HttpTask listener, so every HTTP completion comes back
 * into this same object; observers get a SessionNotify as the notify argument.
 */
public class SessionController extends Observable implements HttpTaskListener {

	/**
	 * These paths are relative and are concatenated directly onto mServerDomain, with no separator
	 * added here.
	 */
	private static final String REGISTER_URL = "sync4/reg";
	private static final String LOGIN_URL = "sync4/login";
	private static final String USERINFO_URL = "sync4/userInfo";
	private static final String LOGOUT_URL = "site/logout";
	private static final String CHECKCODE_URL = "sync4/captcha/refresh/1";
	private static final String COMMENTS_URL = "sync4/comments";
	private static final String ACTIVATE_URL = "sync4/activate";

	private static final String RESEND_ACTIVATE_CODE_URL = "sync4/resendActivationCode";
	private static final String CHANGEPASSWORD_URL = "sync4/changePassword";

	/**
	 * Thresholds compared against DeviceInfo.availableSdSpace and availableSpace, in whatever unit
	 * those return.
	 */
	public static final int MIN_SD_SPACE = 140;
	public static final int MIN_RAM_SPACE = 32;

	/**
	 * Event codes carried by SessionNotify to observers; failure events usually come with mError
	 * set, which is readable through error().
	 */
	public static final int NOTIFY_NEED_MANUAL_LOGIN = 1;
	public static final int NOTIFY_LOGIN_FAILED = 2;
	public static final int NOTIFY_LOGIN_SUCCEED = 3;
	public static final int NOTIFY_LOGOUT_SUCCEED = 4;
	public static final int NOTIFY_REG_SUCCEED = 5;
	public static final int NOTIFY_REG_FAILED = 6;

	public static final int NOTIFY_CHECKCODE_SUCCEED = 7;
	public static final int NOTIFY_CHECKCODE_FAILED = 8;

	public static final int NOTIFY_DATAVERSION_CHANGED = 9;
	public static final int NOTIFY_DOWNLOAD_SUCCEED = 10;
	public static final int NOTIFY_DOWNLOAD_FAILED = 11;
	public static final int NOTIFY_INIT_DATABASE_STARTED = 12;
	public static final int NOTIFY_INIT_DATABASE_FINISHED = 13;
	public static final int NOTIFY_INIT_DATABASE_FAILED = 14;
	public static final int NOTIFY_INIT_DATABASE_NOSPACE = 15;

	public static final int NOTIFY_GET_USERINFO_FAILED = 20;
	public static final int NOTIFY_UPDATE_USERINFO_SUCCEED = 21;
	public static final int NOTIFY_UPDATE_USERINFO_FAILED = 22;

	public static final int NOTIFY_COMMENTS_SUCCEED = 23;
	public static final int NOTIFY_COMMENTS_FAILED = 24;

	public static final int NOTIFY_ACTIVATE_SUCCEED = 25;
	public static final int NOTIFY_ACTIVATE_FAILED = 26;

	public static final int NOTIFY_RESENDACTIVATECODE_SUCCEED = 27;
	public static final int NOTIFY_RESENDACTIVATECODE_FAILED = 28;

	public static final int NOTIFY_CHANGEPASSWORD_SUCCEED = 29;
	public static final int NOTIFY_CHANGEPASSWORD_FAILED = 30;

	/**
	 * Values of mStatus; ST_LOGING marks a login request in flight, and ST_OFFLINE_LOGIN covers
	 * visitor mode, local credential login and a failed user-info update.
	 */
	public static final int ST_LOGOUT = 0;
	public static final int ST_LOGING = 1;
	public static final int ST_LOGIN = 2;
	public static final int ST_OFFLINE_LOGIN = 3;

	// Action type;
	public static final int ACT_NONE = 0;
	/**
	 * Values of mAction; onGetDataSucceed and onGetDataFailed switch on it when the shared
	 * HttpTask finishes, and most request methods cancel the task first so only one reply is
	 * expected.
	 */
	public static final int ACT_LOGIN = 1;
	public static final int ACT_LOGOUT = 2;
	public static final int ACT_GET_USERINFO = 3;
	public static final int ACT_REG = 4;
	public static final int ACT_GET_VERIFY_CODE_JSON = 5;
	public static final int ACT_GET_VERIFY_CODE = 6;
	public static final int ACT_COMMENTS = 7;
	public static final int ACT_ACTIVATE = 8;
	public static final int ACT_RESEND_ACTIVATE_CODE = 9;
	public static final int ACT_SEND_AVATAR = 10;
	public static final int ACT_CHANGE_PASSWORD = 11;

	/**
	 * Checks free space and installs the database off the main thread, then resumes whichever flow
	 * was waiting: stored user data from a login, or a pending visitor mode. doInBackground
	 * returns 0 on success, -1 when space is short and -2 when Database.install fails.
	 */
	class InstallDbTask extends AsyncTask<Void, Void, Integer> {
		boolean m_installEasyDbOnly;

		InstallDbTask(boolean installEasyDbOnly) {
			// Sent from the constructor, so observers hear of it on the creating thread before
			// execute runs.
			sendNotify(new SessionNotify(NOTIFY_INIT_DATABASE_STARTED));
			m_installEasyDbOnly = installEasyDbOnly;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			
			boolean hasSd = DeviceInfo.hasSdCard();
			long sdFreeSize = DeviceInfo.availableSdSpace();
			long ramFreeSize = DeviceInfo.availableSpace();

			// Trace for a full install with an SD card, sdFree 200 and ramFree 20: 200 is not
			// below 140, so the first test passes; RAM 20 is below 32, so needSize becomes 32 +
			// 140 = 172, and 200 >= 172 moves all databases to the card. With sdFree 150 the
			// result would be -1. An easy-db-only install compares the SD space against 0.
			if (hasSd) {
				// sd卡容量不足，返回失败
				if (sdFreeSize < (m_installEasyDbOnly ? 0 : MIN_SD_SPACE)) {
					ret = -1; // can't install database;
				}
				// RAM容量不足，数据库放在SD卡上
				else if (ramFreeSize < MIN_RAM_SPACE) {

					// With little RAM, both parts must fit on the card, so the two minimums are
					// added.
					int needSize = MIN_RAM_SPACE
							+ (m_installEasyDbOnly ? 0 : MIN_SD_SPACE);

					if (sdFreeSize < needSize)
						ret = -1; // can't install database;
					else
						Pref.instance().setAllDbInSdCard(true);
				}
			} else {

				// 没有SD卡，检查RAM是否能安装数据库
				int needSize = MIN_RAM_SPACE
						+ (m_installEasyDbOnly ? 0 : MIN_SD_SPACE);

				// Without a card, RAM must hold both parts: 172 for a full install, 32 for
				// easy-db-only.
				if (ramFreeSize < needSize)
					ret = -1; // can't install database;
			}

			// The installed flag is only persisted on success, so checkDb starts another install
			// on a later run after a failure.
			if (ret >= 0) {
				Database db = Database.instance();
				if (db.install(m_installEasyDbOnly)) {
					Pref.instance().setDbInstalled(true);
				} else {
					com.zensara.util.log.Log.e("test", "install db failed");
					ret = -2;
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Set back to true whatever the result, so callers that check it stop deferring their
			// work.
			mIsDbInstalled = true;

			if (result >= 0) {

				SessionController.this
						.sendNotify(new SessionNotify(
								SessionController.this.NOTIFY_INIT_DATABASE_FINISHED));

				// Non-null user data means a user-info reply arrived while the install ran;
				// passing true lets onGetUserInfo wipe and reinstall if the database still cannot
				// open. It is cleared here too, because onGetUserInfo returns early without
				// clearing it when it starts another install.
				if (SessionController.this.mUserData != null) {
					SessionController.this.onGetUserInfo(true);
					SessionController.this.mUserData = null;
				} else if (SessionController.this.m_waitEnterVisitorMode)
					SessionController.this.enterVisitorMode();
			} else if (result == -1) {
				SessionController.this
						.sendNotify(new SessionNotify(
								SessionController.this.NOTIFY_INIT_DATABASE_NOSPACE));
			} else {
				SessionController.this
						.sendNotify(new SessionNotify(
								SessionController.this.NOTIFY_INIT_DATABASE_FAILED));
			}
		}
	}

	/**
	 * Values left in mError; they are never reset at the start of an action, only overwritten.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_USER_EMAIL = 1;
	public static final int ERROR_OFFLINE_USER_EMAIL = 2;
	public static final int ERROR_USER_PASSWORD = 3;
	public static final int ERROR_OFFLINE_USER_PASSWORD = 4;
	public static final int ERROR_CHECK_CODE = 5;
	public static final int ERROR_NETWORK = 6;
	public static final int ERROR_REG_NICKNAME = 7;
	public static final int ERROR_REG_EMAIL = 8;
	public static final int ERROR_REG_PASSWORD = 9;
	public static final int ERROR_REG_CHECKCODE = 10;
	public static final int ERROR_GET_USERINFO = 11;
	public static final int ERROR_DATABASE = 12;
	public static final int ERROR_REG_INVITATION_CODE = 13;

	/**
	 * Created lazily by instance(); every caller shares this one object and its state.
	 */
	private static SessionController g_sessionController = null;
	/**
	 * Null until setContext runs; stop, logout and every request method dereference it.
	 */
	private HttpTask mTask;
	private Context m_context = null;
	private String mUserName = "";
	private String mPassword = "";
	private String mNewPassword = "";
	private String mServerDomain = "";
	/**
	 * Name of the captcha image saved under m_saveFilePath; see checkCodeFileName.
	 */
	private String m_checkCodeFile = "";
	/**
	 * Replaced in the constructor by Pref.clientId formatted in decimal, so id 7 becomes "7".
	 */
	private String mClientId = "1";
	private long mLastLoginTime;

	private int mStatus = ST_LOGOUT;
	private int mAction = ACT_NONE;
	private int mError = ERROR_NONE;
	private String m_saveFilePath = "";
	/**
	 * Only checkDb sets this to false; InstallDbTask.onPostExecute sets it back.
	 */
	private boolean mIsDbInstalled = true;
	/**
	 * Set when visitor mode must wait for an install; InstallDbTask.onPostExecute calls
	 * enterVisitorMode once it finishes.
	 */
	private boolean m_waitEnterVisitorMode = false;

	/**
	 * Raw user-info JSON, held from procGetUserInfo until onGetUserInfo consumes it.
	 */
	private String mUserData = null;

	private SessionController() {
		Pref pref = Pref.instance();
		mServerDomain = pref.serverDomain();
		int id = pref.clientId();
		mClientId = String.format("%d", id);
		m_checkCodeFile = "captcha.jpg";

		mLastLoginTime = ErUtil.adjustedNowUtc();
	}

	public static SessionController instance() {
		if (g_sessionController == null)
			g_sessionController = new SessionController();

		return g_sessionController;
	}

	/**
	 * Only the first context is kept; later calls do nothing, so the HttpTask and its save
	 * directory are created once.
	 */
	public void setContext(Context context) {
		if (m_context == null) {
			m_context = context;

			m_saveFilePath = Pref.instance().tempDir();
			mTask = new HttpTask(m_saveFilePath, this);
			// For app key "k", version "2.0" and device description "d", the agent string is
			// "er.k/2.0(d)".
			mTask.setUserAgent(String.format("er.%s/%s(%s)", Pref.instance()
					.getAppKey(), Pref.instance().appVersion(), DeviceInfo
					.deviceDesc()));

		}
	}

	/**
	 * Starts a full install when Pref says no database is installed; until it finishes,
	 * procGetUserInfo and enterVisitorMode defer their work.
	 */
	public void checkDb() {
		if (!Pref.instance().dbInstalled()) {
			mIsDbInstalled = false;
			InstallDbTask task = new InstallDbTask(false);
			task.execute();
		}
	}

	public boolean dbInstalled() {
		return mIsDbInstalled;
	}

	public int status() {
		return mStatus;
	}

	public boolean isLoginOnline() {
		return mStatus == ST_LOGIN;
	}

	public int error() {
		return mError;
	}

	public long lastLoginTime() {
		return mLastLoginTime;
	}

	/**
	 * Returns true only when an automatic login was attempted, since the local ret is inverted on
	 * return. With no stored user id, nothing is sent and false is returned; with a user id but no
	 * stored email or password, or neither forceLogin nor autoLogin, observers get
	 * NEED_MANUAL_LOGIN.
	 */
	public boolean start(boolean forceLogin) {
		boolean ret = true;
		Pref pref = Pref.instance();
		int userId = pref.userId();
		if (userId > 0) {
			String userEmail = "";
			String userPassword = "";

			Database db = Database.instance();
			// Credentials are read only from an open database; otherwise the email stays empty and
			// the manual-login branch is taken.
			if (db.isOpen()) {
				Users users = db.Users();
				userEmail = users.emailById(userId);
				userPassword = pref.userPassword(userId);
			}

			boolean autoLogin = pref.autoLogin();

			if (userEmail.length() > 0 && userPassword.length() > 0
					&& (forceLogin || autoLogin)) {

				// Resetting the status lets login pass its status check even when already online.
				if (forceLogin) mStatus = ST_LOGOUT;
				
				login(userEmail, userPassword, "", true);
				ret = false;
			}

			if (ret == true) {
				sendNotify(new SessionNotify(NOTIFY_NEED_MANUAL_LOGIN));
			}
		}
		return !ret;
	}

	/**
	 * Resets state silently; observers get no notification.
	 */
	public void stop() {
		mTask.cancel();
		mStatus = ST_LOGOUT;
		mAction = ACT_NONE;
		mError = ERROR_NONE;
	}

	/**
	 * Opens the database of Pref.visitorId. If it cannot open, it installs the easy database only
	 * and waits; if an install is already running, it just records the wait.
	 */
	public void enterVisitorMode() {
		m_waitEnterVisitorMode = false;
		if (mIsDbInstalled) {
			Pref pref = Pref.instance();
			int userId = pref.visitorId();

			Database.instance().open(userId);
			if (!Database.instance().isOpen()) {
				InstallDbTask task = new InstallDbTask(true);
				task.execute();
				m_waitEnterVisitorMode = true;
			} else {
				pref.setUserId(userId);
				pref.setUserEmail("");
				// A visitor session counts as an offline login; isVisitorMode recognises it by
				// comparing the current user id with visitorId.
				mStatus = ST_OFFLINE_LOGIN;
				sendNotify(new SessionNotify(NOTIFY_LOGIN_SUCCEED));
			}

		} else {
			m_waitEnterVisitorMode = true;
		}
	}

	public boolean isVisitorMode() {
		Pref pref = Pref.instance();
		int visitorId = pref.visitorId();
		return pref.userId() == visitorId;
	}

	/**
	 * The new password is kept in mNewPassword so procChangePassword can store it on success; the
	 * old one only goes into the request.
	 */
	public void changePassWord(String oldPassWord, String newPassWord) {
		mAction = ACT_CHANGE_PASSWORD;
		mNewPassword = newPassWord;

		RequestParams params = new RequestParams();

		params.put("PostForm[appId]", mClientId);
		params.put("PostForm[appKey]", Pref.instance().getAppKey());
		params.put("PostForm[appPlatform]", Pref.instance()
				.appPlatform());
		params.put("PostForm[appVersion]", Pref.instance()
				.appVersion());
		
		params.put("ChangePasswordForm[currentPassword]", oldPassWord);
		params.put("ChangePasswordForm[password]", newPassWord);
		params.put("ChangePasswordForm[password_confirm]", newPassWord);
		params.put("yt0", "");

		Pref pref = Pref.instance();
		// Re-reads the domain from Pref before posting, whereas most other requests use the cached
		// mServerDomain.
		mServerDomain = pref.serverDomain();

		mTask.setAutoRedirection(false);
		mTask.setResumeFromBreakPoint(false);
		mTask.post(mServerDomain + CHANGEPASSWORD_URL, params);

	}

	/**
	 * Sends a request only when no login is in flight and the session is visitor, logged out or
	 * offline; true means the caller must wait for a NOTIFY_LOGIN event. The credentials are kept
	 * for procLogin, onGetUserInfo and the onLocalLogin fallback.
	 */
	public boolean login(String userEmail, String userPassword,
			String checkCode, boolean autoLogin) {
		boolean ret = false;

		if (mAction != ACT_LOGIN)
			if (isVisitorMode()
					|| mStatus == ST_LOGOUT || mStatus == ST_OFFLINE_LOGIN) {
				mStatus = ST_LOGING;
				mAction = ACT_LOGIN;

				mUserName = userEmail;
				mPassword = userPassword;

				RequestParams params = new RequestParams();

				params.put("LoginForm[appId]", mClientId);
				params.put("LoginForm[appKey]", Pref.instance().getAppKey());
				params.put("LoginForm[appPlatform]", Pref.instance()
						.appPlatform());
				params.put("LoginForm[appVersion]", Pref.instance()
						.appVersion());
				params.put("LoginForm[email]", mUserName);
				params.put("LoginForm[password]", mPassword);
				// start() always passes true, so automatic logins always ask to be remembered.
				params.put("LoginForm[rememberMe]", autoLogin ? "1" : "0");
				params.put("yt0", "");

				// The verify code is added only when non-empty; a null value would fail here.
				if (checkCode.length() > 0)
					params.put("LoginForm[verifycode]", checkCode);

				Pref pref = Pref.instance();
				mServerDomain = pref.serverDomain();

				mTask.setAutoRedirection(false);
				mTask.setResumeFromBreakPoint(false);
				mTask.post(mServerDomain + LOGIN_URL, params);

				// Marks when the request was sent; onGetUserInfo overwrites it when the reply is
				// processed.
				mLastLoginTime = ErUtil.adjustedNowUtc();

				ret = true; // need wait for login result;
			}
		return ret;
	}

	/**
	 * Only an online session contacts the server; otherwise the state is reset locally with no
	 * notification.
	 */
	public void logout() {
		if (mStatus == ST_LOGIN) {
			mAction = ACT_LOGOUT;
			mTask.get(mServerDomain + LOGOUT_URL);
		} else {
			mTask.cancel();
			mAction = ACT_NONE;
			mStatus = ST_LOGOUT;
		}
	}

	/**
	 * Checks the credentials from the last login call against local storage instead of the server.
	 */
	public void offLineLogin() {
		mTask.cancel();
		onLocalLogin();
	}

	/**
	 * Step one of two: the reply is JSON holding the image URL, which procGetVerifyCodeJson then
	 * downloads.
	 */
	public boolean getVerifyCode() {
		mTask.cancel();
		mAction = ACT_GET_VERIFY_CODE_JSON;

		mTask.setAutoRedirection(true);
		return mTask.get(mServerDomain + CHECKCODE_URL);
	}

	/**
	 * With save path "/tmp" this gives "/tmp/captcha.jpg".
	 */
	public String checkCodeFileName() {
		return String.format("%s/%s", m_saveFilePath, m_checkCodeFile);
	}

	/**
	 * The password is sent as its own confirmation; the reply is handled by procReg.
	 */
	public boolean regUser(String userEmail, String nickName, String password,
			String checkCode, String inviteCode) {
		mTask.cancel();
		mAction = ACT_REG;
		RequestParams params = new RequestParams();

		params.put("RegForm[appId]", mClientId);
		params.put("RegForm[appKey]",
			Pref.instance().getAppKey());
		params.put("RegForm[appPlatform]",
			Pref.instance().appPlatform());
		params.put("RegForm[appVersion]",
			Pref.instance().appVersion());
		params.put("RegForm[email]", userEmail);
		params.put("RegForm[username]", nickName);
		params.put("RegForm[password]", password);
		params.put("RegForm[password_confirm]", password);
		params.put("RegForm[verifycode]", checkCode);
		params.put("RegForm[invitation_code]", inviteCode);

		mTask.setAutoRedirection(false);
		mTask.setResumeFromBreakPoint(false);
		return mTask.post(mServerDomain + REGISTER_URL, params);
	}

	/**
	 * The book and record ids go into nested form keys; unlike other forms, no appId is sent.
	 */
	public boolean submitCommentsData(String comments, String checkCode,
			String bookid, String krecordid) {
		mTask.cancel();
		mAction = ACT_COMMENTS;

		RequestParams params = new RequestParams();

		params.put("PostForm[appKey]",
				Pref.instance().getAppKey());
		params.put("PostForm[appPlatform]",
				Pref.instance().appPlatform());
		params.put("PostForm[appVersion]",
				Pref.instance().appVersion());
		params.put("PostForm[postId]", "krecord_comments");
		params.put("PostForm[params][bookId][$id]", bookid);
		params.put("PostForm[params][krecordId][$id]", krecordid);
		params.put("PostForm[verifycode]", checkCode);
		params.put("PostForm[text]", comments);

		mTask.setAutoRedirection(false);
		mTask.setResumeFromBreakPoint(false);
		return mTask.post(mServerDomain + COMMENTS_URL, params);
	}

	public boolean activateUser(String activatecode) {
		mTask.cancel();
		mAction = ACT_ACTIVATE;
		RequestParams params = new RequestParams();

		params.put("ActivateForm[code]", activatecode);

		mTask.setAutoRedirection(false);
		mTask.setResumeFromBreakPoint(false);
		return mTask.post(mServerDomain + ACTIVATE_URL, params);
	}

	/**
	 * The mongo id comes from Pref, which onGetUserInfo fills; with id "abc" and client "1" the
	 * path is "sync4/changeAvatar/uid/abc?appId=1". The file path is posted through HttpTask's
	 * String overload.
	 */
	public boolean uploadUserImage(String imagefile) {

		mTask.cancel();
		mAction = ACT_SEND_AVATAR;

		Pref pref = Pref.instance();
		String userMongoId = pref.userMongoId();
		String postUrl = String.format("sync4/changeAvatar/uid/%s?appId=%s",
				userMongoId, mClientId);

		mTask.setAutoRedirection(false);
		mTask.setResumeFromBreakPoint(false);
		return mTask.post(mServerDomain + postUrl, imagefile);

	}

	/**
	 * Posts an empty form; the server reply is handled by procResendActiviteCode.
	 */
	public boolean resendActivateCode() {

		mTask.cancel();
		mAction = ACT_RESEND_ACTIVATE_CODE;
		RequestParams params = new RequestParams();

		mTask.setAutoRedirection(false);
		mTask.setResumeFromBreakPoint(false);
		return mTask.post(mServerDomain + RESEND_ACTIVATE_CODE_URL, params);

	}

	/**
	 * Parses the reply file saved by HttpTask. On error 0 it chains straight into the user-info
	 * request and returns, leaving mStatus at ST_LOGING. Otherwise the first field found under
	 * "errors" sets mError, checked in the order verifycode, password, email.
	 */
	private void procLogin() {
		String errMsg = "";

		ObjectMapper mapper = new ObjectMapper();

		try {
			JsonNode node = mapper.readValue(new File(mTask.absoluteFilePath()),
					JsonNode.class);

			JsonNode errorNode = node.get("error");
			// A reply without "error" counts as -1, a failure.
			int error = errorNode != null ? errorNode.asInt() : -1;

			if (error == 0) {
				mAction = ACT_GET_USERINFO;

				// Stays empty when no database is open, for example on a first login on the
				// device.
				String db_modify_request = "";

				Database db = Database.instance();
				if(db.isOpen()) {
					Users userTable = db.Users();
					int userId = userTable.idByEmail(mUserName);

					UserPrefs prefTable = db.UserPrefs();
					db_modify_request = prefTable.dataForSync(userId);
				}

				RequestParams params = createRequestParams();
				params.put("userpref", db_modify_request);
				// The study-order flag is sent only when the current user's preference is set.
				boolean studyOrderInvalidByReform = Pref.instance().getBooleanOfCurUser("study_order_new_item_changed", false);
				if(studyOrderInvalidByReform) {
					params.put("support_study_order", "1");
				}
				params.put("data_version", Pref.instance()
						.getDataVersion());

				mTask.setAutoRedirection(true);
				mTask.setResumeFromBreakPoint(false);
				mTask.post(mServerDomain + USERINFO_URL, params);
				return;
			} else {
				JsonNode errNode = node.get("errors");
				if (errNode != null) {
					if (node.get("errmsg") != null)
						errMsg = node.get("errmsg").asText();

					if (errNode.get("verifycode") != null)
						mError = ERROR_CHECK_CODE;
					else if (errNode.get("password") != null)
						mError = ERROR_USER_PASSWORD;
					else if (errNode.get("email") != null)
						mError = ERROR_USER_EMAIL;
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Reached only by exceptions that are not IOExceptions, which include the Jackson
			// ones; it closes the database and drops the user's data from UserModel.
			Database.instance().close();
			mError = ERROR_DATABASE;

			UserModel.instance().removeUserData(mUserName);
			
			e.printStackTrace();
		}

		// Every failure path ends here; ERROR_NETWORK fills in when nothing more specific was set,
		// relying on ERROR_NONE being 0.
		mAction = ACT_NONE;
		if (mError == 0)
			mError = ERROR_NETWORK;
		
		
		mStatus = ST_LOGOUT;
		sendNotify(new SessionNotify(NOTIFY_LOGIN_FAILED, errMsg));
	}

	/**
	 * If the database is not installed yet, it only announces the install; the running
	 * InstallDbTask later calls onGetUserInfo(true) with the stored reply.
	 */
	private void procGetUserInfo() {
		mAction = ACT_NONE;

		mUserData = mTask.getResponseString();

		if (mIsDbInstalled)
			onGetUserInfo(false);
		else
			sendNotify(new SessionNotify(
					SessionController.this.NOTIFY_INIT_DATABASE_STARTED));
	}

	private void procLogout() {
		mAction = ACT_NONE;
		mStatus = ST_LOGOUT;
		sendNotify(new SessionNotify(NOTIFY_LOGOUT_SUCCEED));
	}

	/**
	 * Error fields are checked in the order username, email, password, verifycode,
	 * invitation_code, and only the first match sets mError.
	 */
	private void procReg() {
		String errMsg = "";
		ObjectMapper mapper = new ObjectMapper();
		mAction = ACT_NONE;

		try {
			JsonNode node = mapper.readValue(new File(mTask.absoluteFilePath()),
					JsonNode.class);

			int error = node.get("error").asInt();
			if (error == 0) {
				sendNotify(new SessionNotify(NOTIFY_REG_SUCCEED));
				return;
			} else {
				JsonNode errNode = node.get("errors");
				if (errNode != null) {
					if (node.get("errmsg") != null)
						errMsg = node.get("errmsg").asText();

					
					if (errNode.get("username") != null)
						mError = ERROR_REG_NICKNAME;
					else if (errNode.get("email") != null)
						mError = ERROR_REG_EMAIL;
					else if (errNode.get("password") != null)
						mError = ERROR_REG_PASSWORD;
					else if (errNode.get("verifycode") != null)
						mError = ERROR_REG_CHECKCODE;
					else if (errNode.get("invitation_code") != null)
						mError = ERROR_REG_INVITATION_CODE;
					
				}
			}
		} catch (JsonParseException e) {

			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mError == 0)
			mError = ERROR_NETWORK;
		sendNotify(new SessionNotify(NOTIFY_REG_FAILED, errMsg));
	}

	/**
	 * A verify-code rejection reuses ERROR_REG_CHECKCODE; any other failure ends as ERROR_NETWORK
	 * unless mError already held a value.
	 */
	private void procComments() {
		String errMsg = "";
		ObjectMapper mapper = new ObjectMapper();
		mAction = ACT_NONE;

		try {
			JsonNode node = mapper.readValue(new File(mTask.absoluteFilePath()),
					JsonNode.class);

			int error = node.get("error").asInt();
			if (error == 0) {
				sendNotify(new SessionNotify(NOTIFY_COMMENTS_SUCCEED));
				return;
			} else {
				JsonNode errNode = node.get("errors");
				if (errNode != null) {
					if (node.get("errmsg") != null)
						errMsg = node.get("errmsg").asText();

					if (errNode.get("verifycode") != null)
						mError = ERROR_REG_CHECKCODE;
				}
			}
		} catch (JsonParseException e) {

			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mError == 0)
			mError = ERROR_NETWORK;
		sendNotify(new SessionNotify(NOTIFY_COMMENTS_FAILED, errMsg));
	}

	/**
	 * Only the server's errmsg text is passed on; mError is not mapped from the error fields.
	 */
	private void procActivite() {
		String errMsg = "";
		ObjectMapper mapper = new ObjectMapper();
		mAction = ACT_NONE;

		try {
			JsonNode node = mapper.readValue(new File(mTask.absoluteFilePath()),
					JsonNode.class);

			int error = node.get("error").asInt();
			if (error == 0) {
				sendNotify(new SessionNotify(NOTIFY_ACTIVATE_SUCCEED));
				return;
			} else {
				JsonNode errNode = node.get("errors");
				if (errNode != null) {
					if (node.get("errmsg") != null)
						errMsg = node.get("errmsg").asText();
				}
			}
		} catch (JsonParseException e) {

			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mError == 0)
			mError = ERROR_NETWORK;
		sendNotify(new SessionNotify(NOTIFY_ACTIVATE_FAILED, errMsg));
	}

	private void procResendActiviteCode() {
		String errMsg = "";
		ObjectMapper mapper = new ObjectMapper();
		mAction = ACT_NONE;

		try {
			JsonNode node = mapper.readValue(new File(mTask.absoluteFilePath()),
					JsonNode.class);

			int error = node.get("error").asInt();
			if (error == 0) {
				sendNotify(new SessionNotify(NOTIFY_RESENDACTIVATECODE_SUCCEED));
				return;
			} else {
				JsonNode errNode = node.get("errors");
				if (errNode != null) {
					if (node.get("errmsg") != null)
						errMsg = node.get("errmsg").asText();
				}
			}
		} catch (JsonParseException e) {

			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mError == 0)
			mError = ERROR_NETWORK;
		sendNotify(new SessionNotify(NOTIFY_RESENDACTIVATECODE_FAILED, errMsg));
	}

	/**
	 * Sends no notification; the ChangeUserImage flag is cleared only on error 0, and every other
	 * path, including parse errors and onGetDataFailed, sets it.
	 */
	private void procSendAvatar() {

		ObjectMapper mapper = new ObjectMapper();
		mAction = ACT_NONE;

		try {
			JsonNode node = mapper.readValue(new File(mTask.absoluteFilePath()),
					JsonNode.class);

			int error = node.get("error").asInt();

			if (error == 0) {
				Pref.instance().setChangeUserImage(false);
				return;
			} else {
				String errMsg = "";
				
				JsonNode errNode = node.get("errors");
				if (errNode != null) {
					if (node.get("errmsg") != null) {
						errMsg = node.get("errmsg").asText();
						com.zensara.util.log.Log.d("change avatar", errMsg);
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

		Pref.instance().setChangeUserImage(true);
	}

	/**
	 * On failure, errMsg joins every string under currentPassword, password and password_confirm,
	 * each followed by a newline: {"password":["too short"],"password_confirm":["mismatch"]} gives
	 * "too short\nmismatch\n".
	 */
	private void procChangePassword() {
		String errMsg = "";
		ObjectMapper mapper = new ObjectMapper();
		mAction = ACT_NONE;

		try {
			JsonNode node = mapper.readValue(new File(mTask.absoluteFilePath()),
					JsonNode.class);

			int error = node.get("error").asInt();
			if (error == 0) {
				// the next start logs in with the new password
				Pref.instance().setUserPassword(mNewPassword);
				sendNotify(new SessionNotify(NOTIFY_CHANGEPASSWORD_SUCCEED));
				return;
			} else {
				JsonNode errNode = node.get("errors");
				if (errNode != null) {
					JsonNode currentPassword = errNode.get("currentPassword");
					if (currentPassword != null) {
						for (int i = 0; i < currentPassword.size(); i++) {
							errMsg += currentPassword.get(i).asText() + "\n";
						}
					}

					JsonNode password = errNode.get("password");
					if (password != null) {
						for (int i = 0; i < password.size(); i++) {
							errMsg += password.get(i).asText() + "\n";
						}
					}

					JsonNode password_confirm = errNode.get("password_confirm");
					if (password_confirm != null) {
						for (int i = 0; i < password_confirm.size(); i++) {
							errMsg += password_confirm.get(i).asText() + "\n";
						}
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

		if (mError == 0)
			mError = ERROR_NETWORK;
		sendNotify(new SessionNotify(NOTIFY_CHANGEPASSWORD_FAILED, errMsg));
	}

	/**
	 * The "url" field is relative to the server domain. A non-empty URL switches mAction so the
	 * image download finishes in procGetVerifyCode; an empty URL or a parse error reports
	 * CHECKCODE_FAILED.
	 */
	private void procGetVerifyCodeJson() {
		ObjectMapper mapper = new ObjectMapper();

		try {
			JsonNode node = mapper.readValue(new File(mTask.absoluteFilePath()),
					JsonNode.class);
			if (node != null) {
				String url = node.get("url").asText();
				if (url.length() > 0) {
					mAction = ACT_GET_VERIFY_CODE;
					mTask.setAutoRedirection(true);
					mTask.get(mServerDomain + url, m_checkCodeFile);
					return;
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mError = ERROR_NETWORK;
		sendNotify(new SessionNotify(NOTIFY_CHECKCODE_FAILED));
	}

	/**
	 * HttpTask has already saved the image under checkCodeFileName().
	 */
	private void procGetVerifyCode() {
		sendNotify(new SessionNotify(NOTIFY_CHECKCODE_SUCCEED));
	}

	/**
	 * Receives the status code from onTaskFinished, but only mAction selects the handler; ACT_NONE
	 * does nothing.
	 */
	void onGetDataSucceed(int date) {
		switch (mAction) {
		case ACT_LOGIN:
			procLogin();
			break;
		case ACT_LOGOUT:
			procLogout();
			break;
		case ACT_GET_USERINFO:
			procGetUserInfo();
			break;
		case ACT_REG:
			procReg();
			break;
		case ACT_GET_VERIFY_CODE_JSON:
			procGetVerifyCodeJson();
			break;
		case ACT_GET_VERIFY_CODE:
			procGetVerifyCode();
			break;
		case ACT_COMMENTS:
			procComments();
			break;
		case ACT_ACTIVATE:
			procActivite();
			break;
		case ACT_RESEND_ACTIVATE_CODE:
			procResendActiviteCode();
			break;
		case ACT_SEND_AVATAR:
			procSendAvatar();
			break;
		case ACT_CHANGE_PASSWORD:
			procChangePassword();
			break;
		}
	}

	/**
	 * mAction is reset after the switch for every case.
	 */
	void onGetDataFailed(int date) {
		switch (mAction) {
		case ACT_LOGIN:
			mAction = ACT_NONE;
			mStatus = ST_LOGOUT;
			// When the server is unreachable, login falls back to the locally stored password for
			// the same email.
			onLocalLogin();
			break;
		case ACT_LOGOUT:
			mStatus = ST_LOGOUT;
			mError = ERROR_NETWORK;
			// A failed logout still reports success, since the local state is already logged out;
			// only mError records the network error.
			sendNotify(new SessionNotify(NOTIFY_LOGOUT_SUCCEED));
			break;
		case ACT_GET_USERINFO:
			mStatus = ST_LOGOUT;

			mError = ERROR_NETWORK;

			sendNotify(new SessionNotify(NOTIFY_GET_USERINFO_FAILED));
			break;
		case ACT_REG:
			mError = ERROR_NETWORK;
			sendNotify(new SessionNotify(NOTIFY_REG_FAILED));
			break;
		case ACT_GET_VERIFY_CODE_JSON:
		case ACT_GET_VERIFY_CODE:
			mError = ERROR_NETWORK;
			sendNotify(new SessionNotify(NOTIFY_CHECKCODE_FAILED));
			break;
		case ACT_COMMENTS:
			mError = ERROR_NETWORK;
			sendNotify(new SessionNotify(NOTIFY_COMMENTS_FAILED));
			break;
		case ACT_ACTIVATE:
			mError = ERROR_NETWORK;
			sendNotify(new SessionNotify(NOTIFY_ACTIVATE_FAILED));
			break;
		case ACT_RESEND_ACTIVATE_CODE:
			mError = ERROR_NETWORK;
			sendNotify(new SessionNotify(NOTIFY_RESENDACTIVATECODE_FAILED));
			break;
		case ACT_SEND_AVATAR:
			Pref.instance().setChangeUserImage(true);
			break;
		case ACT_CHANGE_PASSWORD:
			mError = ERROR_NETWORK;
			sendNotify(new SessionNotify(NOTIFY_CHANGEPASSWORD_FAILED));
			break;

		}
		mAction = ACT_NONE;
	}

	/**
	 * Parses mUserData, derives the local user id, and opens that user's database. When it cannot
	 * open, it starts an install and returns false, to be retried from onPostExecute. Otherwise it
	 * saves the credentials, updates the Users row, records the server clock offset and easyrote
	 * data, and returns true.
	 */
	boolean onGetUserInfo(boolean reCreateDb) {
		boolean succeed = false;
		Database db = Database.instance();

		ObjectMapper mapper = new ObjectMapper();

		try {
			Pref pref = Pref.instance();
			JsonNode data = mapper.readValue(mUserData, JsonNode.class);

			ObjectNode node = (ObjectNode) data.get("user");

			if (node != null) {
				// The JSON text of the _id node is hashed, so the same server id always maps to
				// the same local id.
				int userId = mongoId2UserId(node.get("_id").toString());

				ObjectNode mongonode = (ObjectNode) node.get("_id");
				if (mongonode != null) {
					Pref.instance().setUserMongoId(
							mongonode.get("$id").asText());
				}

				// Stored in the node so Users.update writes the derived id.
				node.put("id", userId);

				db.open(userId);
				if (!db.isOpen()) {
					// reCreateDb is true only after an install; wiping the files and clearing the
					// flag makes the new task a full install, since its argument is read back as
					// false.
					if (reCreateDb) {
						Pref.instance().setDbInstalled(false);
						db.removeUserDbFiles(userId);
					}
					InstallDbTask task = new InstallDbTask(
							Pref.instance().dbInstalled());
					task.execute();

					return false;
				}

				String userEmail = node.get("email").asText();

				pref.setUserId(userId);
				pref.setUserEmail(userEmail);
				pref.setUserPassword(mPassword);

				UserModel.instance().regUser(userEmail, userId);
				

				Users users = db.Users();
				if (users.update(node) >= 0) {
					succeed = true;
				}
				
				Pref.instance().notifyHeaderImageChanged();
			}

			// With serverTime 1000 and nowSec 990, the stored difference is +10 seconds.
			int serverTime = data.get("serverTime").asInt();
			if (serverTime > 0) {
				Date now = new Date();
				int nowSec = (int) (now.getTime() / 1000);
				pref.setTimeDiff(serverTime - nowSec);
			}

			JsonNode easyroteNode = data.get("easyrote");
			if (easyroteNode != null) {
				Easyrote e = db.easyrote();
				e.update(easyroteNode);
			}

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// succeed holds only when a user node was present, the database opened and Users.update
		// returned 0 or more.
		mLastLoginTime = ErUtil.adjustedNowUtc();

		if (succeed) {
			// Notifications fire only on the change to ST_LOGIN; a repeat success while already
			// online updates quietly.
			if (mStatus != ST_LOGIN) {
				mStatus = ST_LOGIN;

				UserModel.instance().load();
				sendNotify(new SessionNotify(NOTIFY_UPDATE_USERINFO_SUCCEED));
				sendNotify(new SessionNotify(NOTIFY_LOGIN_SUCCEED));
			}
		} else {

			// Any failure, including a missing user node, leaves an offline session and sends both
			// failure events.
			mStatus = ST_OFFLINE_LOGIN;
			sendNotify(new SessionNotify(NOTIFY_UPDATE_USERINFO_FAILED));
			sendNotify(new SessionNotify(NOTIFY_LOGIN_FAILED));
		}

		mUserData = null;
		return true;
	}

	/**
	 * Matches mUserName and mPassword against stored credentials. An unknown email (id 0) gives
	 * ERROR_NETWORK with prefs untouched; stored "abc" against "abd" gives
	 * ERROR_OFFLINE_USER_PASSWORD; an empty stored password gives ERROR_NETWORK without changing
	 * mStatus; a database that will not open gives ERROR_OFFLINE_USER_EMAIL.
	 */
	void onLocalLogin() {
		Pref pref = Pref.instance();
		int userId = pref.userIdFromEmail(mUserName);
		if (userId > 0) {
			String password = pref.userPassword(userId);
			if (password.compareTo(mPassword) == 0) {

				Database db = Database.instance();
				boolean ret = db.open(userId);
				if (ret) {
					pref.setUserId(userId);
					pref.setUserEmail(mUserName);
					mStatus = ST_OFFLINE_LOGIN;
					sendNotify(new SessionNotify(NOTIFY_LOGIN_SUCCEED));
				} else {
					pref.setUserId(0);
					pref.setUserEmail("");
					mStatus = ST_LOGOUT;
					mError = ERROR_OFFLINE_USER_EMAIL;
					sendNotify(new SessionNotify(NOTIFY_LOGIN_FAILED));
				}
			} else {
				if (password.length() > 0) {
                    pref.setUserId(0);
                    pref.setUserEmail("");
					mStatus = ST_LOGOUT;
					mError = ERROR_OFFLINE_USER_PASSWORD;
					sendNotify(new SessionNotify(NOTIFY_LOGIN_FAILED));
				} else {
                    pref.setUserId(0);
                    pref.setUserEmail("");
					mError = ERROR_NETWORK;
					sendNotify(new SessionNotify(NOTIFY_LOGIN_FAILED));
				}
			}
		} else {
			mError = ERROR_NETWORK;
			sendNotify(new SessionNotify(NOTIFY_LOGIN_FAILED));
		}
	}

	/**
	 * Observable.notifyObservers does nothing unless setChanged was called first; observers run
	 * synchronously on the calling thread.
	 */
	private void sendNotify(SessionNotify e) {
		setChanged();
		notifyObservers(e);
	}

	/**
	 * Folds the hash to a non-negative value: -5 becomes 5. For Integer.MIN_VALUE the negation
	 * overflows and the value stays negative.
	 */
	private int mongoId2UserId(String mongoId) {
		int userId = mongoId.hashCode();
		if (userId < 0) {
			userId *= -1;
		}
		return userId;
	}

	/**
	 * Base parameters without a form prefix or app key, used for the user-info request.
	 */
	private RequestParams createRequestParams() {
		RequestParams params = new RequestParams();
		params.put("appId", mClientId);
		params.put("appPlatform", Pref.instance()
				.appPlatform());
		params.put("appVersion", Pref.instance()
				.appVersion());

		return params;
	}

	/**
	 * For ("id=42;", "id=", ";"), beg is 0 and end is 5, giving substring(3, 5) = "42". It returns
	 * "" when begStr is missing or endStr does not occur after it.
	 */
	static final String betweenStr(String str, String begStr, String endStr) {
		String ret = "";
		int beg, end;
		beg = str.indexOf(begStr);
		if (beg >= 0) {
			end = str.indexOf(endStr, beg);
			if (end >= 0 && end > beg) {
				ret = str.substring(beg + begStr.length(), end);
			}
		}
		return ret;
	}

	/**
	 * Start and progress events are ignored; only completion drives the state.
	 */
	@Override
	public void onTaskStart() {

	}

	@Override
	public void onTaskProgress(int percent) {

	}

	/**
	 * A negative error counts as failure. Exceptions from the handlers are logged and not
	 * rethrown, so they never reach HttpTask.
	 */
	@Override
	public void onTaskFinished(int statusCode, int error) {
		try {
			if (error >= 0)
				onGetDataSucceed(statusCode);
			else
				onGetDataFailed(statusCode);
		} catch (Exception e) {
			com.zensara.util.log.Log.e("test", e.toString());
		}
	}

}
