/*
 * Stores ints and longs process-wide in the private SharedPreferences file "cache", apart from
 * Pref's "pref" file; instance() makes the single Cache lazily under a lock, and each getter
 * returns def for an absent key.
 */
package com.zensara.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensara.erielts.ErApplication;

/**
 * A small global key/value cache, kept apart from the preferences.
 */
public class Cache
{
	private static Cache g_instance;

	private final SharedPreferences mStore;

	private Cache()
	{
		mStore = ErApplication.instance().getSharedPreferences("cache", Context.MODE_PRIVATE);
	}

	public static synchronized Cache instance()
	{
		if (g_instance == null)
			g_instance = new Cache();
		return g_instance;
	}

	public int getInt(String key, int def)
	{
		return mStore.getInt(key, def);
	}

	public void putInt(String key, int value)
	{
		// apply updates the in-memory store at once and writes to disk in the background.
		mStore.edit().putInt(key, value).apply();
	}

	public long getLong(String key, long def)
	{
		return mStore.getLong(key, def);
	}

	public void putLong(String key, long value)
	{
		mStore.edit().putLong(key, value).apply();
	}
}
