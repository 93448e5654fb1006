package com.zensara.easyread.util.fileutil;

import android.content.Context;

import java.io.File;

/**
 * File helpers of the e-book reader.
 */
public class FileUtil
{
	/**
	 * The reader's storage root, under the app's own storage.
	 */
	public static String sdCardDir(Context context)
	{
		return context.getFilesDir().getAbsolutePath();
	}

	public static boolean fileExist(String path)
	{
		return new File(path).exists();
	}

	public static boolean makeDir(String dir)
	{
		// Makes only the last folder; false when it already exists or its parent is missing.
		return new File(dir).mkdir();
	}

	public static boolean makeDirs(String dir)
	{
		// Also false when the folder already exists.
		return new File(dir).mkdirs();
	}

	public static boolean delFile(String file)
	{
		return new File(file).delete();
	}

	/**
	 * Deletes every "*.extension" file in dir.
	 */
	public static void delFile(String dir, String extension)
	{
		File[] files = new File(dir).listFiles();
		if (files != null)
			for (File file : files)
				if (file.isFile() && file.getName().endsWith("." + extension))
					file.delete();
	}

	/**
	 * Deletes the folder's contents and keeps the folder.
	 */
	public static void delAllFile(String dir)
	{
		File[] files = new File(dir).listFiles();
		if (files != null)
			for (File file : files)
			{
				// A folder is emptied first, since File.delete fails on one with contents.
				if (file.isDirectory())
					delAllFile(file.getPath());
				file.delete();
			}
	}

	public static void delFolder(String dir)
	{
		delAllFile(dir);
		// The folder can go only once it is empty.
		new File(dir).delete();
	}

	/**
	 * The parent folder, without a trailing "/".
	 */
	public static String getPath(String file)
	{
		// Null for a path with no parent.
		return new File(file).getParent();
	}

	/**
	 * The last path segment, with its extension.
	 */
	public static String getFileName(String file)
	{
		return new File(file).getName();
	}
}
