/*
 * Shows the current book, the statistics of that book and of its kbase, and today's study and
 * review counts, and opens other screens in ErFragmentActivity by fragment class name. The page is
 * redrawn on every resume and after every sync, when the sync either succeeds or fails. showData
 * asks ReminderModel to refresh, and today's line is filled only when ReminderModel calls back
 * onLoadFinished on this fragment, which is registered as a listener in onCreateView and removed
 * in onDestroyView. The sync dialog is made on the first tap and torn down in onDestroy.
 */
package com.zensara.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.easyreadui.EreadFragment;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.reminder.ReminderModel;
import com.zensara.model.statistic.BookAchievModel;
import com.zensara.model.statistic.KbaseAchievModel;
import com.zensara.view.sync.SyncDialog;

/**
 * Page 1 of the start pager, the home page: the current book, today's study and review counts,
 * the learning statistics, and the jobs that no other screen starts.
 */
public class HomeFragment extends ErFragment implements ReminderModel.OnLoadListener
{
	/**
	 * Null until the first sync tap, then reused, so its result listener is added only once.
	 */
	private SyncDialog mSyncDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.home_fragment, container, false);
		mRootView.findViewById(R.id.home_sync).setOnClickListener(v -> sync());
		mRootView.findViewById(R.id.home_study).setOnClickListener(v -> open(StudyFragment.class, R.string.study_title));
		mRootView.findViewById(R.id.home_books).setOnClickListener(v -> open(BookListFragment.class, R.string.booklist_title));
		mRootView.findViewById(R.id.home_ebooks).setOnClickListener(v -> open(EreadFragment.class, R.string.tab_ebook));
		// Paired with removeListener in onDestroyView, so the model reaches this fragment only
		// while it has a view.
		ReminderModel.instance().addListener(this);
		return mRootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Redraws each time the page comes back, e.g. when a screen opened from here is closed.
		showData();
	}

	private void open(Class<?> fragment, int title)
	{
		// The host activity gets the fragment's class name under "className" and the already
		// resolved title text under "title".
		startActivity(new Intent(getActivity(), ErFragmentActivity.class).putExtra("className", fragment.getName())
				.putExtra("title", getString(title)));
	}

	private void sync()
	{
		if (mSyncDialog == null)
		{
			mSyncDialog = new SyncDialog();
			// Data is redrawn after every sync, whether it succeeded or not; a non-zero errCode
			// also shows the failure toast.
			mSyncDialog.addListener(errCode -> {
				showData();
				if (errCode != 0)
					Toast.makeText(getActivity(), R.string.sync_failed, Toast.LENGTH_LONG).show();
			});
			mSyncDialog.setContext(getActivity());
		}
		mSyncDialog.syncData(0);
	}

	/**
	 * The current book and its statistics, and those of its kbase; today's counts follow.
	 */
	public void showData()
	{
		// Nothing is drawn before the view is inflated or while the database is not open.
		if (mRootView == null || !Database.instance().isOpen())
			return;
		// Today's counts are not set here; they arrive through onLoadFinished.
		ReminderModel.instance().refresh(true);
		TextView book = (TextView) mRootView.findViewById(R.id.home_book);
		TextView stats = (TextView) mRootView.findViewById(R.id.home_stats);
		Book current = BookModel.instance().currentBook();
		// With no current book the stats line is cleared and no statistics models are made.
		if (current == null)
		{
			book.setText(R.string.home_no_book);
			stats.setText("");
			return;
		}
		book.setText(getString(R.string.home_current_book, current.getFullName()));
		final BookAchievModel bookStats = new BookAchievModel();
		final KbaseAchievModel kbaseStats = new KbaseAchievModel(current.kbiid);
		// Both models redraw the same line when either reports, so the line always shows both
		// current values; the direct call below shows what they hold right after load is called.
		bookStats.setListener(status -> showStats(bookStats, kbaseStats));
		kbaseStats.addListener(status -> showStats(bookStats, kbaseStats));
		bookStats.load(current.bkid, false);
		kbaseStats.load(false);
		showStats(bookStats, kbaseStats);
	}

	private void showStats(BookAchievModel bookStats, KbaseAchievModel kbaseStats)
	{
		// A listener can fire after the fragment has left its activity, where getString would
		// throw.
		if (getActivity() == null)
			return;
		// The book is read again rather than passed in; a null book gives 0 for the item count and
		// kbiid 0 for the kbase name.
		Book current = BookModel.instance().currentBook();
		((TextView) mRootView.findViewById(R.id.home_stats)).setText(getString(R.string.home_stats,
				bookStats.getAllStudingCount(), bookStats.getAllFinishedCount(), current == null ? 0 : current.itemCount,
				KbaseModel.instance().getKbaseName(current == null ? 0 : current.kbiid), kbaseStats.getLearnedTotal()));
	}

	@Override
	public void onLoadFinished(int result)
	{
		// The reminder model can report after the view is gone or the fragment is detached.
		if (mRootView != null && getActivity() != null)
			((TextView) mRootView.findViewById(R.id.home_today)).setText(getString(R.string.home_today,
					ReminderModel.instance().totalStudyCount(), ReminderModel.instance().totalReviewCount()));
	}

	@Override
	public void onDataChanged()
	{
		// Only asks for a refresh; the counts line itself is set in onLoadFinished.
		ReminderModel.instance().refresh(true);
	}

	@Override
	public void onDestroyView()
	{
		ReminderModel.instance().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		// Null when sync was never tapped.
		if (mSyncDialog != null)
			mSyncDialog.onDestroy();
		super.onDestroy();
	}
}
