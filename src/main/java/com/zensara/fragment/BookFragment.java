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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.MarkWidget;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordListAdapter;
import com.zensara.model.krecord.NoteListAdapter;
import com.zensara.view.booklist.KrecordListItem;
import com.zensara.view.customview.CheckItemNotifyListener;

/**
 * The records of a book or of the notebook (argument "bkid"), a page at a time; a tap opens the
 * record viewer on that record, the mark button the mark menu.
 */
public class BookFragment extends ErFragment implements CheckItemNotifyListener, MarkWidget.MarkListener
{
	private String mBkid;
	private BaseAdapter mAdapter;
	private PopupWindow mMarkMenu;
	private MarkWidget mMarkWidget;

	@Override
	protected void initArgs()
	{
		mBkid = getArguments() == null ? "" : getArguments().getString("bkid", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.book_fragment, container, false);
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
				if (total > 0 && first + visible >= total)
					loadMore();
			}
		});
		mMarkWidget = new MarkWidget(getActivity());
		mMarkWidget.setMarkListener(this);
		mMarkMenu = new PopupWindow(mMarkWidget, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		return mRootView;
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
		mMarkWidget.setKrecord(krecord);
		mMarkWidget.setHandler(handler);
		mMarkWidget.setClickedView(view);
		mMarkMenu.showAsDropDown(view);
	}

	@Override
	public void onCloseClicked()
	{
		mMarkMenu.dismiss();
	}

	@Override
	public void onButtonClicked(int id)
	{
		mMarkMenu.dismiss();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMenuButtonClicked(View clickedView, Handler progressHandler, Krecord krecord)
	{
		onMarkButtonClick(clickedView, progressHandler, krecord);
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
