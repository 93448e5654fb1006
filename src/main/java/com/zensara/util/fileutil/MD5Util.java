package com.zensara.util.fileutil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util
{
	/**
	 * The MD5 of a file's bytes as 32 lower-case hex digits, or "" if it can't be read.
	 */
	public static String md5sum(String filePath)
	{
		try (InputStream in = new FileInputStream(filePath))
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			// The file is hashed in 8 KB pieces, so a large file never has to fit in memory.
			while ((n = in.read(buffer)) > 0)
				digest.update(buffer, 0, n);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest())
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
