/*
 * Supplies one KrecordFragment per record to a ViewPager, using the book id, krid and record id
 * from the host activity's intent extras. The page count comes from the same list KrecordFragment
 * indexes: the notebook list when the book id equals the notebook id, the book list for other
 * books, or the knowledge-base list when there is no book id. For books whose kbiid is 2, it loads
 * a separate no-decoration list and stores it in KrecordDetailModel, so fragments given
 * noDecoration read that same list. getInitPageIndex finds the page of the record the intent asked
 * for.
 */
package com.zensara.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zensara.database.books.Book;
import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.KbaseKrecords;
import com.zensara.database.krecord.NotebookKrecords;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordDetailModel;
import com.zensara.model.krecord.KrecordModel;

public class KrecordViewPagerAdapter extends FragmentStatePagerAdapter {

	private Context mContext;

	private String mBkid;
	private String mKrid;
	/**
	 * Integer record id matched against the book list; mKrid is matched against the notebook and
	 * knowledge-base lists.
	 */
	private int mKriid;
	private boolean mNoDecoration = false;
	private BookKrecords mBookKrecords;

	public KrecordViewPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	public KrecordViewPagerAdapter(FragmentManager fragmentManager,
			Context context) {
		super(fragmentManager);
		mContext = context;
		// The context is cast to Activity, so this constructor needs an activity to read the
		// intent extras from.
		Bundle args = ((Activity) context).getIntent().getExtras();
		if (args != null) {
			mBkid = args.getString("bkid");
			mKrid = args.getString("krid");
			mKriid = args.getInt("krecord", 0);
		}

		// If the book is not found, mBookKrecords stays null and a non-notebook book gets a count
		// of 0.
		Book book = BookModel.instance().getBook(mBkid);
        if (book != null) {
            mNoDecoration = book.kbiid == 2;
            if (mNoDecoration) {
                mBookKrecords = KrecordModel.instance().getBookKrecords(mBkid, 0, 0, 0, true);
                KrecordDetailModel.instance().mBookKrecordsNoDecoration = mBookKrecords;
            } else {
                mBookKrecords = KrecordDetailModel.instance().mBookKrecords;
            }
        }
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment = null;
		Bundle args = new Bundle();
		// The book id is forwarded only when it is non-empty, which makes the fragment choose the
		// knowledge-base list otherwise.
		if (mBkid != null && mBkid.length() > 0) {
			args.putString("bkid", mBkid);
		}

		int count = getCount();
		if (count > 0) {
			int pageIndex = 0;
			// An out-of-range position falls back to page 0; with a count of zero no fragment is
			// created and null is returned.
			if (i >= 0 && i < count) {
				pageIndex = i;
			}
			args.putInt("krIndex", pageIndex);

			args.putBoolean("noDecoration", mNoDecoration);

			fragment = KrecordFragment.instantiate(mContext,
					KrecordFragment.class.getName(), args);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mBkid != null && mBkid.length() > 0) {
			if (mBkid.compareToIgnoreCase(BookModel.instance().noteBookId()) == 0) {
				NotebookKrecords krecordIdInfo = KrecordDetailModel.instance().mNotebookKrecords;
				count = krecordIdInfo.ids.size();
			} else {
				count = mBookKrecords != null ? mBookKrecords.ids.size() : 0;
			}
		} else {
			KbaseKrecords krecordIdInfo = KrecordDetailModel.instance().mKbaseKrecords;
			count = krecordIdInfo.ids.size();
		}

		return count;
	}

	/**
	 * pageIndex starts at -1 and rises with each entry checked, so a match at the third entry
	 * returns 2. Without a match, or without a book list for a book, the result is -1.
	 */
	public int getInitPageIndex() {
		int pageIndex = -1;
		boolean found = false;

		if (mBkid != null && mBkid.length() > 0) {
			if (mBkid.compareToIgnoreCase(BookModel.instance().noteBookId()) == 0) {
				NotebookKrecords noteKrecordIdInfo = KrecordDetailModel.instance().mNotebookKrecords;
				for (NotebookKrecords.Info i : noteKrecordIdInfo.ids) {
					pageIndex++;
					if (mKrid != null && i.krid.compareToIgnoreCase(mKrid) == 0) {
						found = true;
						break;
					}
				}
				if (!found) {
					pageIndex = -1;
				}
			} else if (mBookKrecords != null) {
				for (Integer i : mBookKrecords.ids) {
					pageIndex++;
					if (i.intValue() == mKriid) {
						found = true;
						break;
					}
				}
				if (!found) {
					pageIndex = -1;
				}
			}
		} else {
			KbaseKrecords krecordIdInfo = KrecordDetailModel.instance().mKbaseKrecords;
			for (KbaseKrecords.Info i : krecordIdInfo.ids) {
				pageIndex++;
				if (mKrid != null && i.krid.compareToIgnoreCase(mKrid) == 0) {
					found = true;
					break;
				}
			}
			if (!found) {
				pageIndex = -1;
			}
		}

		return pageIndex;
	}

}
