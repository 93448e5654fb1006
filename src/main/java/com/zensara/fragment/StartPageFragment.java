/*
 * Builds one page of the start screen as a grid of block fragments taken from BlocksModel, for the
 * page index given in the arguments. Each cell is a weighted LinearLayout with a numeric id. A
 * child fragment transaction places either the block's fragment or, when the model has no item for
 * that cell, an EmptyBlock. A block's fragment is created on first use and cached in its
 * BlockInfo.
 */
package com.zensara.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zensara.erielts.R;
import com.zensara.theme.Theme;
import com.zensara.util.device.UnitConverter;

public class StartPageFragment extends ErFragment {
	BlocksModel mBlocksModel;
	int mPageIndex = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mRootView = (View)inflater.inflate(R.layout.start_page_fragment, container, false);
		mBlocksModel = new BlocksModel(getActivity());
		initBlocks((ViewGroup)mRootView);
        return mRootView;
	}
	
	@Override
	protected void initArgs() {
		super.initArgs();
		
		Bundle args = getArguments();
		if (args != null) {
			// StartPagerAdapter sets this key to the adapter position minus 2; getInt yields 0 if
			// it is missing.
			mPageIndex = args.getInt("currentPage");
		}
	}
	
	@Override
	protected void initTheme() {
		super.initTheme();
		
		Theme.Data data = Theme.instance().getData();
		Theme.setBackground(mRootView, data.startBgColor, data.startBgImage);
	}

	private void initBlocks(ViewGroup viewGroup) {
		Theme.Data data = Theme.instance().getData();
		// background color / image
		Theme.setBackground(viewGroup, data.startBgColor, data.startBgImage);
		// padding
		int padding = UnitConverter.dip2px(getActivity(), data.startBlockSepWidth);
		// The theme's block separator width, given in dip, is converted to pixels and pads all
		// four sides of the page.
		viewGroup.setPadding(padding, padding, padding, padding);

		int rowCount = mBlocksModel.getPageRowCount();
		int colCount = mBlocksModel.getPageColCount();
		
		// block cell padding.
		int paddingTB = getResources().getDimensionPixelSize(R.dimen.padding);
		int paddingLR = getResources().getDimensionPixelSize(R.dimen.padding_small);

		for (int row = 0; row < rowCount; row++) {
			LinearLayout layoutHor = new LinearLayout(viewGroup.getContext());
			layoutHor.setOrientation(LinearLayout.HORIZONTAL);
			// Height 0 with weight 1 makes every row share the page height equally; the cells
			// below do the same for width.
			viewGroup.addView(layoutHor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

			for (int col = 0; col < colCount; col++) {
				LinearLayout layoutTmp = new LinearLayout(layoutHor.getContext());
				// Ids run from 1 in row-major order, so row 1, column 2 of a 3-column grid gives
				// 6. Each cell's id is the container passed to replace.
				int id = row * colCount + col + 1;
				layoutTmp.setId(id);
				layoutTmp.setOrientation(LinearLayout.VERTICAL);
				layoutTmp.setGravity(Gravity.CENTER);
				layoutTmp.setPadding(paddingTB,paddingLR,paddingTB,paddingLR);

				// background
				layoutTmp.setTag("blockBg");
				Theme.setBackground(layoutTmp, data.startBlockBgColor, data.startBlockBgImage);
				layoutHor.addView(layoutTmp, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				
				// The index into the page is row*colCount+col, which is the cell id minus 1.
				BlocksModel.BlockInfo blockInfo = mBlocksModel.getItem(mPageIndex, row*colCount+col);
				if (blockInfo != null) {
					if (blockInfo.fragment == null) {
						Bundle args = blockInfo.args;
						if (args == null) {
							args = new Bundle();
						}
						// Block metadata goes into the model's own Bundle when it has one, so
						// these keys overwrite any entries of the same name there.
						args.putString("blockTag", blockInfo.tag);
						args.putInt("blockTitle", blockInfo.titleResId);
						args.putInt("blockIcon", blockInfo.icon);
						args.putBoolean("blockLargeView", blockInfo.isStartBlock);
						// The fragment is stored back on blockInfo, so later builds of the grid
						// from this model reuse it instead of instantiating a new one.
						blockInfo.fragment = (BlockFragment)Fragment.instantiate(layoutTmp.getContext(),
								blockInfo.clss.getName(),
								args);
					}
					if (blockInfo.fragment != null) {
						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						transaction.replace(id, blockInfo.fragment);
						transaction.commit();
					}
				} else {
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					BlockFragment fragment = (BlockFragment)Fragment.instantiate(layoutTmp.getContext(), EmptyBlock.class.getName());
					transaction.replace(id, fragment);
					transaction.commit();
				}
			}
		}
	}
}
