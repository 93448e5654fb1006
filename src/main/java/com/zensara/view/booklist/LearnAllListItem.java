package com.zensara.view.booklist;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.R;
import com.zensara.model.learn.LearnAllListAdapter;

/**
 * A row of the list shown after a study session: the record, with buttons to say it was known
 * or not, which the adapter marks.
 */
public class LearnAllListItem extends KrecordListItem
{
	private LearnAllListAdapter mAdapter;
	private final Button mKnown;
	private final Button mUnknown;

	public LearnAllListItem(Context context)
	{
		super(context);
		// These rows have no check box, and setKrecord below always passes false.
		mCheck.setVisibility(GONE);
		mKnown = new Button(context);
		mKnown.setText(R.string.learn_known);
		mUnknown = new Button(context);
		mUnknown.setText(R.string.learn_unknown);
		addView(mKnown);
		addView(mUnknown);
		// setAdapter must be called before the buttons can be tapped.
		mKnown.setOnClickListener(v -> mAdapter.markAs(LearnAllListAdapter.MARK_INFO_RIGHT, getKrecord()));
		mUnknown.setOnClickListener(v -> mAdapter.markAs(LearnAllListAdapter.MARK_INFO_WRONG, getKrecord()));
	}

	public void setAdapter(LearnAllListAdapter adapter)
	{
		mAdapter = adapter;
	}

	/**
	 * The selected row shows its answer in full, on several lines when multiWidth.
	 */
	public void setKrecord(Krecord krecord, boolean selected, boolean multiWidth)
	{
		// The base class fills the row; the lines below then change its answer lines, background
		// and buttons.
		setKrecord(getContext(), krecord, false);
		// Only a row that is neither selected nor multiWidth keeps its answer on one line.
		mAnswer.setSingleLine(!(selected || multiWidth));
		// 0 is transparent, which clears the colour of a reused row that was selected before.
		setBackgroundColor(selected ? getResources().getColor(R.color.answer_done_color) : 0);
		// The known and unknown buttons show on the selected row only.
		mKnown.setVisibility(selected ? View.VISIBLE : View.GONE);
		mUnknown.setVisibility(selected ? View.VISIBLE : View.GONE);
	}
}
