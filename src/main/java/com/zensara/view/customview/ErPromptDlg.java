package com.zensara.view.customview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A "please wait" progress dialog, shown as it is made; cancelable ones call the listener on
 * the back key.
 */
public class ErPromptDlg extends ProgressDialog
{
	public ErPromptDlg(Context context, String message, String title, DialogInterface.OnCancelListener cancelListener,
			boolean cancelable)
	{
		super(context);
		setMessage(message);
		// A null title leaves the dialog without one.
		if (title != null)
			setTitle(title);
		setIndeterminate(true);
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);
		// Making one shows it at once; no separate show() is needed.
		show();
	}
}
