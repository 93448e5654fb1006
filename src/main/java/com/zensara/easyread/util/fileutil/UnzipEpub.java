/*
 * Extracts each entry of an EPUB zip archive into savePath, recreating its folder layout, and then
 * writes check_unzip.xml containing "ok". The marker is written only after all entries are read
 * without an IOException, so its presence skips repeat extractions while an interrupted run is
 * redone.
 */
package com.zensara.easyread.util.fileutil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipEpub {

	public static void unzipEpub(String bookName, String srcFileName, String savePath) {
		String checkFileName = savePath + "/check_unzip.xml";
		if (FileUtil.fileExist(savePath) && FileUtil.fileExist(checkFileName))
			return;
		FileUtil.makeDirs(savePath);
		try {
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcFileName)));
			try {
				byte[] buffer = new byte[8192];
				int count;   
				ZipEntry ze = zis.getNextEntry();
				while (ze != null) { 
					String filename = ze.getName();
					// Entry names such as "../x" resolve above savePath after canonicalisation and
					// are not written.
					if (!isInside(savePath, savePath + "/" + filename)) {
						// entries resolving outside the save path are skipped
					} else if (!ze.isDirectory()) {
						String dstFileName = savePath + "/" + filename;
						// Parent folders are created first because a file entry can come before
						// its directory entry, or have none.
						int pos = dstFileName.lastIndexOf("/");
						if (pos > 0) {
							String basePath = dstFileName.substring(0, pos);
							FileUtil.makeDirs(basePath);
						}
						BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(dstFileName));
						// read returns -1 at the end of the current entry, not the whole archive.
						while ((count = zis.read(buffer)) != -1) {
							os.write(buffer, 0, count);
						}
						os.flush();
						os.close();
					} else {
						FileUtil.makeDirs(savePath + "/" + filename);
					}
					ze =  zis.getNextEntry();
				}
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(checkFileName));
				os.write(new String("ok").getBytes());
				os.flush();
				os.close();
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean isInside(String basePath, String path) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The trailing separator stops a sibling such as /a/bookX from matching base /a/book.
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
