/*
 * Keeps the library list of books found under a save folder and fills in their metadata. loadBooks
 * scans the folder tree for epub, txt and html files, then swaps in any saved entry from
 * er-bookinfo.dat whose path matches. If any entry is still not loaded, one background thread
 * opens each such book through BookCaches and BookModel. Every five newly loaded books, that
 * thread saves the list and posts progress to the main looper; at the end it clears m_task so
 * another load may start. createInstance must run before instance() returns a manager.
 */
package com.zensara.easyread.reader.bookManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zensara.easyread.book.bookItem.Book;
import com.zensara.easyread.book.model.BookModel;
import com.zensara.easyread.reader.bookManager.BookInfo.BookType;
import com.zensara.easyread.util.fileutil.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@SuppressLint("DefaultLocale")
public class BookManager {
	
	private static BookManager g_bookManager = null;
	public static BookManager instance() {
		return g_bookManager;
	}
	public static BookManager createInstance(Context context) {
		if (g_bookManager == null) {
			g_bookManager = new BookManager(context);
		}
		return g_bookManager;
	}
	
	public static interface LoadBookInfoListener {
		public abstract void OnBookInfoLoaded(int progress);
	}
	
	/**
	 * Runs on the main thread through m_hander. progress is the index of the book just processed,
	 * or -1 when the list is ready or the background load has ended.
	 */
	class NotifyLoadProgress implements Runnable {
		private int m_progress = 0;
		public NotifyLoadProgress(int progress) { 
			m_progress = progress;
		}		
		@Override
		public void run() {
			if (m_listener != null) {
				m_listener.OnBookInfoLoaded(m_progress);
			}
		}
		
	}
	
	class LoadRunnable implements Runnable {
		private List<BookInfo> m_bookInfos;
		
		public LoadRunnable(List<BookInfo> bookInfos) {
			m_bookInfos = bookInfos;
		}
				
		@Override
		public void run() {
			doLoadInfos(m_bookInfos);
		}
	}
	
	/**
	 * Each execute starts a fresh thread; m_thread keeps only the latest one.
	 */
	class LoadTask implements Executor {
		private Thread  m_thread;
		
		@Override
		public void execute(Runnable command) {
			m_thread = new Thread(command);
			m_thread.start();
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	private List<BookInfo> m_bookInfos;
	private String m_savePath = "";
	private LoadTask m_task;
	private Context m_context;
	private Handler m_hander;
	private LoadBookInfoListener m_listener;
	
	private BookCaches m_bookCaches;
	
	private BookManager(Context context) {
		m_context = context;
		m_listener = null;
		m_bookCaches = new BookCaches(context);
		m_bookInfos = new ArrayList<BookInfo>();
		setSavePath(FileUtil.sdCardDir(m_context)+"/books");
	}
	
	public void setLoadInfoListener(LoadBookInfoListener listener) {
		m_listener = listener;
	}
	
	public BookCaches bookCaches() {
		return m_bookCaches;
	}
	
	public void reload() {
		loadBooks();
	}
	
	public String savePath() {
		return m_savePath;
	}
	
	public void setSavePath(String savePath) {
		// The list is reloaded only when a listener is set, so the call from the constructor just
		// creates the folder.
		if (savePath != null && !m_savePath.equals(savePath)) {
			m_savePath = savePath;
			FileUtil.makeDir(m_savePath);
			
			if (m_listener != null) {
				loadBooks();
			}
		}
	}
	
	public String savePathByType(BookType bookType) {
		String subPath;
		switch (bookType) {
		case BOOK_TYPE_EPUB:
			subPath="epub";
			break;
		case BOOK_TYPE_HTML:
			subPath="html";
			break;
		case BOOK_TYPE_TXT:
			subPath="txt";
			break;
		default:
			subPath="other";
			break;
		}
		String path = m_savePath + "/" + subPath;
		FileUtil.makeDir(path);
		return path;
	}
	
	public int bookCount() {
		return m_bookInfos.size();
	}
	
	public BookInfo bookInfo(int index) {
		return (index>=0 && index<m_bookInfos.size()) ? m_bookInfos.get(index) : null;
	}
	
	/**
	 * Linear search by exact path. It also replaces a null language with "" on the entry it
	 * returns.
	 */
	public BookInfo bookInfo(String bookPath) {
		BookInfo rtv = null;
		for (int j=0; j < m_bookInfos.size(); ++j) {
			if (bookPath.equals(m_bookInfos.get(j).path)) {
				rtv = m_bookInfos.get(j);
				if (rtv.language == null) {
					rtv.language = "";
				}
				break;
			}
		}
		return rtv;
	}
	
	public List<BookInfo> bookInfos() {
		return m_bookInfos;
	}
	
	/**
	 * Removes the cache and index folders, then the book file, then rewrites er-bookinfo.dat
	 * without the entry. A path not in the list changes nothing.
	 */
	public void removeBook(String bookFileName) {
		for (int j=0; j < m_bookInfos.size(); ++j) {
			if (bookFileName.equals(m_bookInfos.get(j).path)) {
				m_bookCaches.remove(bookFileName);
				FileUtil.delFile(bookFileName);
				m_bookInfos.remove(j);
				saveInfos(m_bookInfos);
				break;
			}
		}
	}
	
	private void loadBooksInPath(String path, boolean recursively) {
		String pathName = path;
		// pathName is the folder's own name, used below to accept an html file named after its
		// folder.
		int pos = path.lastIndexOf("/");
		if (pos >= 0) {
			pathName = path.substring(pos + 1);
		}
		
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++ ) {
				File file = files[i];
				
				if (file.isFile() && !file.isHidden() && !file.getName().equals("er-bookinfo.dat")) {
					if (isEbook(file.getName())) {
						boolean skip = false;
						String filename = file.getName();
						if (isHtmlFile(filename)) {
							pos = filename.lastIndexOf(".");
							if (pos >= 0) {
								filename = filename.substring(0, pos);
							}
							
							// Example: in folder "_12345", the files "index.htm", "Default.html"
							// and "_12345.html" are listed, while "chapter1.html" is skipped.
							if (!filename.equalsIgnoreCase("default") && 
								!filename.equalsIgnoreCase("index") && 
								!filename.equals(pathName)) {
								skip = true;
							}
						}
						if (!skip) {
							BookInfo bookInfo = new BookInfo();
							bookInfo.path = file.getAbsolutePath();
							bookInfo.title = file.getName();
							m_bookInfos.add(bookInfo);
						}
					}
				} else if (file.isDirectory()) {
					loadBooksInPath(file.getAbsolutePath(), recursively);
				}
			}
		}
	}
	
	private boolean isEbook(String fileName) {
		String s = fileName.toLowerCase();
		return s.endsWith(".epub") || s.endsWith(".html") || s.endsWith(".htm") || s.endsWith(".txt");
	}
	
	private boolean isHtmlFile(String fileName) {
		String s = fileName.toLowerCase();
		return s.endsWith(".html") || s.endsWith(".htm");
	}
	
	private void loadBooks() {
		// While a background load runs, m_task is non-null, so a reload request is ignored rather
		// than queued.
		if (m_task == null) {
			// A new list object is assigned, so a caller still holding the list from bookInfos()
			// keeps the previous entries.
			m_bookInfos = new ArrayList<BookInfo>();
			loadBooksInPath(savePath(), true);
			
			if (m_bookInfos.size() > 0) {
				int loadedCount = 0;
				
				List<BookInfo> saveInfos = loadInfos();
				if (saveInfos != null) {
					for (int i=0; i<m_bookInfos.size(); ++i) {
						BookInfo info = m_bookInfos.get(i);
						for (int j=0; j<saveInfos.size(); ++j) {
							BookInfo saveInfo = saveInfos.get(j);
							if (info.path.equals(saveInfo.path)) {
								// The saved entry replaces the scanned one, bringing back title,
								// cover and loaded state. Paths missing from the file stay as bare
								// entries titled with the file name.
								m_bookInfos.set(i, saveInfo);
								if (saveInfo.isLoaded) {
									++loadedCount;
								}
								break;
							}
						}
					}	
					saveInfos.clear();
				}
				
				if (m_listener != null) {
					m_listener.OnBookInfoLoaded(-1);				
				}
				
				// Example: 8 books found with 6 already loaded gives 6 < 8, so the background load
				// starts. If all 8 are loaded, no thread runs.
				if (loadedCount < m_bookInfos.size()) {
					asyncLoadInfo();
				}
			}
		}
	}
	
	private void asyncLoadInfo() {
		if (m_task == null) {
			List<BookInfo> bookInfos = new ArrayList<BookInfo>();
			// The thread works on a copy of the list, but the copy holds the same BookInfo
			// objects. Metadata filled in there therefore shows up in m_bookInfos.
			bookInfos.addAll(m_bookInfos);
			
			m_task = new LoadTask();
			m_task.execute(new LoadRunnable(bookInfos));
		}
	}
	
	private boolean saveInfos(List<BookInfo> bookInfos) {
		boolean bSaved = false;
		
		String indexPath = m_savePath;
		if (indexPath.length() != 0) {
			String infoFileName = indexPath + "/er-bookinfo.dat";
			try {
				ObjectOutput out;
				// Writes the whole list as one object, overwriting the previous file.
				out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(infoFileName)));
				out.writeObject(bookInfos);
				out.flush();
				out.close();
				bSaved = true;
			} catch (FileNotFoundException e) { 
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		return bSaved;
	}
	
	private List<BookInfo> loadInfos() {
		// Stays null when the file is missing (caught without logging) or when reading fails.
		// loadBooks then keeps the bare scanned entries.
		List<BookInfo> bookInfos = null;
		
		String indexPath = m_savePath;
		if (indexPath.length() != 0) {
			String infoFileName = indexPath +"/er-bookinfo.dat";
			try {
				ObjectInput in;
				
				in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(infoFileName))) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Every class named in the stream must pass isBookInfoClass before it is
						// resolved. Otherwise reading stops with InvalidClassException, which is
						// caught below and leaves the result null.
						if (!isBookInfoClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "unexpected class in book info");
						}
						return super.resolveClass(desc);
					}
				};
				List<BookInfo> cached = (List<BookInfo>) in.readObject();
				if (cached != null) {
					bookInfos = cached;
				}
				in.close();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bookInfos;
	}
	
	private static boolean isBookInfoClass(String name) {
		String n = name;
		// Array descriptors are unwrapped. "[[I" leaves "I", a one-letter primitive type, which is
		// accepted. "[Ljava.lang.String;" leaves "java.lang.String", which is then checked against
		// the prefixes.
		if (n.startsWith("[")) {
			while (n.startsWith("[")) {
				n = n.substring(1);
			}
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		return n.startsWith("com.zensara.easyread.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}
	
	private void doLoadInfos(List<BookInfo> bookInfos) {
		int  loadedCount = 0;
		
		for (int i=0; i<bookInfos.size(); ++i) {
			BookInfo info = bookInfos.get(i); 
			if (!info.isLoaded) {
				getBookInfo(info);
				++loadedCount;
			}
			
			// Example: with 12 unloaded books, the list is saved and progress posted after the 5th
			// and 10th. The final save below covers the last two.
			if (loadedCount > 0 && loadedCount % 5 == 0) {
				saveInfos(bookInfos);
				notifyLoaded(i);
			}
		}
		
		if (loadedCount > 0) {
			saveInfos(bookInfos);
		}
		
		notifyLoaded(-1);
		m_task = null;
	}
	
	private void notifyLoaded(int progress) {
		if (m_hander == null) {
			// Created lazily on the main looper, so listener callbacks run on the main thread even
			// though this is called from the load thread.
			m_hander = new Handler(m_context.getMainLooper());
		}
		NotifyLoadProgress notify = new NotifyLoadProgress(progress);
		m_hander.post(notify);
	}
			
	private boolean getBookInfo(BookInfo bookInfo) {
		boolean result = false;
	
		String bookType = m_bookCaches.getBookType(bookInfo.path);
		// For epub and txt, this unzips or splits the book into its cache before opening; other
		// types are opened from the original path.
		String bookPath = m_bookCaches.bookCachePath(bookInfo.path, bookType);
		if (bookPath != null) {
		    BookModel bookModel = new BookModel();
		    Book book = bookModel.openBook(bookPath, bookType);
		    if (book != null) {
		    	String title = book.title();
		    	// A book without a title counts as failed and keeps isLoaded false, so it is tried
		    	// again on the next load.
		    	if (title != null) {
		    		bookInfo.title = title;
		    		bookInfo.cover = book.cover();
		    		bookInfo.author = book.author();
		    		bookInfo.publisher = book.publisher();
		    		bookInfo.language = book.language();
		    		bookInfo.isLoaded = true;
		    		result = true;
		    	} else {
		    		Log.e("test", "get book info failed:" + bookPath);
		    	}
		    	book.close();
		    } else {
		    	Log.e("test", "open book info failed:" + bookPath);
		    }
		}
		return result;
	}
}
