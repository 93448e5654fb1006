/*
 * Home-screen block that shows the user's learning rank as a level of a rank image. The image is
 * chosen from the user's icon level. Learning info is then loaded asynchronously, and when loading
 * finishes the rank's major and minor parts select the image level.
 */
package com.zensara.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zensara.database.mems.HardRank;
import com.zensara.erielts.R;
import com.zensara.model.statistic.UserLearnInfo;
import com.zensara.model.user.UserModel;
import com.zensara.theme.Theme;

public class EvolutionBlock extends BlockFragment 
{
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{	
		super.onCreateView(inflater, container, savedInstanceState);
		// A view size of 1 selects the compact layout.
		if (mViewSize == 1)
			mRootView = initView(inflater, container, R.layout.block_evolution_small);
		else
			mRootView = initView(inflater, container, R.layout.block_evolution);
		
		ImageView rankPanel = (ImageView)mRootView.findViewById(R.id.front_view_icon);
		// Icon level 0 selects the rank_study_male image; any other level selects rank_study.
		if (UserModel.instance().userIconLevel() == 0)
		{
			Theme.setBlockImageResource(rankPanel, R.drawable.rank_study_male, R.drawable.rank_study_male);
		}
		else
		{
			Theme.setBlockImageResource(rankPanel, R.drawable.rank_study, R.drawable.rank_study);
		}
		loadUserInfo();
		return mRootView;
	}
	
	private void loadUserInfo()
	{
		UserLearnInfo userLearnInfo = UserLearnInfo.instance();
		userLearnInfo.setListener(new UserLearnInfo.OnLoadListener() 
		{	
			@Override
			public void onLoadFinished(int error)
			{
				// Loading can finish after the fragment has left its activity, and in that case
				// the update is skipped.
				if(getActivity() != null)
				{
					UserLearnInfo userLearnInfo = UserLearnInfo.instance();
					HardRank hardRank = userLearnInfo.hardRank();

					setUserRank(hardRank.major, hardRank.minor);
				}			
			}
		});

		// The listener is set on the shared UserLearnInfo before load() is called, so the callback
		// is in place when loading ends.
		userLearnInfo.load();
	}
	
	private void setUserRank(int major, int minor)
	{
		if(mRootView != null)
		{
			ImageView rankPanel = (ImageView)mRootView.findViewById(R.id.front_view_icon);
			if (rankPanel != null)
				rankPanel.setImageLevel((major -1) * 5 + minor);
		}
	}
}
