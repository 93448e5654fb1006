/*
 * Shows one knowledge record at a time in a reusable question panel. The record is chosen by an
 * index into one of three shared id lists in KrecordDetailModel: the knowledge-base list when
 * there is no book id, the notebook list, or the book list. onCreateView registers with the sync
 * service, then init reads the fragment arguments and calls jumpTo, which resolves the index,
 * requests a download when needed and hands the record to showKrecord. When a records sync
 * finishes, the same index is loaded again so downloaded content replaces what was shown. Panels
 * are cached per question type and released in onDestroy, which also cancels the records sync and
 * unregisters the listener.
 */
package com.zensara.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.dataSync.SyncStatus;
import com.zensara.controller.dataSync.SyncType;
import com.zensara.controller.speaker.Speaker;
import com.zensara.database.krecord.BookKrecords;
import com.zensara.database.krecord.KbaseKrecords;
import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.NotebookKrecords;
import com.zensara.erielts.ImageActivity;
import com.zensara.erielts.KrecordSlideshowActivity;
import com.zensara.erielts.MarkWidget;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.model.krecord.KrecordDetailModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.log.Log;
import com.zensara.view.question.QaCreator;
import com.zensara.view.question.QaView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KrecordFragment extends ErFragment implements View.OnClickListener,
		MarkWidget.MarkListener, DataSyncServiceController.DataSyncServiceListener {
	/**
	 * Panel currently attached to the question container; showKrecord hides it when there is no
	 * record to show.
	 */
	private QaView mCurQpanel;
	/**
	 * One panel per question type from qTypeFromKrecord, created lazily in showKrecord so records
	 * of the same type reuse a view; released and cleared in onDestroy.
	 */
	private HashMap<Integer, QaView> mQPanels;

	/**
	 * Created once in resetNoteMenuView together with its popup and reused by every
	 * onMenuButtonClicked.
	 */
	private MarkWidget mMarkMenuView;
	private PopupWindow mPopupMarkMenu;

	/**
	 * Position in the active id list. It stays -1 until init reads "krIndex" (default 0), and init
	 * loads a record only when the value is zero or more.
	 */
	private int mCurKrIndex = -1;
	/**
	 * Null or empty selects the knowledge-base list in jumpTo.
	 */
	private String mBkid;
	private BookKrecords mBookKrecords = null;
	private KbaseKrecords mKbaseKrecords = null;
	private NotebookKrecords mNotebookKrecords = null;

	private String mQrycond = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is assigned before the superclass runs, and init and showKrecord later
		// look up the toolbar and question container in it.
		super.mRootView = inflater.inflate(R.layout.krecord_fragment,
				container, false);
		super.onCreateView(inflater, container, savedInstanceState);

		// Makes the hardware volume keys adjust media volume while this screen is shown.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Registered before init so that a sync started by jumpTo can report back through
		// onSyncNotify.
		addListenService();
		init();
		// Must run before any mark button is clicked, because onMenuButtonClicked and hideNoteMenu
		// use the popup it creates.
		resetNoteMenuView();
		mRootView.findViewById(R.id.playButton).setOnClickListener(v -> play());

		return mRootView;
	}
	public void onPause() {
		// Stops speech that is still playing so it does not continue after the screen leaves the
		// foreground.
		Speaker.instance().cancelSpeak();
		super.onPause();
	}
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releases every cached panel before dropping the map; the map is null if init returned
		// before creating it.
		if (mQPanels != null) {
			Iterator<Map.Entry<Integer, QaView>> iter = mQPanels.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, QaView> entry = iter.next();
				QaView question = entry.getValue();
				question.release();
			}
			mQPanels.clear();
			mQPanels = null;
		}
		// Cancels pending record syncs and unregisters, so no notification reaches this fragment
		// after destruction.
		removeService();
		super.onDestroy();
	}

	private void addListenService() {
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.addListener(this);
	}

	private void removeService() {
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if (syncService.syncController != null) {
			syncService.syncController.cancelSyncKreocrds();
		}
		syncService.removeListener(this);
	}

	@Override
	public void onSyncServiceConnected() {

	}

	@Override
	public void onSyncNotify(SyncNotify notify) {
		// Only records syncs are handled; the started and failed states leave the display
		// unchanged.
		if (notify.m_type == SyncType.SYNC_KRECORDS) {
			if (notify.m_status == SyncStatus.SYNC_STARTED) {
			} else if (notify.m_status == SyncStatus.SYNC_FINISHED) {
				Bundle args = getArguments();
				// Single-item mode shows a record fetched by id rather than by index, so the
				// reload by index is skipped there.
				if (args == null || args.getBoolean("single", false) == false) {
					jumpTo(mCurKrIndex);
				}
			} else if (notify.m_status == SyncStatus.SYNC_FAILED) {
			}
		}
	}

	@SuppressLint("UseSparseArrays")
	private void init() {
		// Without an intent, init stops before anything is set up, and mQPanels stays null.
		if (getActivity().getIntent() == null) {
			return;
		}

		mQPanels = new HashMap<Integer, QaView>();

		Bundle args = getArguments();
		boolean noDecoration = false;
		if (args != null) {
			mBkid = args.getString("bkid");
			mCurKrIndex = args.getInt("krIndex", 0);
			mBkid = args.getString("bkid");
			noDecoration = args.getBoolean("noDecoration", false);
		}

		// These are shared references. The no-decoration list is the one KrecordViewPagerAdapter
		// stores in the model when the book's kbiid is 2.
		mNotebookKrecords = KrecordDetailModel.instance().mNotebookKrecords;
        if (noDecoration) {
            mBookKrecords = KrecordDetailModel.instance().mBookKrecordsNoDecoration;
        } else {
            mBookKrecords = KrecordDetailModel.instance().mBookKrecords;
        }
		mKbaseKrecords = KrecordDetailModel.instance().mKbaseKrecords;

		if (mCurKrIndex >= 0) {
			// In single mode the toolbar is hidden, and the record is looked up directly by the
			// "krecord" id within the book, so the index plays no part.
			boolean singleItem = args.getBoolean("single", false);
			if (singleItem == false) {
				jumpTo(mCurKrIndex);
			} else {
				LinearLayout toolbar = (LinearLayout) mRootView
						.findViewById(R.id.toolbar);
				toolbar.setVisibility(View.GONE);
				int krecordId = args.getInt("krecord", 0);
				Krecord krecord = KrecordModel.instance().krecordById(mBkid,
						krecordId);
				showKrecord(krecord);
			}
		}
	}

	private void resetNoteMenuView() {
		// The popup is built only on the first call; the last constructor argument makes it
		// focusable.
		if (mMarkMenuView == null) {
			mMarkMenuView = new MarkWidget(getActivity());
			mMarkMenuView.setMarkListener(this);
			mPopupMarkMenu = new PopupWindow(mMarkMenuView,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		mMarkMenuView
				.resetLayout(MarkWidget.NOTEMENU_LAYOUT_DETAIL, false);
	}

	/**
	 * Resolves the index against the list selected by the book id and shows the record. The
	 * do/while(false) lets each branch break out to the shared return, which is true when a record
	 * exists and either has no krid or has a non-empty question or answer.
	 */
	private boolean jumpTo(int index) {

		Krecord krecord = null;
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		do {
			if (mBkid == null || mBkid.length() == 0) {
				if (mKbaseKrecords != null && index >= 0
						&& index < mKbaseKrecords.ids.size()) {
					List<String> bookIds = new ArrayList<String>();
					List<String> krecordIds = new ArrayList<String>();
					KbaseKrecords.Info info = mKbaseKrecords.ids.get(index);
					String bkid = info.bkid;
					String krid = info.krid;
					int location = info.location;
					
					// When the location is below KR_LOC_CACHE, the record is requested from the
					// sync controller. If there is no controller, or syncKrecords returns false,
					// it is read with KR_LOC_OFFLINE instead; a finished sync later reloads this
					// index through onSyncNotify.
					if (location < Krecord.KR_LOC_CACHE) {
						bookIds.add(bkid);
						krecordIds.add(krid);
						Log.v(getClass().getSimpleName(), "try to download krecord: " + krid);
						if (syncService.syncController == null) {
							location = Krecord.KR_LOC_OFFLINE;
							Log.v(getClass().getSimpleName(), "syncController is null, offline?");
						} else if (syncService.syncController.syncKrecords(bookIds, krecordIds) == false) {
							location = Krecord.KR_LOC_OFFLINE;
							Log.v(getClass().getSimpleName(), "offline!");
						}
					}
					krecord = KrecordModel.instance().getKrecord(bkid, krid, location);
					// If nothing was found and the entry refers to a different record, that
					// referenced record is read from KR_LOC_NORMAL and shown under this entry's
					// krid.
					if (krecord.krid == null && info.refid.equals(info.krid) == false) {
						Krecord refKrecord = KrecordModel.instance().getKrecord(info.bkid, info.refid, Krecord.KR_LOC_NORMAL);
						if (refKrecord.krid != null) {
							krecord = refKrecord;
							krecord.krid = info.krid;
						}
					}
					// One-based position over the list size; index 2 in a list of 5 entries gives
					// "3/5".
					krecord.itemCount = String.format("%d/%d", index + 1,
							mKbaseKrecords.ids.size());
					showKrecord(krecord);
				}
				break;
			}

			// Notebook entries go through the same download step but are read via NoteKrecordModel
			// and flagged isNotebook.
			if (BookModel.instance().isNotebook(mBkid)) {
				if (mNotebookKrecords == null || index < 0
						|| index >= mNotebookKrecords.ids.size()) {
					break;
				}
				
				if (mNotebookKrecords != null
						&& mNotebookKrecords.ids.size() > 0) {
					int location = mNotebookKrecords.ids.get(index).location;
					String bkid = mNotebookKrecords.ids.get(index).bkid;
					String krid = mNotebookKrecords.ids.get(index).krid;
					
					List<String> bookIds = new ArrayList<String>();
					List<String> krecordIds = new ArrayList<String>();

					
					if (location < Krecord.KR_LOC_CACHE) {
						bookIds.add(bkid);
						krecordIds.add(krid);
						Log.v(getClass().getSimpleName(), "try to download krecord: " + krid);
						if (syncService.syncController == null) {
							location = Krecord.KR_LOC_OFFLINE;
							Log.v(getClass().getSimpleName(), "syncController is null, offline?");
						} else if (syncService.syncController.syncKrecords(bookIds, krecordIds) == false) {
							location = Krecord.KR_LOC_OFFLINE;
							Log.v(getClass().getSimpleName(), "offline!");
						}
					}
					krecord = NoteKrecordModel.instance().getKrecord(bkid, krid, location);
					krecord.isNotebook = true;
					krecord.itemCount = String.format("%d/%d", index + 1,
							mNotebookKrecords.ids.size());
					showKrecord(krecord);
				}
				break;
			}

			// Book lists hold integer record ids, read with the list's pkid and bkid and with no
			// download step.
			if (mBookKrecords == null || index < 0
					|| index >= mBookKrecords.ids.size()) {
				break;
			}
			int krecordId = mBookKrecords.ids.get(index).intValue();
			krecord = KrecordModel.instance().getKrecord(
					mBookKrecords.pkid,
					mBookKrecords.bkid,
					krecordId);
			krecord.itemCount = String.format("%d/%d", index + 1,
					mBookKrecords.ids.size());
			showKrecord(krecord);
		} while (false); // for content not found case

		return (krecord != null && (krecord.krid == null || krecord.answer
				.length() != 0 || krecord.question.length() != 0));
	}

	/**
	 * The returned type selects which cached panel shows the record, so every record that maps to
	 * the same type shares one panel.
	 */
	private int qTypeFromKrecord(Krecord krecord) {
		int qtype = krecord.qtype;
		// plain records with attached media use the complex view
		if (krecord.qtype == 0
				&& KrecordModel.instance().mediaFilesAttached(krecord)) {
			qtype = 6;
		}
		return qtype;
	}

	private void showKrecord(Krecord krecord) {
		// A missing record or an id of zero or less hides the current panel rather than leaving
		// stale content visible.
		if (krecord == null || krecord.id <= 0) {
			if (mCurQpanel != null) {
				mCurQpanel.setVisibility(View.INVISIBLE);
			}
			return;
		}
		krecord.fixMe();

		int qType = qTypeFromKrecord(krecord);
		QaView qPanel;
		if (mQPanels.containsKey(qType)) {
			qPanel = mQPanels.get(qType);
		} else {
			qPanel = QaCreator.instance().createQa(getActivity(), qType,
					3);
			mQPanels.put(qType, qPanel);
		}

		// Set on every display, so panels taken from the cache also report mark clicks to this
		// fragment.
		qPanel.setMarkListener(this);
		
		// When the type changes, the old panel is detached and hidden, and the new one fills the
		// container. Descendants are blocked from taking focus.
		if (mCurQpanel != qPanel) {
			LinearLayout qcontainer = (LinearLayout) mRootView.findViewById(R.id.question_container);
			qcontainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			if (qPanel != null) {
				if (mCurQpanel != null) {
					qcontainer.removeView(mCurQpanel);
					mCurQpanel.setVisibility(View.INVISIBLE);
				}
				qPanel.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				qcontainer.addView(qPanel);
				mCurQpanel = qPanel;
				mCurQpanel.setVisibility(View.VISIBLE);
			}
			
			// The listener is attached only when the panel changes. Of its callbacks, only picture
			// clicks act: they open ImageActivity with the record ids, title, notes and image
			// index.
			mCurQpanel.setQaListener(new QaView.QaListener() {

				@Override
				public void onAnswerDone(boolean startBlockNext, Bundle answer) {
				}

				@Override
				public void onAnswerMaxNum() {
				}

				@Override
				public void onHeaderClicked(String content) {
				}

				@Override
				public void onAnswerDidShown(QaView q) {

				}

				@Override
				public void onAnswerDidHiden(QaView q) {

				}

				@Override
				public void onPictureClicked(QaView q, String bkid, String krid, String notes1, String title, int index) {
					Intent intent = new Intent(getActivity(), ImageActivity.class);
					intent.putExtra("bkid", bkid);
					intent.putExtra("krid", krid);
					intent.putExtra("title", title);
					intent.putExtra("notes1", notes1);
					intent.putExtra("index", index);
					startActivity(intent);
				}

				@Override
				public void onSpeakFailed() {
				}

			});
		} else {
			// Reusing the same panel only needs it made visible again, since an earlier call for a
			// missing record may have hidden it.
			mCurQpanel.setVisibility(View.VISIBLE);
		}
		// Both paths load the record's data into the chosen panel.
		QaCreator.instance().resetQuestionWithData(qPanel,
				krecord, null, null);
	}
	
	@Override
	public void onCloseClicked() {
		hideNoteMenu();
	}

	@Override
	public void onClick(View v) {
		hideNoteMenu();
	}

	/**
	 * mCurKrIndex is set only from the arguments, so the slideshow starts at this page's record in
	 * the same book.
	 */
	private void play() {
		Intent intent = new Intent(getActivity(), KrecordSlideshowActivity.class);
		Bundle bl = new Bundle();
		bl.putInt("option", 3);
		bl.putString("bkid", mBkid);
		bl.putString("qry_cond", mQrycond);
		bl.putBoolean("playlistcontent", true);
		bl.putInt("startindex", mCurKrIndex);
		intent.putExtras(bl);
		this.startActivity(intent);
	}

	@Override
	public void onButtonClicked(int id) {
		hideNoteMenu();
	}

	/**
	 * Fills the shared mark menu with the record, progress handler and clicked view, then shows it
	 * 20 dip to the right of the clicked view's right edge and 90 dip above its top, in window
	 * coordinates.
	 */
	@Override
	public void onMenuButtonClicked(View clickedView,
			Handler progressHandler, Krecord krecord) {

		mMarkMenuView.setKrecord(krecord);
		mMarkMenuView.setHandler(progressHandler);
		mMarkMenuView.setClickedView(clickedView);
		
		// A background is set before showing, because on PopupWindow dismissal by an outside touch
		// depends on having one.
		mPopupMarkMenu.setBackgroundDrawable(new BitmapDrawable());
		mPopupMarkMenu.update();

		int[] location = new int[] { 0, 0 };
		clickedView.getLocationInWindow(location);
		int x = location[0]
				+ clickedView.getWidth()
				+ UnitConverter.dip2px(clickedView.getContext(), 20.0F);
		int y = location[1]
				- UnitConverter
						.dip2px(clickedView.getContext(), 90.0F);
		mPopupMarkMenu.showAtLocation(mCurQpanel.getRootView(), Gravity.LEFT
				| Gravity.TOP, x, y);
	}

	/**
	 * Shared by the close, click and button callbacks, so any action in the menu closes the popup.
	 */
	private void hideNoteMenu() {
		mPopupMarkMenu.dismiss();
	}
}
