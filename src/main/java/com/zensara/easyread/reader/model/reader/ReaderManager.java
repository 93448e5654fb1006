/*
 * Process-wide registry of readers. It builds each DefaultReader from a page splitter, gives it
 * the next sequential id starting at 1, and keeps it in a SparseArray keyed by that id until
 * release removes it.
 */
package com.zensara.easyread.reader.model.reader;

import android.util.SparseArray;

import com.zensara.easyread.reader.model.splitter.PageSplitter;

public class ReaderManager {
	private static ReaderManager g_readerManager = null;
	private SparseArray<DefaultReader> m_readers;
	private int m_id;

	/**
	 * Created lazily on first call, with no synchronization around the null check.
	 */
	public static ReaderManager instance() {
		if(g_readerManager == null) {
			g_readerManager = new ReaderManager();
		}
		return g_readerManager;
	}
	
	public Reader create(PageSplitter splitter) {
		// Post-increment, so the first reader gets id 1, the next id 2, and so on; ids are not
		// reused after release.
		DefaultReader reader = new DefaultReader(m_id ++, splitter);
		m_readers.put(reader.id(), reader);
		return reader;
	}
	
	/**
	 * Only removes the registry entry; the reader itself is not closed here.
	 */
	public void release(Reader reader) {
		m_readers.remove(reader.id());
	}
	
	private ReaderManager() {
		m_readers = new SparseArray<DefaultReader>();
		m_id = 1;
	}
}
