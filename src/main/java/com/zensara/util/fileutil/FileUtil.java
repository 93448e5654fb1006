/*
 * Path-based file helpers that report failure by their return value instead of throwing. Copy and
 * save first make the target's parent folders, replace any existing file, and return false on an
 * I/O error.
 */
package com.zensara.util.fileutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
	/**
	 * True for an existing file or folder.
	 */
	public static boolean fileExist(String path)
	{
		return new File(path).exists();
	}

	public static boolean isFile(String path)
	{
		return new File(path).isFile();
	}

	public static boolean makeDirs(String dir)
	{
		// mkdirs also returns false when the folder already exists, so false does not always mean
		// failure.
		return new File(dir).mkdirs();
	}

	public static boolean copyFile(String src, String dst)
	{
		try
		{
			File target = new File(dst);
			// The result of mkdirs is ignored; a folder that still can't be made surfaces as the
			// IOException from the copy.
			target.getParentFile().mkdirs();
			Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * The text of a small file, or "" if it is missing.
	 */
	public static String getContentOfFile(String path)
	{
		try
		{
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return "";
		}
	}

	public static boolean saveContentToFile(String path, String text)
	{
		try
		{
			File file = new File(path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
