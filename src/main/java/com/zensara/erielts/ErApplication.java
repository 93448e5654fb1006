package com.zensara.erielts;

import android.app.Application;

import com.zensara.view.skin.ErSkinContext;

/**
 * The application object: holds the app context that the singletons (Pref, Theme, Cache,
 * DeviceInfo) reach through their no-argument calls.
 */
public class ErApplication extends Application
{
	private static ErApplication g_instance;

	public static ErApplication instance()
	{
		return g_instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		g_instance = this;
		ErSkinContext.instance().init(this);
	}
}
