/*
 * Supplies an Android list with book rows built from a list of book id strings, taken from one of
 * three sources: the child books of a set Book (paged 2000 at a time), a fixed id list given to
 * the constructor and optionally filtered by kbid, or a database query by kbid and filter
 * constant. loadBookList resets state and loads the first batch on the calling thread, and
 * loadMoreBooks appends later pages through LoadBookListTask. Each finished load calls
 * notifyDataSetChanged and then every registered BookListListener. Ids are resolved to books
 * through BookModel only when a row is bound, and created rows are kept so clearBookItems can
 * release them.
 */
package com.zensara.model.books;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.database.books.BookBase;
import com.zensara.model.user.UserModel;
import com.zensara.view.booklist.BookListBookItem;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mBkids;
	private int mKbid = 0;
    private int mFilter = 0;
    private int mPageSize = -1;
    private boolean mLoading = false;
    /**
     * Set when a load returns fewer ids than mPageSize; with a page size of -1 this never happens,
     * since no list size is below -1.
     */
    private Boolean mNoMoreData = false;
    /**
     * Every BookListBookItem created by getView, kept so clearBookItems can release them; recycled
     * views are not added again.
     */
    private List<BookListBookItem> mBookItems;
    private int mSelectedItem;
    private ArrayList<BookListListener> mListeners;
    private Book mBook; // 取child的
    private int mHeaderCount; // 包含header的view个数
    /**
     * When non-null and no book is set, ids come from this list instead of the database;
     * mFixedBooks caches the matching BookBase objects the first time a kbid filter is applied.
     */
    private ArrayList<String> mFixedBkids;
    private ArrayList<BookBase> mFixedBooks;

    public static final int BOOK_FILTER_INVALID = -1;
    public static final int BOOK_FILTER_ALL = 0;
    public static final int BOOK_FILTER_FAVORITE = 1;
    public static final int BOOK_FILTER_LASTUSED = 2;
    public static final int BOOK_FILTER_APPS = 3;
    public static final int BOOK_FILTER_NOTEBOOK = 4;
    public static final int BOOK_FILTER_CHILD = 5;
    public static final int BOOK_FILTER_EXTERNAL = 6;
    public static final int BOOK_FILTER_INSTALL = 7;
    
    /**
     * The constructor marks the adapter as loading on the caller's thread, loadData runs in the
     * background, and the ids are merged and listeners notified in onPostExecute on the main
     * thread. loadData uses mBkids.size() as the offset, so with 2000 ids held the next page
     * starts at 2000.
     */
    class LoadBookListTask extends AsyncTask<Void, Void, Integer> {
    	ArrayList<String> mMoreBooks;
    	
        LoadBookListTask() {
            super();
            mMoreBooks = null;
            mLoading = true;
        }

        @Override
        protected Integer doInBackground(Void... unused) {
            mMoreBooks = loadData();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mBkids == null) {
                mBkids = new ArrayList<String>();
            }
            if (mMoreBooks != null) {
                mBkids.addAll(mMoreBooks);
                // A short page ends paging: with a page size of 2000, a batch of 1500 ids sets
                // mNoMoreData, so hasMoreData returns false.
                if (mMoreBooks.size() < mPageSize) {
                    mNoMoreData = true;
                }
            }
            mLoading = false;
            notifyDataLoaded();
        }
    }

    public interface BookListListener {
    	public void onBookListLoaded();
    }
    
	@SuppressWarnings("unchecked")
	public BookListAdapter(Context context, int type, ArrayList<String> bkids) {
		super();
		mContext = context;
        mFilter = type;
        mFixedBkids = bkids;
        // Clearing the favorite-change flag here means checkUpdate reloads only for favorites
        // added or removed after this adapter was built.
        if (mFilter == BookListAdapter.BOOK_FILTER_FAVORITE) {
            BookModel.instance().resetFavOperation();
        }
        // mBook is still null here, so the page size starts at -1; the 2000 page size for child
        // lists takes effect only when setBook is called before loadBookList, whose resetData
        // recomputes it.
        resetData();
        mBookItems = new ArrayList<BookListBookItem>();
        mListeners = new ArrayList<BookListListener>();
    }

    public void setKbid(int kbid) {
        mKbid = kbid;
    } 

    public void setBook(Book book) {
        mBook = book;
    }
    
    private void resetData() {
        if (mBkids != null) {
            mBkids.clear();
            mBkids = null;
        }
        // Child lists of a book are paged 2000 at a time. Other lists use -1, which loadMoreBooks
        // treats as "no paging". mNoMoreData is cleared here.
        mPageSize = (mBook == null) ? -1 : 2000;
        mNoMoreData = false;
        mSelectedItem = -1;
        mLoading = false;
    }

    public boolean hasStableIds() {
        return false;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public Boolean hasMoreData() {
        return !mNoMoreData;
    }

    // check whether data updated. if so, update with latest models
    public void checkUpdate() {
        if ((mFilter == BOOK_FILTER_FAVORITE) && BookModel.instance().hasFavOperation()) {
            BookModel.instance().resetFavOperation();
            loadBookList(); // re-load data, otherwise it'll store stale data.
        } 
    }

    public void loadBookList() {
        // A call made while a load is in flight is ignored, not queued.
        if (!mLoading) {
            resetData(); // html中切换大类时，需要重新从第一本开始显示，所以除了重置offset还要reset数据。
            if (mBkids != null && mBkids.size() > 0) { // when switch books,it should reset data
                new LoadBookListTask().execute();
            } else {
                // The first batch is loaded synchronously, so the database query blocks the
                // calling thread until it returns.
                mLoading = true;
                ArrayList<String> books = loadData();
                if (mBkids == null) {
                    mBkids = new ArrayList<String>();
                }
                if (books != null) {
                    mBkids.addAll(books);
                    if (books.size() < mPageSize) {
                        mNoMoreData = true;
                    }
                }
                mLoading = false;
                notifyDataLoaded();
            }
        }
    }

    public void loadMoreBooks() {
        // Paging applies only when the last reset saw a set book; for kbid and fixed lists
        // mPageSize is -1 and no further load starts.
        if (!mLoading && mPageSize >= 0) {
            new LoadBookListTask().execute();
        }
    }

    private ArrayList<String> loadBookList(int kbid) {
        // The offset is the number of ids already held, 0 after a reset.
        int offset = (mBkids == null) ? 0 : mBkids.size();        
        return Database.instance().Books().getBookList(kbid, mFilter, offset, mPageSize);
    }

    private ArrayList<String> loadBookList(Book book) {
        int curoffset = (mBkids == null) ? 0 : mBkids.size();
        return Database.instance().Books().getBookList(book.bkid, curoffset, mPageSize);
    }

    private ArrayList<String> loadFixedBookList() {
        // The fixed list is delivered only on the first load; once mBkids exists this returns
        // null, so nothing is appended.
        if (mBkids == null) {
            if (mKbid <= 0) {
                // With no kbid the caller's list is returned as is and copied into mBkids by
                // addAll.
                return mFixedBkids;
            } else {
                // BookBase lookups are done once and reused across reloads, so a later change of
                // mKbid only re-filters the cached books.
                if (mFixedBooks == null) {
                    // init mFixedBooks data
                    mFixedBooks = new ArrayList<BookBase>();
                    for (int j = 0; j < mFixedBkids.size(); j++) {
                        String bkid = mFixedBkids.get(j);
                        mFixedBooks.add(BookModel.instance().getBook(bkid));
                    }
                }
                // filter by kbid
                ArrayList<String> books = new ArrayList<String>();
                for (int k = 0; k < mFixedBooks.size(); k++) {
                    BookBase book = mFixedBooks.get(k);
                    // Ids without a book or with another kbiid are dropped: fixed ids a, b, c
                    // where b has no book and c has a different kbiid yield just a.
                    if (book != null && mKbid == book.kbiid) {
                        books.add(book.bkid);
                    }
                }
                return books;
            }
        }
        return null;
    }

    private ArrayList<String> loadData() {
        ArrayList<String> results = null;
        // A set book takes precedence over a fixed list, and a fixed list over the kbid query.
        if (mBook == null) {
            if (mFixedBkids != null) {
                results = loadFixedBookList();
            } else {
                Log.d(getClass().getSimpleName(), "begin load booklist...");
                results = loadBookList(mKbid);
                Log.d(getClass().getSimpleName(), String.format("load booklist: %d loaded.", results.size()));
            }
        } else {
            results = loadBookList(mBook);
        }
        return results;
    }

    private void notifyDataLoaded() {
        this.notifyDataSetChanged();
        // Listeners run after the adapter refresh, so they see the new counts.
        for (BookListListener listener : mListeners) {
            listener.onBookListLoaded();
        }
    }

    public BookBase getSelectedItem() {
        BookBase book = null;
        if (mBkids != null) {
            // mSelectedItem is a list position that includes header rows: with 1 header and 10
            // ids, positions 1 to 10 map to a book, while 0 or 11 give null.
            if (mSelectedItem >= mHeaderCount && mSelectedItem < (mBkids.size()+mHeaderCount)) {
                book = (BookBase) getItem(mSelectedItem);
            }
        }
        return book;
    }

    public BookBase getSelectedItem(int pos) {
        BookBase book = null;
        // pos here is checked as a data index, so getBook is used directly.
        if (mBkids != null && pos >= 0 && pos < mBkids.size()) {
            book = getBook(pos);
        }
        return book;
    }

    public void setSelectedItem(int sel) {
        mSelectedItem = sel;
    }

    public int getAutoSelectedChildIndex(String selectedId) {
        int position = -1;
        // Returns the first index whose id equals selectedId, or -1 when no ids are loaded, the id
        // is empty, or no id matches.
        if (null == mBkids || selectedId.length() <= 0) {
            return position;
        }
        for (int i = 0; i < mBkids.size(); i++) {
            if (mBkids.get(i).equals(selectedId)) {
                position = i;
                break;
            }
        }
        return position;
    }

    public int getSelectedChildIndex(String selectedId) {
        int index = -1;
        // Same first-match search as getAutoSelectedChildIndex, returning a data index without any
        // header offset.
        if (mBkids == null || selectedId.length() <= 0) {
            return index;
        }
        for (int i = 0; i < mBkids.size(); i++) {
            if (mBkids.get(i).equals(selectedId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Ids, created rows (each released first), listeners and the context are all dropped; a row
     * created after this would receive a null context.
     */
    public void clearBookItems() {
        if (mBkids != null) {
            mBkids.clear();
            mBkids = null;
        }
        for (int i = 0; i < mBookItems.size(); i++) {
            BookListBookItem inst = mBookItems.get(i);
            inst.release();
        }
        mBookItems.clear();
        mListeners.clear();
        mContext = null;
    }

    public void setBookListListener(BookListListener listener) {
        mListeners.add(listener);
    }

    // return null if not found
    private BookBase getBook(int pos) {
        BookBase book = null;
        if (mBkids != null) {
            if (pos >= 0 && (pos < mBkids.size())) {
                // Books are resolved through BookModel's cache, so an id with no matching book
                // yields null.
                book = BookModel.instance().getBook(mBkids.get(pos));
            }
        }
        return book;
    }

    public int getDataCount() {
        int count = 0;
        if (mBkids != null) {
            count = mBkids.size();
        }
        return count;
    }
    
    public void setHeaderCount(int count) {
    	mHeaderCount = count;
    }

	public int getCount() {
        int count = 0;
        if (mBkids != null) {
        	count = mBkids.size();
        	// For a child list the count is the book's itemCount when larger than the ids loaded:
        	// itemCount 5000 with 2000 ids loaded reports 5000, and for positions 2000 and above
        	// getBook returns null, so getView skips updating those rows.
        	if ((mBook != null) && (mBook.itemCount > count)) {
        		count = mBook.itemCount;
        	}
        }
        return count;
    }

	public Object getItem(int pos) {
		BookBase book = null;
        // Converts a list position to a data index by removing headers: 2 headers and position 5
        // give id index 3.
        book = getBook(pos - mHeaderCount);
        return book;
    }

    /**
     * With hasStableIds false, the position itself serves as the id.
     */
    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
    	BookListBookItem view;
        // convertView is cast to a BookListBookItem; only newly built rows are tracked in
        // mBookItems.
        if (null != convertView) {
            view = (BookListBookItem) convertView;
        } else {
        	BookListBookItem inst = new BookListBookItem(mContext);
            mBookItems.add(inst);
            view = inst;
        }
        BookBase book = getBook(pos);
        if (null != book) {
        	view.updateContentByBook(book, mFilter);
            // The row matching the user's current book id is flagged and every other bound row is
            // explicitly unflagged, because a recycled view keeps the flag of the row it last
            // showed.
            String curBookId = UserModel.instance().getCurBkid();
            if (book.bkid.equals(curBookId)) {
            	view.setCurrentBook(true);
            } else {
            	view.setCurrentBook(false);
            }
        }
        return view;
    }
}
