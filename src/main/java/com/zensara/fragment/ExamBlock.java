/*
 * Home-screen block that shows the current user's last exam: the book name, the score and the
 * time, read from per-user preferences once when the view is created. Clicking the middle opens
 * the exam entry screen.
 */
package com.zensara.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensara.erielts.ExamEntryActivity;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.ErUtil;

public class ExamBlock extends BlockFragment 
{
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{	
		super.onCreateView(inflater, container, savedInstanceState);
		
		mRootView = initView(inflater, container, R.layout.block_exam);
		
		// Called only here, so the text reflects the preferences at view creation and is not
		// refreshed on a theme change.
		initUI();
		return mRootView;
	}
	
	protected void initUI()
	{
		// The book id defaults to an empty string; the book name only appears in the title when
		// the timestamp is positive.
		String bkid = Pref.instance().getStringOfCurUser("exam_last_bkid", "");
		int score = Pref.instance().getIntOfCurUser("exam_last_score", 0);
		long ts = Pref.instance().getLongOfCurUser("exam_last_time", 0);
		
		String bkname = BookModel.instance().bookNameById(bkid);
		
		TextView backTitle = (TextView)mRootView.findViewById(R.id.title);
		if (backTitle != null)
		{
			String label =  getString(R.string.block_exam_last_label);
			// A positive timestamp marks a recorded exam; otherwise the title shows the "none"
			// label after the prefix.
			if(ts > 0)
			{
				backTitle.setText(String.format("%s%s", label, bkname));
			}
			else
			{
				backTitle.setText(String.format("%s%s", label, 
						getString(R.string.block_exam_none)));
			}

		}
		
		TextView vScore = (TextView)mRootView.findViewById(R.id.score);
		if (vScore != null)
		{
			// A score of 0 hides both the score and the time.
			if(score == 0)
			{
				vScore.setVisibility(View.GONE);
			}
			else
			{
				// The score is formatted through the block_exam_score_label resource instead of
				// being shown as a bare number.
				vScore.setText(String.format(getString(R.string.block_exam_score_label), score));
				vScore.setVisibility(View.VISIBLE);
			}
		}
		
		TextView vTime = (TextView)mRootView.findViewById(R.id.time);
		if (vTime != null)
		{
			if(score == 0)
			{
				vTime.setVisibility(View.GONE);
			}
			else
			{
				vTime.setVisibility(View.VISIBLE);
				CharSequence tss = ErUtil.formatDate(ts, true, true, true, 
						getString(R.string.block_exam_none));
				vTime.setText(String.format("%s", tss));
			}
		}
	}
	
	@Override
	protected void onMiddleClick(int side)
	{
		super.onMiddleClick(side);
		
		Intent intent =new Intent(this.getActivity(), ExamEntryActivity.class);
		startActivity(intent);	
	}
}
