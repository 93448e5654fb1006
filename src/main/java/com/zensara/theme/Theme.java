package com.zensara.theme;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensara.erielts.ErApplication;
import com.zensara.erielts.R;
import com.zensara.pref.Pref;

import java.util.Observable;

/**
 * The app's theme, day or night: the colours, sizes and background images of named parts of the
 * screens, and the restyling of a view tree by its views' tags. Observers get a ChangeThemeNotify
 * when the mode changes.
 */
public class Theme extends Observable
{
	/**
	 * The stored default is MODE_DAY, and any stored value other than MODE_NIGHT loads the day
	 * colours.
	 */
	public static final int MODE_NIGHT = 0;
	public static final int MODE_DAY = 1;

	/**
	 * Colours are colour values, images drawable ids (0 = none), sizes pixels (0 = hidden) and
	 * startBlockSepWidth dp.
	 */
	public static class Data
	{
		public int contentBgColor;
		public int contentListTextColor;
		public int contentTextColor;
		public int contentTextColor1;
		public int contentTextColor2;
		public int pageStripBgColor;
		/**
		 * The image fields are never set from resources, so they stay 0 and setBackground paints
		 * the colours.
		 */
		public int pageStripBgImage;
		public int pageStripSepColor;
		public int pageStripSepImage;
		public int pageStripSepSizeLand;
		public int pageStripSepSizePort;
		public int homeNavibarSepColor;
		public int homeNavibarSepImage;
		public int homeNavibarSepSizeLand;
		public int homeNavibarSepSizePort;
		public int startBgColor;
		public int startBgImage;
		public int startBlockBgColor;
		public int startBlockBgImage;
		public int startBlockSepWidth;

		/**
		 * The colours in the order of the arrays theme_day and theme_night.
		 */
		Data(Resources res, int arrayId)
		{
			// The array must hold these ten colours in this order. A missing entry reads as 0,
			// which is transparent.
			TypedArray colors = res.obtainTypedArray(arrayId);
			contentBgColor = colors.getColor(0, 0);
			contentListTextColor = colors.getColor(1, 0);
			contentTextColor = colors.getColor(2, 0);
			contentTextColor1 = colors.getColor(3, 0);
			contentTextColor2 = colors.getColor(4, 0);
			pageStripBgColor = colors.getColor(5, 0);
			pageStripSepColor = colors.getColor(6, 0);
			homeNavibarSepColor = colors.getColor(7, 0);
			startBgColor = colors.getColor(8, 0);
			startBlockBgColor = colors.getColor(9, 0);
			// The TypedArray must not be used after recycle.
			colors.recycle();
			// The same size is used in both orientations.
			pageStripSepSizeLand = pageStripSepSizePort = res.getDimensionPixelSize(R.dimen.page_strip_sep_size);
			homeNavibarSepSizeLand = homeNavibarSepSizePort = res.getDimensionPixelSize(R.dimen.home_navibar_sep_size);
			startBlockSepWidth = res.getInteger(R.integer.start_block_sep_width);
		}
	}

	private static Theme g_instance;

	private Data mData;

	public static synchronized Theme instance()
	{
		if (g_instance == null)
			g_instance = new Theme();
		return g_instance;
	}

	private Theme()
	{
		loadData();
	}

	private void loadData()
	{
		mData = new Data(ErApplication.instance().getResources(),
				getCurThemeMode() == MODE_NIGHT ? R.array.theme_night : R.array.theme_day);
	}

	public Data getData()
	{
		return mData;
	}

	public int getCurThemeMode()
	{
		return Pref.instance().getInt("theme_mode", MODE_DAY);
	}

	public void setCurThemeMode(int mode)
	{
		Pref.instance().setInt("theme_mode", mode);
		// Data is reloaded before observers are told, so they read the new colours.
		loadData();
		setChanged();
		notifyObservers(new ChangeThemeNotify(mode));
	}

	/**
	 * Styles a view tree by its views' tags: "contentText", "contentText1" and "a" (answer) texts,
	 * "blockBg" block backgrounds, "tabButton", "button" and "toolButton" texts. A view tagged
	 * "notheme" is left alone with its children. A null view is ignored.
	 */
	public static void stylizeView(View v)
	{
		// A "notheme" view stops the walk, so its children are not styled either.
		if (v == null || "notheme".equals(v.getTag()))
			return;
		Data data = instance().getData();
		Object tag = v.getTag();
		if (v instanceof TextView)
		{
			TextView text = (TextView) v;
			// Untagged text views keep their colour. The three button tags share contentTextColor.
			if ("contentText".equals(tag) || "tabButton".equals(tag) || "button".equals(tag) || "toolButton".equals(tag))
				text.setTextColor(data.contentTextColor);
			else if ("contentText1".equals(tag))
				text.setTextColor(data.contentTextColor1);
			else if ("a".equals(tag))
				text.setTextColor(data.contentTextColor2);
		}
		// This applies to any view, TextView or not.
		if ("blockBg".equals(tag))
			setBackground(v, data.startBlockBgColor, data.startBlockBgImage);
		if (v instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				stylizeView(group.getChildAt(i));
		}
	}

	/**
	 * Paints the image if there is one (image != 0), else the colour.
	 */
	public static void setBackground(View v, int color, int image)
	{
		if (image != 0)
			v.setBackgroundResource(image);
		else
			v.setBackgroundColor(color);
	}

	/**
	 * The day image in day mode, the night image in night mode.
	 */
	public static void setBlockImageResource(ImageView v, int dayResId, int nightResId)
	{
		// Any mode other than MODE_NIGHT shows the day image.
		v.setImageResource(instance().getCurThemeMode() == MODE_NIGHT ? nightResId : dayResId);
	}
}
