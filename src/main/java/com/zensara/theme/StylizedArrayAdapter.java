package com.zensara.theme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per string (the row layout's root is a TextView), styled by the theme.
 */
public class StylizedArrayAdapter extends ArrayAdapter<String>
{
	public StylizedArrayAdapter(Context context, int layoutResId, List<String> items)
	{
		super(context, layoutResId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = super.getView(position, convertView, parent);
		// Styled on every bind, so recycled rows take the current theme's colours after a mode
		// change.
		Theme.stylizeView(row);
		return row;
	}
}
