/*
 * Checks FileUtil and MD5Util inside a JUnit temporary folder, which the TemporaryFolder rule
 * makes before each test and deletes after it: one test writes, copies, reads and hashes a file
 * under directories not yet made, and the other checks what a missing path gives.
 */
package com.zensara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zensara.util.fileutil.FileUtil;
import com.zensara.util.fileutil.MD5Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class FileUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filesAreWrittenCopiedReadAndHashed()
	{
		String dir = tmp.getRoot().getPath();
		// Neither a nor a/b exists yet, so saving must create the parent directories.
		String file = dir + "/a/b/text.txt";
		assertTrue(FileUtil.saveContentToFile(file, "hello"));
		assertTrue(FileUtil.isFile(file));
		// fileExist is true for a directory too, while isFile is not.
		assertTrue(FileUtil.fileExist(dir + "/a"));
		assertFalse(FileUtil.isFile(dir + "/a"));
		assertEquals("hello", FileUtil.getContentOfFile(file));

		FileUtil.copyFile(file, dir + "/c/copy.txt");
		assertEquals("hello", FileUtil.getContentOfFile(dir + "/c/copy.txt"));
		// The expected digest is the MD5 hex of the five bytes written above.
		assertEquals("5d41402abc4b2a76b9719d911017c592", MD5Util.md5sum(file));
	}

	@Test
	public void missingFilesGiveEmptyText()
	{
		String missing = new File(tmp.getRoot(), "none.txt").getPath();
		assertFalse(FileUtil.fileExist(missing));
		// A missing file gives empty text, not null or an exception, for both content and hash.
		assertEquals("", FileUtil.getContentOfFile(missing));
		assertEquals("", MD5Util.md5sum(missing));
	}
}
