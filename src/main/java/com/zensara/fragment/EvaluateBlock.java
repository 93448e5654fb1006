/*
 * Home-screen block that shows the current user's last evaluation: the knowledge base name, the
 * score and the time, all read from per-user preferences. The values are read each time the theme
 * is applied, so a theme change also refreshes the text. Clicking the middle opens the evaluation
 * options screen, and the base class stops any playing audio first.
 */
package com.zensara.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensara.erielts.EvaluateOptionActivity;
import com.zensara.erielts.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;
import com.zensara.theme.Theme;
import com.zensara.util.device.ErUtil;

public class EvaluateBlock extends BlockFragment
{
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{	
		// Runs first so preferences, arguments and the theme are loaded before the layout is
		// inflated.
		super.onCreateView(inflater, container, savedInstanceState);
		
		mRootView = initView(inflater, container, R.layout.block_evaluate);
		
		return mRootView;
	}
	
	@Override
	protected void initTheme()
	{
		super.initTheme();
		
		Theme.instance().getData();
		
		// Each value defaults to 0 when nothing has been stored for the current user.
		int kbid = Pref.instance().getIntOfCurUser("evaluate_last_kbid", 0);
		int score = Pref.instance().getIntOfCurUser("evaluate_last_score", 0);
		long ts = Pref.instance().getLongOfCurUser("evaluate_last_time", 0);
		
		String kbname = KbaseModel.instance().getKbaseName(kbid);
		
		TextView backTitle = (TextView)mRootView.findViewById(R.id.title);
		if (backTitle != null)
		{
			String label =  getString(R.string.block_evaluate_last_label);
			// The timestamp, not the score, decides what the title shows. A zero timestamp puts
			// the "none" label after the prefix instead of the knowledge base name.
			if(ts > 0)
			{
				backTitle.setText(String.format("%s%s", label, kbname));
			}
			else
			{
				backTitle.setText(String.format("%s%s", label, 
						getString(R.string.block_evaluate_none)));
			}
		}
		
		TextView vScore = (TextView)mRootView.findViewById(R.id.score);
		if (vScore != null)
		{
			// A score of 0 hides both the score and the time, so a stored result with score 0
			// shows only the title.
			if(score == 0)
			{
				vScore.setVisibility(View.GONE);
			}
			else
			{
				vScore.setText(String.format("%s", score));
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
						getString(R.string.block_evaluate_none));
				vTime.setText(String.format("%s", tss));
			}
		}
	}
	
	@Override
	protected void onMiddleClick(int side)
	{
		super.onMiddleClick(side);
		
		Intent intent =new Intent(this.getActivity(), EvaluateOptionActivity.class);
		startActivity(intent);	
	}
}
