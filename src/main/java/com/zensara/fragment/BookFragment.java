package com.zensara.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensara.controller.downloader.ImageFileDownloader;
import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.iamgetrimmer.ImageTrimmer;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.MarkWidget;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordListAdapter;
import com.zensara.model.krecord.NoteListAdapter;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.customview.CheckItemNotifyListener;
import com.zensara.view.question.QaPicView;

import java.util.Observable;
import java.util.Observer;

/**
 * The records of a book or of the notebook (argument "bkid"), a page at a time; a tap opens the
 * record viewer on that record, the mark button the mark menu. A picture record's row shows its
 * thumbnail once the picture has come down and been trimmed.
 */
public class BookFragment extends ErFragment implements CheckItemNotifyListener, Observer
{
	private String mBkid;
	private BaseAdapter mAdapter;
	private MarkWidget.Popup mMarkMenu;

	@Override
	protected void initArgs()
	{
		// No arguments or no "bkid" gives "".
		mBkid = getArguments() == null ? "" : getArguments().getString("bkid", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.book_fragment, container, false);
		// The notebook and a book use different adapters. loadMore and onItemClick tell them apart
		// by their type.
		boolean notebook = BookModel.instance().isNotebook(mBkid);
		((TextView) mRootView.findViewById(R.id.book_title)).setText(notebook ? getString(R.string.notebook_title)
				: BookModel.instance().bookFullNameById(mBkid));
		if (notebook)
		{
			NoteListAdapter adapter = new NoteListAdapter(getActivity());
			adapter.setListener(this);
			adapter.load();
			mAdapter = adapter;
		}
		else
		{
			KrecordListAdapter adapter = new KrecordListAdapter(getActivity(), mBkid, 255, "", false);
			adapter.setListener(this);
			adapter.load();
			mAdapter = adapter;
		}
		ListView list = (ListView) mRootView.findViewById(R.id.book_records);
		list.setAdapter(mAdapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int state)
			{
			}

			public void onScroll(AbsListView view, int first, int visible, int total)
			{
				// total > 0 keeps an empty list from asking for more. More is loaded once the last
				// row is in view.
				if (total > 0 && first + visible >= total)
					loadMore();
			}
		});
		mMarkMenu = new MarkWidget.Popup(getActivity())
		{
			// a rank or the notebook changed: the rows show it
			@Override
			public void onButtonClicked(int id)
			{
				super.onButtonClicked(id);
				// The rows are redrawn after the popup has applied the change.
				mAdapter.notifyDataSetChanged();
			}
		};
		// Paired with deleteObserver in onDestroyView. The observers must be dropped there, or a
		// destroyed view keeps getting notices.
		ImageFileDownloader.instance().addObserver(this);
		ImageTrimmer.instance().addObserver(this);
		return mRootView;
	}

	@Override
	public void onDestroyView()
	{
		ImageFileDownloader.instance().deleteObserver(this);
		ImageTrimmer.instance().deleteObserver(this);
		super.onDestroyView();
	}

	/**
	 * A row's picture came down: its thumbnail is made; a thumbnail was made: the rows show it.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		// The only observables are the trimmer and the downloader, so anything else is taken as a
		// download whose data is a StaticFileDownLoadNotify.
		if (observable == ImageTrimmer.instance())
			mAdapter.notifyDataSetChanged();
		else if (((StaticFileDownLoadNotify) data).downloadSuccess && getActivity() != null)
			QaPicView.getImageForListType(getActivity(), ((StaticFileDownLoadNotify) data).krecord);
	}

	private void loadMore()
	{
		if (mAdapter instanceof NoteListAdapter)
			((NoteListAdapter) mAdapter).loadMore();
		else
			((KrecordListAdapter) mAdapter).loadMore();
	}

	/**
	 * The record viewer on the tapped record: the list's records are handed on, the record's
	 * place in them goes with the extras.
	 */
	@Override
	public void onItemClick(KrecordListItem item)
	{
		// The adapter's records are made the current list before the viewer starts, so the viewer
		// pages through the same records.
		if (mAdapter instanceof NoteListAdapter)
			((NoteListAdapter) mAdapter).setCurrentKrecordList();
		else
			((KrecordListAdapter) mAdapter).setCurrentKrecordList();
		Krecord krecord = item.getKrecord();
		startActivity(new Intent(getActivity(), ErFragmentActivity.class)
				.putExtra("className", KrecordViewPagerFragment.class.getName()).putExtra("noTitle", true)
				.putExtra("bkid", mBkid).putExtra("krid", krecord.krid).putExtra("krecord", krecord.id));
	}

	@Override
	public void onMarkButtonClick(View view, Handler handler, Krecord krecord)
	{
		mMarkMenu.onMenuButtonClicked(view, handler, krecord);
	}

	@Override
	public void onMaxCheckedItemsReached()
	{
	}

	@Override
	public void setCheckItemCount(int count)
	{
	}

	@Override
	public void loadDataFinish()
	{
		mAdapter.notifyDataSetChanged();
	}
}
