package com.zensara.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zensara.erielts.ErApplication;
import com.zensara.erielts.R;
import com.zensara.util.device.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * The app's settings, stored in SharedPreferences: global keys, and keys of the current user
 * (stored as "user<id>.<key>"). Observers get a PrefChangedNotify when the current user or the
 * header image changes, and a Bundle {key: value} when a boolean of the current user changes.
 *
 * The server addresses are settings: "server_domain" (ends with "/"), and optionally
 * "static_domain", "mobile_server_domain", "image_servers" and "voice_servers" (comma separated),
 * which default to values derived from server_domain.
 */
public class Pref extends Observable
{
	private static final String APP_KEY = "erielts";
	private static final int CLIENT_ID = 1;
	private static final int VISITOR_ID = 1;
	private static final String DATA_VERSION = "3";
	private static final String DEFAULT_SERVER_DOMAIN = "http://localhost:8080/";

	private static Pref g_instance;

	private final Context mContext;
	private final SharedPreferences mStore;

	private Pref(Context context)
	{
		mContext = context;
		mStore = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	public static synchronized Pref instance()
	{
		if (g_instance == null)
			g_instance = new Pref(ErApplication.instance());
		return g_instance;
	}

	/**
	 * May media be downloaded now.
	 */
	public static boolean isOnline()
	{
		return DeviceInfo.networkConnected();
	}

	// App identity

	public String getAppKey()
	{
		return APP_KEY;
	}

	public int clientId()
	{
		return CLIENT_ID;
	}

	public String appPlatform()
	{
		return "android";
	}

	public String appVersion()
	{
		try
		{
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	public String getDataVersion()
	{
		return DATA_VERSION;
	}

	public String getAppTitleName()
	{
		return mContext.getString(R.string.app_name);
	}

	public String getPackBookListStr()
	{
		return mContext.getString(R.string.pack_book_list);
	}

	// Server addresses

	public String serverDomain()
	{
		return getString("server_domain", DEFAULT_SERVER_DOMAIN);
	}

	public String staticDomain()
	{
		String domain = serverDomain();
		// The default is server_domain with its one trailing "/" removed.
		return getString("static_domain", domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain);
	}

	public String mobileServerDomain()
	{
		return getString("mobile_server_domain", serverDomain());
	}

	/**
	 * Image mirrors, each ending with "/".
	 */
	public List<String> imageServerList()
	{
		return serverList("image_servers", serverDomain());
	}

	/**
	 * Voice mirrors, each without a trailing "/".
	 */
	public List<String> voiceServerList()
	{
		return serverList("voice_servers", staticDomain());
	}

	private List<String> serverList(String key, String def)
	{
		// Split on commas, so a value with no comma gives a one-element list. Wrapped in an
		// ArrayList, so callers may add or remove entries.
		return new ArrayList<String>(Arrays.asList(getString(key, def).split(",")));
	}

	public boolean supportLoadBalance()
	{
		return mStore.getBoolean("support_load_balance", false);
	}

	// Directories, under the app's own storage

	private String dir(String name)
	{
		File dir = new File(mContext.getFilesDir(), name);
		// Each getter creates its folder when it is missing, so callers may write to it at once.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public String tempDir()
	{
		return dir("temp");
	}

	public String appSdCardDir()
	{
		return dir("apk");
	}

	public String appDataDir()
	{
		return mContext.getFilesDir().getAbsolutePath();
	}

	public String databaseDir()
	{
		return dir("databases");
	}

	public String krecordsDatabaseDir()
	{
		return dir("krecords");
	}

	public String bookDirForRead()
	{
		return dir("books");
	}

	/**
	 * The same folder as appImgDirForRead, ending with "/".
	 */
	public String appImgDirForWrite()
	{
		return dir("images") + "/";
	}

	public String appImgDirForRead()
	{
		return appImgDirForWrite();
	}

	public String headerIconDir()
	{
		return dir("header") + "/";
	}

	public String cachePath()
	{
		return dir("cache");
	}

	/**
	 * cachePath() + "/" + relPath, whether relPath starts with "/" or not.
	 */
	public String getCommonStaticCachePath(String relPath)
	{
		// Only one leading "/" is removed. For example, "/a/b" and "a/b" both give cachePath() +
		// "/a/b".
		return cachePath() + "/" + (relPath.startsWith("/") ? relPath.substring(1) : relPath);
	}

	public String getCommonPackCacheDir()
	{
		return dir("packcache");
	}

	public String getCommonPackCachePath(String fileName)
	{
		return getCommonPackCacheDir() + "/" + fileName;
	}

	public String md5DirForWrite()
	{
		return dir("md5");
	}

	public String md5sDirForWrite()
	{
		return dir("md5s");
	}

	public String getCommonEbooksDir()
	{
		return dir("ebooks");
	}

	/**
	 * The list of favourite e-books, kept outside the e-book folder so that the library does not
	 * list it as a book.
	 */
	public String getFavEbooksPath()
	{
		return appDataDir() + "/ebook_favourites.txt";
	}

	// Install state

	public boolean dbInstalled()
	{
		return mStore.getBoolean("db_installed", false);
	}

	public void setDbInstalled(boolean installed)
	{
		mStore.edit().putBoolean("db_installed", installed).apply();
	}

	public void setAllDbInSdCard(boolean inSdCard)
	{
		mStore.edit().putBoolean("all_db_in_sdcard", inSdCard).apply();
	}

	public int audioInstalled()
	{
		return getInt("audio_installed", 0);
	}

	public void setAudioInstalled(int installed)
	{
		setInt("audio_installed", installed);
	}

	public boolean voicePackInstalled(int pkid)
	{
		return mStore.getBoolean("voice_pack_installed_" + pkid, false);
	}

	public void setVoicePackInstalled(int pkid, boolean installed)
	{
		mStore.edit().putBoolean("voice_pack_installed_" + pkid, installed).apply();
	}

	// User and session

	public int userId()
	{
		return getInt("user_id", 0);
	}

	public void setUserId(int userId)
	{
		setInt("user_id", userId);
		// Without setChanged, Observable sends nothing. Observers hear only after the new id is
		// stored, so userKey already gives the new user's keys.
		setChanged();
		notifyObservers(new PrefChangedNotify(PrefChangedNotify.USER_CHANGED));
	}

	public int visitorId()
	{
		return VISITOR_ID;
	}

	/**
	 * The server id of the current user; it is set before the user id at login.
	 */
	public String userMongoId()
	{
		return getString("user_mongo_id", "");
	}

	public void setUserMongoId(String mongoId)
	{
		setString("user_mongo_id", mongoId);
	}

	/**
	 * The current user's e-mail; it also maps the e-mail to the current user for userIdFromEmail.
	 */
	public void setUserEmail(String email)
	{
		setString("user_email", email);
		// The mapping key is lower-cased, so lookups ignore case. It maps to userId() at call
		// time, so the user id must be set first.
		if (email.length() > 0)
			setInt("email_id." + email.toLowerCase(), userId());
	}

	public int userIdFromEmail(String email)
	{
		return getInt("email_id." + email.toLowerCase(), 0);
	}

	/**
	 * Passwords are stored under "password_<userId>", the key UserModel clears.
	 */
	public String userPassword(int userId)
	{
		return getString("password_" + userId, "");
	}

	public void setUserPassword(String password)
	{
		// Stored under the current user's id. userPassword reads any user's.
		setString("password_" + userId(), password);
	}

	public boolean autoLogin()
	{
		return mStore.getBoolean("auto_login", true);
	}

	/**
	 * Drops the keys of one user: its own keys, its password and its e-mail mapping.
	 */
	public void removeUserData(int userId)
	{
		SharedPreferences.Editor editor = mStore.edit();
		// All removals go into one editor and are applied together at the end.
		for (Map.Entry<String, ?> entry : mStore.getAll().entrySet())
		{
			String key = entry.getKey();
			// The "." after the id keeps user 1 from matching the keys of user 12.
			if (key.startsWith("user" + userId + ".")
					|| (key.startsWith("email_id.") && Integer.valueOf(userId).equals(entry.getValue())))
				editor.remove(key);
		}
		editor.remove("password_" + userId).apply();
	}

	/**
	 * Server time less local time, in seconds; ErUtil.adjustedNowUtc adds it.
	 */
	public void setTimeDiff(int seconds)
	{
		setInt("time_diff", seconds);
	}

	public int timeDiff()
	{
		return getInt("time_diff", 0);
	}

	/**
	 * The learning expiry (UTC seconds): the server's explimit free date that SyncUserInfo stores.
	 */
	public long getExpiredTs()
	{
		// Stored as an int, so the date must fit in int seconds.
		return getInt("explimit_free_date", 0);
	}

	public boolean getChangeUserImage()
	{
		return getBooleanOfCurUser("change_user_image", false);
	}

	public void setChangeUserImage(boolean changed)
	{
		// Written directly, so no observer is told, unlike with setBooleanOfCurUser.
		mStore.edit().putBoolean(userKey("change_user_image"), changed).apply();
	}

	public void notifyHeaderImageChanged()
	{
		setChanged();
		notifyObservers(new PrefChangedNotify(PrefChangedNotify.HEADER_IMAGE_CHANGED));
	}

	public void setHeaderIconMd5(String md5)
	{
		setStringOfCurUser("header_icon_md5", md5);
	}

	public void setInviteCode(String code)
	{
		setStringOfCurUser("invite_code", code);
	}

	// Sync flags

	public boolean syncAllNotebookItem()
	{
		return getBooleanOfCurUser("sync_all_notebook_item", true);
	}

	public void setSyncAllNotebookItem(boolean all)
	{
		// Written directly, with no notice to observers.
		mStore.edit().putBoolean(userKey("sync_all_notebook_item"), all).apply();
	}

	public void setSyncMemFlag(int flag)
	{
		setIntOfCurUser("sync_mem_flag", flag);
	}

	// UI settings

	public void setAutoSpeak(boolean autoSpeak)
	{
		setBooleanOfCurUser("auto_speak", autoSpeak);
	}

	public boolean autoSpeak()
	{
		return getBooleanOfCurUser("auto_speak", false);
	}

	public int getBgImageResourceId()
	{
		return getInt("bg_image_id", -1);
	}

	public int getBgImageLandResourceId()
	{
		return getInt("bg_image_land_id", -1);
	}

	// Generic keys

	public int getInt(String key, int def)
	{
		return mStore.getInt(key, def);
	}

	public void setInt(String key, int value)
	{
		mStore.edit().putInt(key, value).apply();
	}

	public String getString(String key, String def)
	{
		return mStore.getString(key, def);
	}

	public void setString(String key, String value)
	{
		mStore.edit().putString(key, value).apply();
	}

	private String userKey(String key)
	{
		// For example, user 7's "auto_speak" is "user7.auto_speak". With no user set, the prefix
		// is "user0.".
		return "user" + userId() + "." + key;
	}

	public int getIntOfCurUser(String key, int def)
	{
		return mStore.getInt(userKey(key), def);
	}

	public void setIntOfCurUser(String key, int value)
	{
		mStore.edit().putInt(userKey(key), value).apply();
	}

	public long getLongOfCurUser(String key, long def)
	{
		return mStore.getLong(userKey(key), def);
	}

	public void setLongOfCurUser(String key, long value)
	{
		mStore.edit().putLong(userKey(key), value).apply();
	}

	public String getStringOfCurUser(String key, String def)
	{
		return mStore.getString(userKey(key), def);
	}

	public void setStringOfCurUser(String key, String value)
	{
		mStore.edit().putString(userKey(key), value).apply();
	}

	public boolean getBooleanOfCurUser(String key, boolean def)
	{
		return mStore.getBoolean(userKey(key), def);
	}

	/**
	 * Tells the observers with a Bundle {key: value}.
	 */
	public void setBooleanOfCurUser(String key, boolean value)
	{
		// The Bundle carries the bare key, not the user-prefixed one.
		mStore.edit().putBoolean(userKey(key), value).apply();
		Bundle bundle = new Bundle();
		bundle.putBoolean(key, value);
		setChanged();
		notifyObservers(bundle);
	}
}
