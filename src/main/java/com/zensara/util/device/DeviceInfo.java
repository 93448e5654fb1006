/*
 * Static device queries that reach the system through the application context from context(),
 * apart from hasSdCard and deviceDesc. Storage figures are usable megabytes, rounded down. They
 * are 0 when the folder is null or, for the card, when external storage isn't mounted. Network
 * checks read ConnectivityManager and count a missing NetworkInfo as not connected.
 */
package com.zensara.util.device;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.zensara.erielts.ErApplication;

import java.io.File;

/**
 * Device queries: storage space (in MB), network state, orientation, screen width.
 */
public class DeviceInfo
{
	private static Context context()
	{
		return ErApplication.instance();
	}

	public static boolean hasSdCard()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static long freeMb(File dir)
	{
		// Integer division by 1,048,576 rounds down, so 1,572,864 usable bytes give 1 MB. A null
		// folder, which getExternalFilesDir can return, counts as 0.
		return dir == null ? 0 : dir.getUsableSpace() / (1024 * 1024);
	}

	public static long availableSdSpace()
	{
		// The mount state is checked first, so an unmounted card reads 0 without its folder being
		// asked for.
		return hasSdCard() ? freeMb(context().getExternalFilesDir(null)) : 0;
	}

	public static long availableSpace()
	{
		return freeMb(context().getFilesDir());
	}

	private static ConnectivityManager connectivity()
	{
		return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean networkConnected()
	{
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		// With no active network the info is null, which reads as not connected.
		return info != null && info.isConnected();
	}

	private static boolean connected(int type)
	{
		// A network type the device lacks gives null, which reads as not connected.
		NetworkInfo info = connectivity().getNetworkInfo(type);
		return info != null && info.isConnected();
	}

	public static boolean isWIFIOpen()
	{
		return connected(ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileOpen()
	{
		return connected(ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isLand()
	{
		return context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getScreenWidth()
	{
		return context().getResources().getDisplayMetrics().widthPixels;
	}

	public static String deviceDesc()
	{
		return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE;
	}
}
