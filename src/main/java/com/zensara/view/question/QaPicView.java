/*
 * Shows a picture record: its question and answer text, and an ImageFrame of the pictures whose
 * ids PictureInfoParser reads from notes1. render makes the frame once and reuses it on later
 * calls, rebinding the pictures and the tap listener each time; release passes on to the frame.
 * The static helper readies a list row's thumbnail.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.controller.downloader.ImageFileDownloader;
import com.zensara.controller.iamgetrimmer.ImageTrimmer;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.R;
import com.zensara.util.device.ErUtil;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.fileutil.FileUtil;

import java.util.List;

/**
 * A picture question: the record's pictures in an ImageFrame, with its question and answer. A tap
 * on a picture tells the listener.
 */
public class QaPicView extends QaView
{
	private ImageFrame mFrame;

	public QaPicView(Context context, int qtype, int dtype)
	{
		super(context, qtype, dtype);
		mRootView = LayoutInflater.from(context).inflate(R.layout.qa_pic, null);
	}

	/**
	 * Makes the list row's thumbnail of a picture record's first picture: trims it if the picture
	 * is here, else downloads the picture.
	 */
	public static void getImageForListType(Context context, Krecord krecord)
	{
		// No picture ids in notes1 means no thumbnail to make.
		List<Integer> pictures = PictureInfoParser.getItems(krecord.notes1);
		if (pictures.isEmpty())
			return;
		// For the same first id, true gives the full picture's path (the one downloaded) and false
		// the thumbnail's (the one trimmed from it).
		String picture = PictureInfoParser.imgPathFromId(krecord.bkid, krecord.krid, pictures.get(0), true);
		String thumbnail = PictureInfoParser.imgPathFromId(krecord.bkid, krecord.krid, pictures.get(0), false);
		// One step per call: a missing picture is only downloaded here, and its thumbnail is
		// trimmed on a later call once the picture exists, to the list column size converted from
		// dip to pixels.
		if (!FileUtil.fileExist(picture))
			ImageFileDownloader.instance().downloadSingleForKrecord(krecord, pictures.get(0));
		else if (!FileUtil.fileExist(thumbnail))
			ImageTrimmer.instance().trimImage(picture, thumbnail, UnitConverter.dip2px(context, ThumbnailList.mColumnWidth),
					UnitConverter.dip2px(context, ThumbnailList.mColumnHeight), krecord.krid, pictures.get(0));
	}

	@Override
	public void render()
	{
		super.render();
		final Krecord krecord = getKrecord();
		((TextView) findViewById(R.id.questionPanel)).setText(ErUtil.stripHtml(krecord.question == null ? "" : krecord.question));
		mAnswerPanel.setText(ErUtil.stripHtml(krecord.answer == null ? "" : krecord.answer));
		// Added to main_pane only on the first render, so rendering again does not stack a second
		// frame.
		if (mFrame == null)
		{
			mFrame = new ImageFrame(getContext());
			((LinearLayout) findViewById(R.id.main_pane)).addView(mFrame);
		}
		final List<Integer> pictures = PictureInfoParser.getItems(krecord.notes1);
		mFrame.setImgList(krecord, pictures, 0);
		mFrame.setImageFrameListener(index -> {
			// The listener may be unset; a tap then does nothing.
			if (getQaListener() != null)
				getQaListener().onPictureClicked(this, krecord.bkid, krecord.krid, krecord.notes1, krecord.question, index);
		});
		showAnswer(needShowAnswer(), false, false);
		applyTheme();
	}

	@Override
	public void release()
	{
		super.release();
		// mFrame stays null when render never ran.
		if (mFrame != null)
			mFrame.release();
	}
}
