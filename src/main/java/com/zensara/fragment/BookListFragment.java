/*
 * Lists books and book-app folders and opens or downloads the chosen book. At the top level, the
 * grid shows the root app's children and the list shows the current kbase's books under the all,
 * favourites or used filter. With "bkid", the list shows that book's sub-books; with "appId", the
 * found app is loaded and its children go to the grid, or to the list when it is a book app.
 * Tapping a folder, or a book with sub-books, opens a new screen of this fragment, and PackModel
 * is watched from onCreateView until onDestroy.
 */
package com.zensara.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.database.base.EasyRoteBaseDef.DataBaseQuery;
import com.zensara.database.books.Book;
import com.zensara.database.books.BookBase;
import com.zensara.database.books.Pack;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.model.apps.BookappItem;
import com.zensara.model.apps.BookappItemType;
import com.zensara.model.apps.BookappModel;
import com.zensara.model.apps.GradientAdapter;
import com.zensara.model.books.BookListAdapter;
import com.zensara.model.books.BookModel;
import com.zensara.model.books.PackModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.user.UserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The book list: the book apps and the books of the current kbase (all, favourites or last used);
 * with the argument "bkid", a book's sub-books; with "appId", a book app's folders or books.
 * Choosing a book whose pack is here makes it the current book; else its row downloads the pack,
 * and the user is told when it can't (a login is needed) or when the download fails.
 */
public class BookListFragment extends ErFragment implements Observer
{
	private BookListAdapter mAdapter;
	private String mBkid;
	private String mAppId;

	@Override
	protected void initArgs()
	{
		Bundle args = getArguments();
		// Both stay null when absent; which one is set chooses the screen's mode.
		mBkid = args == null ? null : args.getString("bkid");
		mAppId = args == null ? null : args.getString("appId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.book_list_fragment, container, false);
		// The observer is removed in onDestroy, not when the view goes, so a notice may arrive
		// without an activity; update checks for that.
		PackModel.instance().initPackModel();
		PackModel.instance().addObserver(this);

		BookappItem app = BookappModel.instance().getRootItem();
		if (mAppId != null)
		{
			app = BookappModel.instance().find(mAppId);
			app.load();
		}
		List<BookappItem> folders = new ArrayList<BookappItem>();
		ArrayList<String> books = new ArrayList<String>();
		// With a bkid nothing goes to the grid or to the book ids, so the grid is empty on that
		// screen.
		if (mBkid == null && app.children() != null)
			for (BookappItem child : app.children())
				if (mAppId != null && app.type() == BookappItemType.APPITEM_BOOK)
					books.add(child.id());
				else
					folders.add(child);
		GridView apps = (GridView) mRootView.findViewById(R.id.booklist_apps);
		apps.setAdapter(new GradientAdapter(getActivity(), folders));
		// The tapped folder opens as a new screen keyed by its app id.
		apps.setOnItemClickListener((parent, view, position, id) -> open("appId", folders.get(position).id()));

		if (mAppId != null)
			mAdapter = new BookListAdapter(getActivity(), BookListAdapter.BOOK_FILTER_ALL, books);
		else
			showFilter(DataBaseQuery.BOOK_FILTER_ALL);
		mRootView.findViewById(R.id.booklist_all).setOnClickListener(v -> showFilter(DataBaseQuery.BOOK_FILTER_ALL));
		mRootView.findViewById(R.id.booklist_fav).setOnClickListener(v -> showFilter(DataBaseQuery.BOOK_FILTER_FAV));
		mRootView.findViewById(R.id.booklist_used).setOnClickListener(v -> showFilter(DataBaseQuery.BOOK_FILTER_USED));
		// The filter buttons show only on the top-level screen, where neither argument is set.
		mRootView.findViewById(R.id.booklist_filters).setVisibility(mAppId == null && mBkid == null ? View.VISIBLE : View.GONE);
		showBooks();
		return mRootView;
	}

	private void showFilter(int filter)
	{
		// Each filter builds a fresh adapter; the list's click handler reads mAdapter at tap time,
		// so it always uses the newest one.
		mAdapter = new BookListAdapter(getActivity(), filter, null);
		if (mBkid != null)
			mAdapter.setBook(BookModel.instance().getBook(mBkid));
		else
			mAdapter.setKbid(KbaseModel.instance().getCurKbiid());
		showBooks();
	}

	private void showBooks()
	{
		// Returns before loading the adapter when the view is not made yet.
		if (mRootView == null)
			return;
		ListView list = (ListView) mRootView.findViewById(R.id.booklist_books);
		mAdapter.loadBookList();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener((parent, view, position, id) -> choose((BookBase) mAdapter.getItem(position)));
	}

	private void open(String key, String value)
	{
		Bundle args = new Bundle();
		args.putString(key, value);
		startActivity(new Intent(getActivity(), ErFragmentActivity.class).putExtra("className", BookListFragment.class.getName())
				.putExtra("args", args).putExtra("title", getString(R.string.booklist_title)));
	}

	/**
	 * A book with sub-books opens them; one whose pack is here becomes the current book; else
	 * its pack downloads.
	 */
	void choose(BookBase chosen)
	{
		if (chosen == null)
			return;
		if (chosen.hasChildBook())
		{
			open("bkid", chosen.bkid);
			return;
		}
		Book book = BookModel.instance().getBook(chosen.bkid);
		// validPkid picks the book's pack id; if that pack exists, the book becomes current, is
		// added to the used books, and the screen closes.
		int pkid = Database.instance().Packs().validPkid(book);
		// When startDownload refuses, the message depends on the session: a user logged in online
		// sees a download failure, any other user is told the book needs a login.
		if (Database.instance().Packs().isPackExist(pkid))
		{
			UserModel.instance().setCurBkid(book.bkid);
			UserModel.instance().addUsedBook(book.bkid);
			getActivity().finish();
		}
		else if (!PackModel.instance().startDownload(pkid))
			Toast.makeText(getActivity(), SessionController.instance().isLoginOnline() ? R.string.record_download_failed
					: R.string.book_needs_login, Toast.LENGTH_LONG).show();
	}

	/**
	 * A pack's notice: if its download failed, the user is told.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		// data carries the pack id as an Integer; an unknown id gives no pack and no message.
		Pack pack = PackModel.instance().getPackById((Integer) data);
		if (pack != null && pack.syncFlag == PackModel.SYNC_PACK_DOWNLOAD_FAILED && getActivity() != null)
			Toast.makeText(getActivity(), R.string.record_download_failed, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDestroy()
	{
		PackModel.instance().deleteObserver(this);
		// The adapter's book items are cleared when the fragment goes.
		if (mAdapter != null)
			mAdapter.clearBookItems();
		super.onDestroy();
	}
}
