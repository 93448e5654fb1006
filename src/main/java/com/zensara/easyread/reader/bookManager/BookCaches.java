/*
 * Maps book files to cache folders under a "bookcache" root in the app's storage directory and
 * prepares those caches. The type comes from the file extension. Epub files are unzipped into
 * "epubs/<name>" and txt files are split into "txts/<name>". Any other type uses the original file
 * path as its cache path. Each cache path also gets an index folder under "indexes", named after
 * the absolute hash of that path.
 */
package com.zensara.easyread.reader.bookManager;

import android.content.Context;

import com.zensara.easyread.util.fileutil.FileUtil;
import com.zensara.easyread.util.fileutil.SplitTxt;
import com.zensara.easyread.util.fileutil.UnzipEpub;

import java.io.File;

public class BookCaches {
	private Context m_context;
	
	private String m_cacheRootPath;
	private String m_indexRootPath;
	private String m_tempPath;
	
	public BookCaches(Context context) {
		m_context = context;
		
		// Setting the root also creates its "indexes" subfolder, which bookIndexFilePath builds
		// on.
		setBookCacheRootPath(FileUtil.sdCardDir(m_context)+"/bookcache");
		setTempPath(FileUtil.sdCardDir(m_context)+"/temp");
	}
	
	public String bookCacheRootPath() {
		return m_cacheRootPath;
	}
	
	public void setBookCacheRootPath(String path) {
		if (m_cacheRootPath != path) {
			m_cacheRootPath = path;
			FileUtil.makeDir(m_cacheRootPath);
			m_indexRootPath = m_cacheRootPath + "/indexes/";
			FileUtil.makeDir(m_indexRootPath);
		}
	}
	
	public String bookTempPath() {
		return m_tempPath;
	}
	
	public void setTempPath(String path) {
		if (m_tempPath != path) {
			m_tempPath = path;
			FileUtil.makeDir(m_tempPath);
		}
	}
	
	public void clearTempPath() {
		FileUtil.delAllFile(m_tempPath);
	}
	
	// delete cache
	public void remove(String bookFileName) {
		String bookType = getBookType(bookFileName);
		String bookPath = getBookCachePath(bookFileName, bookType);

		// The index folder comes from the cache path rather than the book file. bookIndexFilePath
		// creates the folder just before it is deleted here.
		String indexPath = bookIndexFilePath(bookPath);
		FileUtil.delFolder(indexPath);
		
		// For types other than epub and txt, the cache path is the book file itself, so only its
		// index folder is removed and the file stays. BookManager.removeBook deletes that file
		// separately.
		if (!bookPath.equals(bookFileName)) {
			FileUtil.delFolder(bookPath);
		}
	}
	
	public String bookIndexFilePath(String bookPath) {
		// Example: if the hash is -42, the folder is "<root>/indexes//42". The doubled slash comes
		// from the trailing slash already stored in m_indexRootPath.
		String path = m_indexRootPath + "/" + Math.abs(bookPath.hashCode());
		FileUtil.makeDir(path);
		return path;
	}
	
	// prepare the cache (unzip epub or split txt) and return its path
	public String bookCachePath(String bookFileName, String bookType) {
		String bookPath = getBookCachePath(bookFileName, bookType);
		
		if (bookType.compareTo("epub")==0) {
			unzipEpub(bookFileName);
		} else if (bookType.compareTo("txt")==0) {
			splitTxt(bookFileName);
		}
		
		return bookPath;
	}
	
	private String getBookCachePath(String bookFileName, String bookType) {
		String bookPath = "";
		String bookName = getBookName(bookFileName);
		if (bookType.compareTo("epub")==0) {
			bookPath = epubPath() + "/" + bookName;
		} else if (bookType.compareTo("txt")==0) {
			bookPath = txtPath() + "/" + bookName;
		} else {
			bookPath = bookFileName;
		}
		
		return bookPath;
	}
		
	// get file name without extend name
	private String getBookName(String bookFileName) {
		String bookName = bookFileName;
		
		// Example: "/sd/books/epub/My.Book.epub" gives "My.Book". A name with no slash is returned
		// whole, extension included, because the extension is only stripped inside this branch.
		int pos = bookFileName.lastIndexOf("/");
		if (pos >= 0) {
			bookName = bookFileName.substring(pos+1);
			
			pos = bookName.lastIndexOf(".");
			if (pos >  0) {
				bookName = bookName.substring(0, pos);
			}
			
		}
		
		return bookName;
	}
	
	/**
	 * Returns the text after the last dot in lower case, e.g. "x/y.EPUB" gives "epub", as the
	 * library lists it. With no dot it returns "".
	 */
	public String getBookType(String bookFileName) {
		String extendName = "";
		
		int pos = bookFileName.lastIndexOf(".");
		if (pos > 0) {
			extendName = bookFileName.substring(pos+1).toLowerCase();
		}
		
		return extendName;
	}

	private String unzipEpub(String srcFileName) {
		String bookName = getBookName(srcFileName);
		String bookPath = epubPath() + "/" + bookName;
		
		UnzipEpub.unzipEpub(bookName, srcFileName, bookPath);
		return bookPath;
	}
	
	private String epubPath() {
		// ePub目录
		String path = bookCacheRootPath() + "/epubs";
		File file = new File(path);
		// mkdir creates only this last level; the root was created by setBookCacheRootPath.
		if (!file.exists()) {
			file.mkdir();
		}
		return path;
	}
	
	private String splitTxt(String srcFileName) {
		String bookName = getBookName(srcFileName);
		String bookPath = txtPath() + "/" + bookName;
		
		SplitTxt.splitTxt(bookName, srcFileName, bookPath);
		return bookPath;
	}
	
	private String txtPath() {
		// txt目录
		String path = bookCacheRootPath() + "/txts";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
		return path;
	}
}
