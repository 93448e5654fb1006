/*
 * Holds the start pages' tiles as one array per page, in cell order, on a fixed grid of 3 rows by
 * 2 columns. getItem maps a cell index to its tile, and cells past a page's array are empty.
 */
package com.zensara.fragment;

import android.content.Context;
import android.os.Bundle;

import com.zensara.erielts.R;

/**
 * The tile catalogue of the start pages: the grid size and which tile sits in which cell.
 */
public class BlocksModel
{
	/**
	 * One tile: its fragment class, tag, and title and icon resources; args and fragment are not
	 * set by the constructor.
	 */
	public static class BlockInfo
	{
		public Class<?> clss;
		public Bundle args;
		public String tag;
		public int titleResId;
		public int icon;
		public boolean isStartBlock;
		public BlockFragment fragment;

		BlockInfo(Class<?> clss, String tag, int titleResId, int icon, boolean isStartBlock)
		{
			this.clss = clss;
			this.tag = tag;
			this.titleResId = titleResId;
			this.icon = icon;
			this.isStartBlock = isStartBlock;
		}
	}

	private static final int ROWS = 3;
	private static final int COLS = 2;

	private final BlockInfo[][] mPages;

	public BlocksModel(Context context)
	{
		// One page of five tiles, so the last of its six cells is empty.
		mPages = new BlockInfo[][] { {
			new BlockInfo(EvolutionBlock.class, "evolution", R.string.block_evolution_title, R.drawable.ic_block_evolution, true),
			new BlockInfo(ShareBlock.class, "share", R.string.block_share_title, R.drawable.ic_block_share, true),
			new BlockInfo(ExamBlock.class, "exam", R.string.block_exam_title, R.drawable.ic_block_exam, true),
			new BlockInfo(EvaluateBlock.class, "evaluate", R.string.block_evaluate_title, R.drawable.ic_block_evaluate, true),
			new BlockInfo(NotebookBlock.class, "notebook", R.string.block_notebook_title, R.drawable.ic_block_notebook, true),
		} };
	}

	public int getPageCount()
	{
		return mPages.length;
	}

	public int getPageRowCount()
	{
		return ROWS;
	}

	public int getPageColCount()
	{
		return COLS;
	}

	/**
	 * The tile of a cell, or null for an empty cell.
	 */
	public BlockInfo getItem(int pageIndex, int cellIndex)
	{
		BlockInfo[] page = mPages[pageIndex];
		// Cell 5 of this page gives null; a page index out of range throws
		// ArrayIndexOutOfBoundsException.
		return cellIndex < page.length ? page[cellIndex] : null;
	}
}
