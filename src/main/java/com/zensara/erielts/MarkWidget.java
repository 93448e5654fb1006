package com.zensara.erielts;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zensara.controller.learn.MarkController;
import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.krecord.NoteKrecordModel;

/**
 * The mark menu of a record: a button a rank of its kbase (and "known"), which marks the record's
 * level at that rank, a button that adds it to the notebook or takes it out, and Close.
 */
public class MarkWidget extends LinearLayout
{
	public interface MarkListener
	{
		void onCloseClicked();

		void onButtonClicked(int id);

		void onMenuButtonClicked(View clickedView, Handler progressHandler, Krecord krecord);
	}

	public static final int NOTEMENU_LAYOUT_DETAIL = 1;
	public static final int NOTEBOOK_BUTTON = 1000;

	private MarkListener mListener;
	private Krecord mKrecord;
	private Handler mHandler;
	private View mClickedView;

	public MarkWidget(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.mark_menu_bg));
	}

	public static boolean isValidInstance(Context context)
	{
		return context instanceof Activity && !((Activity) context).isFinishing();
	}

	public void setMarkListener(MarkListener listener)
	{
		mListener = listener;
	}

	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}

	public void setClickedView(View view)
	{
		mClickedView = view;
	}

	/**
	 * Builds the buttons for the record.
	 */
	public void setKrecord(Krecord krecord)
	{
		mKrecord = krecord;
		resetLayout(NOTEMENU_LAYOUT_DETAIL, false);
	}

	public void resetLayout(int layout, boolean compact)
	{
		removeAllViews();
		if (mKrecord == null)
			return;
		Kbase kbase = KbaseModel.instance().getKbase(KrecordModel.instance().getKbiid(mKrecord));
		if (kbase != null && kbase.ranks != null)
			for (Kbase.Rank rank : kbase.ranks)
				addButton(rank.name, rank.id);
		addButton(KbaseModel.instance().getKrankNames(kbase == null ? 0 : kbase.id).get(-1), -1);
		addButton(getResources().getString(NoteKrecordModel.instance().isNoted(mKrecord.krid) ? R.string.mark_unnote
				: R.string.mark_note), NOTEBOOK_BUTTON);
		Button close = new Button(getContext());
		close.setText(android.R.string.cancel);
		close.setOnClickListener(v -> {
			if (mListener != null)
				mListener.onCloseClicked();
		});
		addView(close);
	}

	private void addButton(String text, final int id)
	{
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(v -> onButton(id));
		addView(button);
	}

	/**
	 * A rank button marks the record; the notebook button adds it or takes it out.
	 */
	void onButton(int id)
	{
		if (id == NOTEBOOK_BUTTON)
		{
			if (NoteKrecordModel.instance().isNoted(mKrecord.krid))
				NoteKrecordModel.instance().removeNote(mKrecord.krid);
			else
				NoteKrecordModel.instance().addNote(mKrecord);
		}
		else
			MarkController.instance().mark(mKrecord, id, true);
		if (mListener != null)
			mListener.onButtonClicked(id);
	}

	/**
	 * The mark menu as a popup below the clicked mark button, for the records with no menu of
	 * their own (the dictionary's entry, the slideshow, a book's rows); a button of the menu closes
	 * it.
	 */
	public static class Popup implements MarkListener
	{
		private final MarkWidget mMenu;
		private final PopupWindow mWindow;

		public Popup(Context context)
		{
			mMenu = new MarkWidget(context);
			mMenu.setMarkListener(this);
			mWindow = new PopupWindow(mMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mWindow.setBackgroundDrawable(new BitmapDrawable());
		}

		@Override
		public void onCloseClicked()
		{
			mWindow.dismiss();
		}

		@Override
		public void onButtonClicked(int id)
		{
			mWindow.dismiss();
		}

		@Override
		public void onMenuButtonClicked(View clickedView, Handler progressHandler, Krecord krecord)
		{
			mMenu.setKrecord(krecord);
			mMenu.setHandler(progressHandler);
			mMenu.setClickedView(clickedView);
			mWindow.showAsDropDown(clickedView);
		}
	}
}
