package com.zensara.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensara.erielts.R;

/**
 * Base of the start-page tiles: a frame with the tile's icon and title (from its arguments,
 * which an empty cell has none of) around the tile's own layout, filled again on each return. A
 * tap calls onMiddleClick.
 * mViewSize is 1 for a small tile, 0 for a large one.
 */
public class BlockFragment extends ErFragment
{
	protected int mViewSize = 0;

	@Override
	protected void initArgs()
	{
		super.initArgs();
		Bundle args = getArguments();
		// No arguments, or no "blockLargeView", means a large tile (0). Only an explicit false
		// gives 1.
		mViewSize = args != null && !args.getBoolean("blockLargeView", true) ? 1 : 0;
	}

	protected View initView(LayoutInflater inflater, ViewGroup container, int layoutResId)
	{
		// Not attached: the fragment returns the frame, and the container adds it.
		View frame = inflater.inflate(R.layout.block_fragment, container, false);
		Bundle args = getArguments();
		ImageView icon = (ImageView) frame.findViewById(R.id.block_icon);
		TextView title = (TextView) frame.findViewById(R.id.block_title);
		// An icon or title id of 0, or no arguments at all, hides that view rather than leaving it
		// empty.
		if (args != null && args.getInt("blockIcon") != 0)
			icon.setImageResource(args.getInt("blockIcon"));
		else
			icon.setVisibility(View.GONE);
		if (args != null && args.getInt("blockTitle") != 0)
			title.setText(args.getInt("blockTitle"));
		else
			title.setVisibility(View.GONE);
		// With 0 the tile is only the frame, icon and title.
		if (layoutResId != 0)
			inflater.inflate(layoutResId, (ViewGroup) frame.findViewById(R.id.block_content), true);
		// The whole frame is the tap target, and always reports index 0.
		frame.setOnClickListener(v -> onMiddleClick(0));
		return frame;
	}

	/**
	 * The tile's own data.
	 */
	protected void initUI()
	{
	}

	/**
	 * The tile shows its data again each time the start pager is shown.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Data first, then the theme over it.
		initUI();
		initTheme();
	}

	/**
	 * A tap on the tile.
	 */
	protected void onMiddleClick(int index)
	{
	}
}
