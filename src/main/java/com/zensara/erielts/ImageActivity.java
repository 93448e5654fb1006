package com.zensara.erielts;

import android.content.Intent;
import android.os.Bundle;

import com.zensara.database.krecord.Krecord;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.question.ImageFrame;
import com.zensara.view.question.PictureInfoParser;

/**
 * The pictures of a record (extras bkid, krid, title, notes1, index), from the one at index.
 */
public class ImageActivity extends ErActivity
{
	private ImageFrame mFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		Krecord krecord = KrecordModel.instance().getKrecord(intent.getStringExtra("bkid"), intent.getStringExtra("krid"),
				Krecord.KR_LOC_NORMAL);
		if (krecord.krid == null)
		{
			krecord.bkid = intent.getStringExtra("bkid");
			krecord.krid = intent.getStringExtra("krid");
			krecord.notes1 = intent.getStringExtra("notes1");
		}
		mFrame = new ImageFrame(this);
		setContentView(mFrame);
		mFrame.setImgList(krecord, PictureInfoParser.getItems(intent.getStringExtra("notes1")), intent.getIntExtra("index", 0));
	}

	@Override
	protected void onDestroy()
	{
		mFrame.release();
		super.onDestroy();
	}
}
