/*
 * Shows a dialog as soon as it is constructed, with the text to share and, when the path names an
 * existing file, that picture. Its share button puts them in an ACTION_SEND intent and opens
 * Android's share chooser. The cancel button just closes the dialog.
 */
package com.zensara.view.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.erielts.R;

import java.io.File;

/**
 * STAND-IN for the Weibo share dialog: the Weibo service can't be had here. It shows the text
 * and picture to share and hands them to Android's share chooser.
 */
public class ErShareDlg
{
	public ErShareDlg(final Activity activity, final String content, final String localPicPath, String title, boolean auto)
	{
		LinearLayout view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setPadding(48, 24, 48, 24);
		TextView text = new TextView(activity);
		text.setText(content);
		view.addView(text);
		// Checked once, so the preview and the intent follow the same answer.
		final boolean hasPicture = localPicPath != null && localPicPath.length() > 0 && new File(localPicPath).isFile();
		if (hasPicture)
		{
			ImageView picture = new ImageView(activity);
			picture.setImageBitmap(BitmapFactory.decodeFile(localPicPath));
			view.addView(picture);
		}
		new AlertDialog.Builder(activity).setView(view).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.share_button, (dialog, which) -> {
					// Text alone is sent as text/plain.
					Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, content).setType("text/plain");
					if (hasPicture)
					{
						// The file is offered as a FileProvider content URI under the authority
						// com.zensara.erielts.files. The provider must be declared with that
						// authority and cover the file's folder, or getUriForFile throws.
						Uri uri = FileProvider.getUriForFile(activity, "com.zensara.erielts.files", new File(localPicPath));
						// With a picture the type becomes image/jpeg whatever the file's format.
						// The read-permission flag lets the chosen app open the URI.
						send.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_button)));
				}).show();
	}
}
