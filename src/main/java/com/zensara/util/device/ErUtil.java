package com.zensara.util.device;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zensara.pref.Pref;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ErUtil
{
	/**
	 * Now in UTC seconds, corrected by the offset to the server's clock.
	 */
	public static long adjustedNowUtc()
	{
		// The offset is added to seconds, so timeDiff is a count of seconds too.
		return System.currentTimeMillis() / 1000 + Pref.instance().timeDiff();
	}

	/**
	 * The plain text of an HTML fragment: tags dropped, entities decoded.
	 */
	public static String stripHtml(String html)
	{
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
	}

	/**
	 * The date of a UTC seconds time stamp, or noneText for none (ts <= 0).
	 */
	public static CharSequence formatDate(long ts, boolean showYear, boolean showDate, boolean showTime, String noneText)
	{
		if (ts <= 0)
			return noneText;
		// Each part carries its own separator, and trim drops the trailing space when time is off:
		// year and date alone give "yyyy-MM-dd".
		String pattern = (showYear ? "yyyy-" : "") + (showDate ? "MM-dd " : "") + (showTime ? "HH:mm" : "");
		// ts is in seconds and Date takes milliseconds; the device's time zone and locale apply.
		return new SimpleDateFormat(pattern.trim(), Locale.getDefault()).format(new Date(ts * 1000));
	}

	public static boolean isMongoId(String id)
	{
		// Exactly 24 hex digits, either case; null is never an id.
		return id != null && id.matches("[0-9a-fA-F]{24}");
	}

	public static void hideSoftKeyboard(Activity activity)
	{
		View view = activity.getCurrentFocus();
		// With no focused view, the decor view's window token still lets the keyboard be hidden.
		if (view == null)
			view = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
