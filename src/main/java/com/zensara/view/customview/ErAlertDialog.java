/*
 * Builds and shows platform AlertDialogs with a shared icon and a shared click listener. Both show
 * and setListSingleChoice start from builder(), which adds the information icon when asked for and
 * a title only when it is non-empty. Each keeps the shown dialog in mDialog, so
 * setItemDefaultChecked can tick one of its rows afterwards.
 */
package com.zensara.view.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * The app's alert, or single-choice list, dialog. Empty texts leave the defaults.
 */
public class ErAlertDialog
{
	public enum Icon
	{
		NoIcon, Information
	}

	private final Context mContext;
	private final Icon mIcon;
	private final DialogInterface.OnClickListener mListener;
	private AlertDialog mDialog;

	public ErAlertDialog(Context context, Icon icon, boolean isChoiceList, DialogInterface.OnClickListener listener)
	{
		mContext = context;
		mIcon = icon;
		mListener = listener;
	}

	private AlertDialog.Builder builder(String title)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (mIcon == Icon.Information)
			builder.setIcon(android.R.drawable.ic_dialog_info);
		if (title != null && title.length() > 0)
			builder.setTitle(title);
		return builder;
	}

	/**
	 * Shows the message, aligned by the gravity align (0: the default).
	 */
	public void show(String msg, int align, String title, String positive, String negative)
	{
		TextView message = new TextView(mContext);
		message.setText(msg);
		// Padding is given in pixels, not dp.
		message.setPadding(48, 24, 48, 24);
		if (align != 0)
			message.setGravity(align);
		AlertDialog.Builder builder = builder(title).setView(message);
		if (positive != null && positive.length() > 0)
			builder.setPositiveButton(positive, mListener);
		else
			builder.setPositiveButton(android.R.string.ok, mListener);
		if (negative != null && negative.length() > 0)
			builder.setNegativeButton(negative, mListener);
		mDialog = builder.show();
	}

	/**
	 * Shows the items as a single-choice list.
	 */
	public void setListSingleChoice(String[] items, DialogInterface.OnClickListener listener)
	{
		// The empty title leaves the list untitled, and -1 starts it with no item checked.
		mDialog = builder("").setSingleChoiceItems(items, -1, listener).show();
	}

	public void setItemDefaultChecked(int index)
	{
		// Does nothing before a dialog has been shown or for a negative index.
		if (mDialog != null && index >= 0)
			mDialog.getListView().setItemChecked(index, true);
	}
}
