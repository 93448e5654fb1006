/*
 * Static helpers that set text sizes on views. Sizes are either scaled from the screen dimensions
 * or read from the stored font_size preference, which defaults to 18. Button is tested before
 * TextView because Button extends TextView, so that order decides which size a button gets.
 */
package com.zensara.view.skin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

public class ErStyle
{
	/**
	 * Walks the view tree depth-first. Nested groups recurse with the same screen size, buttons
	 * get two more than plain text views, and other views are left alone.
	 */
	public static void changeViewSize(ViewGroup viewGroup, int screenWidth, int screenHeight)
	{		
		final int childCount = viewGroup.getChildCount();	
		final int fontSize = adjustFontSize( screenWidth, screenHeight );
		
		View v;
		for (int i = 0; i < childCount; i++) 
		{
			v = viewGroup.getChildAt(i);
			Log.d("view Name = ", String.valueOf( v.getId() ));
			if (v instanceof ViewGroup) 
			{		
				changeViewSize((ViewGroup) v, screenWidth, screenHeight);		
			}
			else if (v instanceof Button) 
			{//按钮独特一些
				Button btn = (Button) v;
				btn.setTextSize(fontSize+2);
				
			}
			else if (v instanceof TextView) 
			{
				((TextView) v).setTextSize(fontSize);
			}
			
				
		}

	}
	
	public static int adjustFontSize(int screenWidth, int screenHeight)
	{
		// Scales by the longer side. For example, 1280x720 gives 5*1280/320 = 20, while 800x480
		// gives 12, which is raised to the floor of 15.
		int scale_p = screenHeight;
		
		if ( screenWidth > screenHeight )
		{
			scale_p = screenWidth;
		}
		
		int rate = (int)(5.0f * scale_p / 320);
		
		if ( rate < 15 )
		{
			rate = 15;
		}
		
		return rate;
	}
	
	public static void changeViewFontSize( View v )
	{
		Pref pref = Pref.instance();
		int fontSize = pref.getInt("font_size", 18);
		
		if (v instanceof Button) 
		{
			Button btn = (Button) v;
			btn.setTextSize(fontSize);
		}
		else if (v instanceof TextView) 
		{
			((TextView) v).setTextSize(fontSize);
		}
	}
	
	public static void changeViewFontSize( View v, int offFontSize )
	{
		Pref pref = Pref.instance();
		// The offset is added to the default and again to the result. With no stored value and
		// offFontSize 2 the size is 18+2+2 = 22; with a stored 16 it is 18.
		int fontSize = pref.getInt("font_size", 18+offFontSize);
		
		if (v instanceof Button) 
		{
			Button btn = (Button) v;
			btn.setTextSize(fontSize + offFontSize);
		}
		else if (v instanceof TextView) 
		{
			((TextView) v).setTextSize(fontSize + offFontSize);
		}
	}
	
	public static void limitViewFontSize( View v, int maxSize )
	{
		Pref pref = Pref.instance();
		int fontSize = pref.getInt("font_size", 18);
		
		// Caps the stored size: font_size 24 with maxSize 20 gives 20, and smaller values pass
		// through unchanged.
		if ( fontSize > maxSize )
		{
			fontSize = maxSize;
		}
		
		if (v instanceof Button) 
		{
			Button btn = (Button) v;
			btn.setTextSize(fontSize);
		}
		else if (v instanceof TextView) 
		{
			((TextView) v).setTextSize(fontSize);
		}
	}
	
	public static void changeViewFontSize(Activity parent, int[] vids)
	{		
		Pref pref = Pref.instance();
		final int fontSize =  pref.getInt("font_size", 18);
		
		View v;
		for (int i = 0; i < vids.length; i++) 
		{
			v = parent.findViewById(vids[i]);
			
			// IDs not found in the activity's current layout are skipped.
			if ( v==null )
				continue;
			
			Log.d("view Name = ", String.valueOf( v.getId() ));
			
			if (v instanceof Button) 
			{
				Button btn = (Button) v;
				btn.setTextSize(fontSize);
			}
			else if (v instanceof TextView) 
			{
				((TextView) v).setTextSize(fontSize);
			}
			
				
		}

	}
	/**
	 * Picks a fixed size from the width alone and ignores height. For example, width 360 falls in
	 * the 321..480 band and returns 24; any width over 540 returns 30.
	 */
	public static int changeFontSize(int screenWidth, int screenHeight)
	{
		if( screenWidth <= 240)
		{
			return 10;
		}
		else if( screenWidth <= 320 )
		{
			return 14;
		}
		else if( screenWidth <= 480 )
		{
			return 24;
		}
		else if( screenWidth <= 540 )
		{
			return 26;
		}
		
		return 30;
	}
}
