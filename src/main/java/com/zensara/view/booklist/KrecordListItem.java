/*
 * A list row view built in code: a check box, an optional thumbnail, a column of question, answer
 * and state texts, and a mark button. setListener supplies the callbacks and setKrecord binds a
 * record. Taps on the row and on the mark button, and changes of the check box, are passed to the
 * listener. The listener may refuse a check change, which is then undone. The mSetting flag keeps
 * changes made by the code itself from reaching the listener.
 */
package com.zensara.view.booklist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.R;
import com.zensara.theme.Theme;
import com.zensara.util.device.ErUtil;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.view.question.PictureInfoParser;

import java.util.List;

/**
 * A row of a record list: a check box, the record's number, question and answer (and the
 * thumbnail of a picture record), its download state and a mark button. Its position is ord - 1.
 */
public class KrecordListItem extends LinearLayout
{
	protected final CheckBox mCheck;
	protected final TextView mQuestion;
	protected final TextView mAnswer;
	private final ImageView mThumbnail;
	private final TextView mState;
	private final Button mMark;
	private Krecord mKrecord;
	private CheckStatusListener mListener;
	/**
	 * True while the code itself sets the check box, so the change listener ignores that change.
	 */
	private boolean mSetting;

	public KrecordListItem(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(8, 8, 8, 8);
		mCheck = new CheckBox(context);
		mThumbnail = new ImageView(context);
		mThumbnail.setVisibility(GONE);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		mQuestion = new TextView(context);
		mQuestion.setTag("contentText");
		mQuestion.setTextSize(18);
		mAnswer = new TextView(context);
		mAnswer.setTag("contentText1");
		mAnswer.setSingleLine(true);
		mState = new TextView(context);
		mState.setTag("contentText1");
		texts.addView(mQuestion);
		texts.addView(mAnswer);
		texts.addView(mState);
		mMark = new Button(context);
		mMark.setText(R.string.mark_button);
		addView(mCheck);
		// The thumbnail has a fixed 96 by 72 pixel size. The text column takes weight 1, so it
		// fills the width the other views leave.
		addView(mThumbnail, new LayoutParams(96, 72));
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(mMark);

		mCheck.setOnCheckedChangeListener((button, checked) -> {
			// The position passed is ord - 1, so ord 5 reports position 4. A false reply from the
			// listener reverts the box.
			if (!mSetting && mListener != null && !mListener.onCheckStatus(checked, mKrecord.ord - 1))
			{
				// Raising mSetting around the revert stops the revert from calling the listener a
				// second time.
				mSetting = true;
				button.setChecked(!checked);
				mSetting = false;
			}
		});
		mMark.setOnClickListener(v -> {
			if (mListener != null)
				mListener.onMarkButtonClick(v, new Handler(Looper.getMainLooper()), mKrecord);
		});
		setOnClickListener(v -> {
			if (mListener != null)
				mListener.onItemClick(this);
		});
	}

	public void setListener(CheckStatusListener listener)
	{
		mListener = listener;
	}

	public Krecord getKrecord()
	{
		return mKrecord;
	}

	public void setKrecord(Context context, Krecord krecord, boolean checked)
	{
		mKrecord = krecord;
		// The check state is set with mSetting raised, so rebinding a reused row does not report a
		// change.
		mSetting = true;
		mCheck.setChecked(checked);
		mSetting = false;
		// The question shows as ord, a dot and the HTML-stripped text, so ord 3 gives "3. "
		// followed by the text. A null question leaves just the number.
		mQuestion.setText(krecord.ord + ". " + (krecord.question == null ? "" : ErUtil.stripHtml(krecord.question)));
		mAnswer.setText(krecord.answer == null ? "" : ErUtil.stripHtml(krecord.answer));
		mState.setText(krecord.location == Krecord.KR_LOC_NEED_DOWNLOAD ? context.getString(R.string.record_downloading)
				: krecord.location == Krecord.KR_LOC_DOWNLOAD_FAILED ? context.getString(R.string.record_download_failed)
				: krecord.location == Krecord.KR_LOC_OFFLINE ? context.getString(R.string.record_offline) : "");
		// The state line is hidden for any other location, where no state text applies.
		mState.setVisibility(mState.getText().length() > 0 ? VISIBLE : GONE);
		// Only qtype 1 records look for pictures, and the first picture id parsed from notes1
		// gives the thumbnail path.
		List<Integer> pictures = krecord.qtype == 1 ? PictureInfoParser.getItems(krecord.notes1) : null;
		String thumbnail = pictures == null || pictures.isEmpty() ? null
				: PictureInfoParser.imgPathFromId(krecord.bkid, krecord.krid, pictures.get(0), false);
		// The thumbnail shows only if that path is an existing file; otherwise the view is hidden.
		boolean hasThumbnail = thumbnail != null && FileUtil.isFile(thumbnail);
		if (hasThumbnail)
			mThumbnail.setImageBitmap(BitmapFactory.decodeFile(thumbnail));
		mThumbnail.setVisibility(hasThumbnail ? VISIBLE : GONE);
		Theme.stylizeView(this);
	}
}
