package com.zensara.view.question;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.erielts.R;
import com.zensara.util.fileutil.FileUtil;

/**
 * One option of a choice question: a mark (right or wrong, once answered), the word's picture
 * and its text, with an underline in the answer's colour. A tap chooses it.
 */
public class CandidateItemView extends LinearLayout
{
	/**
	 * Gets the index the option was built with; showPrefix turns it into a letter, so 0 is "A".
	 */
	public interface OnOptionItemSelectedListener
	{
		void onOptionItemSelected(int index);
	}

	private final int mIndex;
	private final TextView mPrefix;
	private final ImageView mPicture;
	private final TextView mLabel;
	private final View mSubLine;
	private boolean mShowTextAfterDownload;
	private boolean mShowText;
	private OnOptionItemSelectedListener mListener;

	public CandidateItemView(Context context, int index, boolean hasPicture, boolean notAnswer, int qtype)
	{
		super(context);
		mIndex = index;
		setOrientation(VERTICAL);
		setPadding(8, 8, 8, 8);
		LinearLayout line = new LinearLayout(context);
		line.setGravity(Gravity.CENTER_VERTICAL);
		mPrefix = new TextView(context);
		mPrefix.setMinWidth(40);
		mPicture = new ImageView(context);
		mPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Hidden until updateWpic finds the file, so until then the text has the row to itself.
		mPicture.setVisibility(GONE);
		mLabel = new TextView(context);
		mLabel.setTextColor(getResources().getColor(R.color.answer_normal_color));
		line.addView(mPrefix);
		// the picture fills what the cell leaves, whole, or shares it with the text
		line.addView(mPicture, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		line.addView(mLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// A height of 0 with weight 1 gives the row all the height the underline leaves.
		addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mSubLine = new View(context);
		// INVISIBLE rather than GONE keeps the underline's 4 pixels, so showing it later does not
		// move the row.
		mSubLine.setVisibility(INVISIBLE);
		addView(mSubLine, new LayoutParams(LayoutParams.MATCH_PARENT, 4));
		setOnClickListener(v -> {
			if (mListener != null)
				mListener.onOptionItemSelected(mIndex);
		});
	}

	public void setOnOptionItemSelectedListener(OnOptionItemSelectedListener listener)
	{
		mListener = listener;
	}

	public void updateText(String text)
	{
		mLabel.setText(text);
	}

	/**
	 * The word's picture, once it is here, in place of the text, unless the text is to show too;
	 * with no picture the text shows.
	 */
	public void updateWpic(String localPicPath)
	{
		// A null path counts as no picture; the file is only looked up for a real path.
		boolean here = localPicPath != null && FileUtil.isFile(localPicPath);
		if (here)
			mPicture.setImageBitmap(BitmapFactory.decodeFile(localPicPath));
		mPicture.setVisibility(here ? VISIBLE : GONE);
		// The text stays whenever there is no picture, or when either flag asks for it as well.
		mLabel.setVisibility(!here || mShowTextAfterDownload || mShowText ? VISIBLE : GONE);
	}

	public void showTextLabelAfterDownload(boolean show)
	{
		mShowTextAfterDownload = show;
	}

	/**
	 * In a choice question each option is marked as one to choose.
	 */
	public void updateOptoionChoice(boolean choice)
	{
		// Set only while the prefix is empty, so a tick or cross already set by showPrefix stays.
		// Index 2 gives "C".
		if (choice && mPrefix.getText().length() == 0)
			mPrefix.setText(String.valueOf((char) ('A' + mIndex)));
	}

	public void updateItemBackground(boolean selected)
	{
		// 0 is a transparent colour, which takes the highlight away.
		setBackgroundColor(selected ? getResources().getColor(R.color.answer_done_color) : 0);
	}

	public void showTextLabel(boolean show, boolean keepPicture)
	{
		mShowText = show;
		// The text hides only while the picture shows and show is false.
		mLabel.setVisibility(show || mPicture.getVisibility() != VISIBLE ? VISIBLE : GONE);
	}

	/**
	 * The right answer gets a tick, a wrong choice of the user a cross.
	 */
	public void showPrefix(boolean userSelected, boolean correct)
	{
		// The right option gets the tick even when the user chose it; the cross is only for a
		// wrong choice.
		if (correct)
		{
			mPrefix.setText("\u2713");
			mPrefix.setTextColor(getResources().getColor(R.color.answer_right_color));
		}
		else if (userSelected)
		{
			mPrefix.setText("\u2717");
			mPrefix.setTextColor(getResources().getColor(R.color.answer_wrong_color));
		}
		else
			mPrefix.setText(String.valueOf((char) ('A' + mIndex)));
	}

	public void showSubLine(boolean show, boolean correct)
	{
		mSubLine.setVisibility(show ? VISIBLE : INVISIBLE);
		// The colour is set even when the line is hidden, so it is ready when the line shows.
		mSubLine.setBackgroundColor(getResources().getColor(correct ? R.color.answer_right_color : R.color.answer_wrong_color));
	}

	public void release()
	{
		// Taps after release reach no listener.
		mListener = null;
	}
}
