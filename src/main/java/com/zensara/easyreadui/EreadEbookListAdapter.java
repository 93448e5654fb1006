/*
 * Supplies book rows for a list view, showing either every book BookManager knows or only the
 * books whose path is in the favourites model. initData stores the filter, registers a load
 * listener and loads the favourites. For all books it then reloads; for favourites it refreshes
 * from the books already loaded, and only if any exist. refresh copies the book list, drops books
 * that are not favourites when filtering, sorts by title and notifies the view. Until refresh
 * runs, mBookInfos is null and getCount reports zero rows.
 */
package com.zensara.easyreadui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zensara.easyread.reader.bookManager.BookInfo;
import com.zensara.easyread.reader.bookManager.BookManager;
import com.zensara.pref.Pref;
import com.zensara.theme.Theme;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class EreadEbookListAdapter extends BaseAdapter {
	public static int FILTER_ALL = 0;
	public static int FILTER_FAV = 1;
	
    private Context mContext;
    private List<BookInfo> mBookInfos;
	/**
	 * Selects refresh's behaviour: FILTER_ALL keeps every book, and FILTER_FAV keeps only paths
	 * found in mFavModel.
	 */
	private int mFilter = FILTER_ALL;
	private EbookFavModel mFavModel;

    public EreadEbookListAdapter(Context context) {
    	mContext = context;
    }
    
    public void initData(int filter) {
    	mFilter = filter;
    	
    	BookManager bookManager = BookManager.createInstance(mContext);
		bookManager.setLoadInfoListener(new BookManager.LoadBookInfoListener() {
			@Override
			public void OnBookInfoLoaded(int errno) {
				// The list is rebuilt only when the callback reports a negative errno; other
				// values leave the current rows unchanged.
				if(errno < 0) {	
					refresh();
				}
			}
		});
		
		// The favourites model is loaded before the FAV branch below can call refresh, which
		// depends on mFavModel.find.
		mFavModel = new EbookFavModel();
		mFavModel.load(Pref.instance().getFavEbooksPath());
		mFavModel.setRootDir(bookManager.savePath());
		
    	if(mFilter == FILTER_ALL) {
	    	bookManager.reload();
    	}
    	else if(mFilter == FILTER_FAV) {
	    	// In favourites mode no reload is started; with zero books loaded, mBookInfos stays
	    	// null and the list shows no rows.
	    	if(bookManager.bookCount() > 0) {
	    		refresh();
	    	}
    	}
    }
    
    private void refresh() {
    	// Copying into a new ArrayList lets this method remove and sort entries without altering
    	// BookManager's own list.
    	mBookInfos = new ArrayList<BookInfo>(BookManager.instance().bookInfos());
    	if(mFilter == FILTER_FAV) {		//filter out un-fav'ed books
    		for(int i=0; i< mBookInfos.size(); i++) {
    			BookInfo info = mBookInfos.get(i);
    			if(mFavModel.find(info.path) == -1) {
    				mBookInfos.remove(i);
    				// Stepping i back after a removal stops the next element from being skipped.
    				// For example, removing index 2 of 5 shifts the old index 3 into slot 2, and
    				// the next pass checks slot 2 again.
    				i--;
    			}
    		}
    	}
    	
    	// Sort by book title
    	if(mBookInfos.size() > 1) {
    		// A collator for Locale.CHINA orders titles by that locale's collation rules rather
    		// than by raw character codes.
    		final Collator cmp = Collator.getInstance(Locale.CHINA);
    		Collections.sort(mBookInfos, new Comparator<BookInfo>() {
    			public int compare(BookInfo arg0, BookInfo arg1) {
                    return cmp.compare(arg0.title, arg1.title);
                }
    		});
    	}
    	
    	notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
    	int count = 0;
    	if(mBookInfos != null) {
    		count = mBookInfos.size();
    	}
        return count;
    }

    @Override
    public Object getItem(int pos) {
    	BookInfo info = null;
    	if(mBookInfos != null) {
    		info = mBookInfos.get(pos);
    	}
        return info;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        BookInfo bookInfo = mBookInfos.get(pos);
        
        EbookListItem view;
        // A recycled row is cast back to EbookListItem; every field is set again below, so nothing
        // from the row's earlier book remains.
        if (convertView != null) {
        	view = (EbookListItem)convertView;
        }
        else {
        	view = new EbookListItem(mContext);
        	view.setBookPath(bookInfo.path);
        }
        view.setBookPath(bookInfo.path);
        view.setBookInfo(bookInfo);
        view.setFavModel(mFavModel);
        view.updateUI();
        
        // The theme is applied on every call, so recycled rows are styled again too.
        Theme.stylizeView(view);
        return view;
    }


}
