package com.zensara.erielts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zensara.model.settings.ErLog;
import com.zensara.view.customview.ErActivity;

/**
 * Shows the sync log that ErLog keeps; ErLog tells it of new lines through mHandler (what 1).
 */
public class LogActivity extends ErActivity
{
	private TextView mText;

	public Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
				showLog();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.sync_log);
		mText = new TextView(this);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(mText);
		setContentView(scroll);
		ErLog.instance().setLogActivity(this);
		showLog();
	}

	private void showLog()
	{
		mText.setText(Html.fromHtml(ErLog.instance().getLogInfo(), Html.FROM_HTML_MODE_LEGACY));
	}

	@Override
	protected void onDestroy()
	{
		ErLog.instance().setLogActivity(null);
		super.onDestroy();
	}
}
