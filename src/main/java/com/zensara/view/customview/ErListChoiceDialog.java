/*
 * Shows a single-choice AlertDialog of the given strings. Each row uses the platform single-choice
 * layout, with its image placed to the left of the text.
 */
package com.zensara.view.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A single-choice list of items with an image each.
 */
public class ErListChoiceDialog
{
	private final Context mContext;

	public ErListChoiceDialog(Context context)
	{
		mContext = context;
	}

	public void setListSingleChoice(String[] items, final Drawable[] images, DialogInterface.OnClickListener listener, int checked)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, items)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView row = (TextView) super.getView(position, convertView, parent);
				// images may be null or shorter than items; rows past its end get no drawable set.
				// A null entry in the array clears that row's left drawable.
				if (images != null && position < images.length)
					row.setCompoundDrawablesWithIntrinsicBounds(images[position], null, null, null);
				return row;
			}
		};
		// checked is the index ticked at the start, -1 for none. The listener gets the index of
		// the tapped row.
		new AlertDialog.Builder(mContext).setSingleChoiceItems(adapter, checked, listener).show();
	}
}
