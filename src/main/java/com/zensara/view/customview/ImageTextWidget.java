package com.zensara.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zensara.erielts.R;

/**
 * A label used as a tab, tool or radio button; a selected one shows in the strong colour.
 */
public class ImageTextWidget extends TextView
{
	public ImageTextWidget(Context context)
	{
		// A widget made in code gets the same setup as one from a layout.
		this(context, null);
	}

	public ImageTextWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundResource(R.drawable.image_text_widget_bg);
		setGravity(Gravity.CENTER);
		// Clickable, so taps reach its listener and its background can show the pressed state.
		setClickable(true);
	}
}
