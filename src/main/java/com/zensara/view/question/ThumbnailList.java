/*
 * Shows a horizontally scrolling strip of image thumbnails for one record, with one thumbnail
 * marked as selected. setImgList hands the ids to an adapter that maps each sub id to a thumbnail
 * path through PictureInfoParser. When that file is missing but the source image exists, the
 * adapter asks ImageTrimmer to produce it at the column size. A tap selects the item and tells the
 * listener, while switchTo changes the selection without any callback.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.zensara.controller.iamgetrimmer.ImageTrimmer;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.view.customview.HorizontalListView;

import java.util.List;

class ThumbnailList extends LinearLayout
{
	public ThumbnailList(Context context)
	{
		super(context);
		init();
	}
	
	private HorizontalListView mListView;
	private ThumbnailListAdapter mAdapter;
	private ThumbnailListPositionChangedListener mListener; 
	/**
	 * Thumbnail box in dips, shared by all instances; the height also sets the list's height.
	 */
	public static int mColumnWidth = 48;
	public static int mColumnHeight = 36;

	private class ThumbnailListAdapter extends BaseAdapter
	{
		/**
		 * Selected index, 0 until set, so the first thumbnail starts out selected.
		 */
		private int mCurImagePos;
		private List<Integer> mImgSubIds;
		private String mMainId;
		private String mBkid;
		private Context mContext;		

		public ThumbnailListAdapter(Context mContext) 
		{
			this.mContext = mContext;
		}

		public void setImgList(String bkid, String mainId, List<Integer> mImgSubIds) 
		{
			this.mBkid = bkid;
			this.mMainId = mainId;
			this.mImgSubIds = mImgSubIds;
			this.notifyDataSetInvalidated();
		}
		
		@Override
		public int getCount() 
		{
			return mImgSubIds != null ? mImgSubIds.size() : 0;
		}

		@Override
		public Object getItem(int position) 
		{
			return mImgSubIds != null ? mImgSubIds.get(position) : null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ImageCell cell = null;
			// Reuses convertView only when it is already an ImageCell.
			if(convertView == null || !(convertView instanceof ImageCell))
			{
				cell = new ImageCell(mContext, true, true);
			}
			else
			{
				cell = (ImageCell)convertView;
			}
			
			cell.setSelected(position == mCurImagePos);

			int subId = (Integer)getItem(position);
			String imgPath = PictureInfoParser.imgPathFromId(mBkid, 
					mMainId, subId, false);
			
			if(!FileUtil.fileExist(imgPath))
			{
				String srcPath = PictureInfoParser.imgPathFromId(mBkid, 
						mMainId, subId, true);
				if(FileUtil.fileExist(srcPath))
				{
					// Column size converted to pixels, used as the bound for the trimmed image.
					int maxWidth = UnitConverter.dip2px(mContext, mColumnWidth);
					int maxHeight = UnitConverter.dip2px(mContext, mColumnHeight);
					ImageTrimmer.instance().trimImage(srcPath, imgPath, maxWidth, maxHeight, mMainId, subId);
				}
			}
			
			// The path is set even when neither the thumbnail nor the source file exists.
			cell.setImage(imgPath, false);
			
			return cell;
		}

		public void setCurImage(int position) 
		{
			mCurImagePos = position;
			this.notifyDataSetChanged();
		}
		
		public int getCurImage() 
		{
			return mCurImagePos;
		}
	}
	
	/**
	 * load adapter data according book id and krecord id .
	 * @param bookId
	 * @param krecordId
	 * @param subIds
	 */
	public void setImgList(String bookId, String krecordId, List<Integer> subIds)
	{
		mAdapter.setImgList(bookId, krecordId, subIds);
	}
	
	/**
	 * Selects the thumbnail at the given index unless it is already the current one.
	 * @param index
	 */
	public void switchTo(int index)
	{
		if (mAdapter.getCurImage() != index)
		{
			mAdapter.setCurImage(index);
		}		
	}
	
	public void setPositionChangedListener(ThumbnailListPositionChangedListener listener)
	{
		this.mListener = listener;
	}
	
	interface ThumbnailListPositionChangedListener
	{
		void onPositionChanged(int index);
	}
	
	public void refresh()
	{
		mAdapter.notifyDataSetChanged();
	}
	
	private void init()
	{
		Context context = getContext();
		this.setGravity(Gravity.LEFT);
		mListView = new HorizontalListView(context, null);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, UnitConverter.dip2px(context, mColumnHeight));
		// The list is mColumnHeight dips tall, with 2 dp above and below.
		param.topMargin = UnitConverter.dip2px(getContext(), 2.0F);
		param.bottomMargin = UnitConverter.dip2px(getContext(), 2.0F);
		mListView.setLayoutParams(param);
		this.addView(mListView);
		
		mAdapter = new ThumbnailListAdapter(context);
		mListView.setAdapter(mAdapter);
		
		setListener();
	}
	
	private void setListener()
	{
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Without a listener a tap changes nothing, not even the highlighted item.
				if (mListener != null)
				{
					mAdapter.setCurImage(position);
					mListener.onPositionChanged(position);
				}
			}
		});
	}
}
