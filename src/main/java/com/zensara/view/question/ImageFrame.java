/*
 * Shows one record's pictures as a large image, an optional strip of thumbnails above it, a
 * spinner while the file is missing and an optional caption below. The constructors register the
 * view with the ImageFileDownloader and ImageTrimmer singletons, and release() removes both
 * registrations again. setImgList stores the record, shows the chosen picture or the spinner, and
 * asks the downloader for the files. update() reacts when a download finishes: it makes the
 * thumbnail with the trimmer if that file is missing and redraws the large image if it is the one
 * on screen. When the trimmer reports back, the thumbnail strip is refreshed.
 */
package com.zensara.view.question;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensara.controller.downloader.ImageFileDownloader;
import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.iamgetrimmer.ImageTrimmer;
import com.zensara.controller.iamgetrimmer.ImageTrimmerNotifyData;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.R;
import com.zensara.theme.Theme;
import com.zensara.util.device.ErUtil;
import com.zensara.util.device.UnitConverter;
import com.zensara.util.fileutil.FileUtil;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ImageFrame extends LinearLayout implements Observer{
	
	/**
	 * Created only when the frame is not in exam mode, so every use checks it for null.
	 */
	private ThumbnailList mThumbnailList;
	private ImageView mNormalImagePanel;
	private TextView mNamePanel;
	private LinearLayout mProgressLayout;
	private ProgressBar mProgressBar;
	/**
	 * Read by initUI during construction, so the spinner area keeps the height in effect then (320
	 * unless changed inside a constructor); later calls to setNormalImgHeight resize only the
	 * image panel.
	 */
	private int mNormalImgHeight = 320; // default height
	/**
	 * Set by setImgList; setNormalImage, setNormalImageBySubId and update() all read it to build
	 * file paths and to match notifications.
	 */
	private Krecord mCurKrecord;
	private ImageFrameListener mListener;
	
	/**
	 * Position in the parsed picture list of the image now shown; the tap callback reports it, and
	 * download notifications for other positions leave the panel alone.
	 */
	private int mCurIndex = 0;
	
	/**
	 * Undoes the two addObserver calls made in every constructor; the singletons keep a reference
	 * to this view until it runs.
	 */
	public void release(){
		ImageFileDownloader.instance().deleteObserver(this);
		ImageTrimmer.instance().deleteObserver(this);
	}
	
	// set the max height of the normal image
	public void setNormalImgHeight(int h){
		mNormalImgHeight = h;
		if (mNormalImagePanel != null){
			mNormalImagePanel.setMaxHeight(mNormalImgHeight);
		}
	}
	
	public interface ImageFrameListener{
		public void onImgTapUp(int index);
	}
	
	public void setImageFrameListener(ImageFrameListener listener){
		mListener = listener;
	}
	
	protected ImageFrameListener getImageFrameListener(){
		return mListener;
	}
	
	/**
	 * Only this constructor applies Theme.stylizeView, and it skips that in the layout editor.
	 */
	public ImageFrame(Context context) {
		super(context);
		initUI(false, false);
		if (!isInEditMode()){
			Theme.stylizeView(this);
		}
		ImageFileDownloader.instance().addObserver(this);
		ImageTrimmer.instance().addObserver(this);
	}

	public ImageFrame(Context context, boolean hasNamePanel) {
		super(context);
		initUI(hasNamePanel, false);
		ImageFileDownloader.instance().addObserver(this);
		ImageTrimmer.instance().addObserver(this);
	}
	
	public ImageFrame(Context context, boolean hasNamePanel, boolean isExam){
		super(context);
		initUI(hasNamePanel, isExam);
		ImageFileDownloader.instance().addObserver(this);
		ImageTrimmer.instance().addObserver(this);
	}
	
	/**
	 * Children are added in order: thumbnails (unless isExam), large image, spinner, then the
	 * caption (if hasNamePanel). Only one of image and spinner is made visible at a time, by the
	 * setNormalImage methods.
	 */
	private void initUI(boolean hasNamePanel, boolean isExam){
		setGravity(Gravity.CENTER_HORIZONTAL);
		Context context = getContext();
		setOrientation(LinearLayout.VERTICAL);

		if (!isExam){
			mThumbnailList = new ThumbnailList(context);
			LayoutParams thumbnaiLayoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mThumbnailList.setLayoutParams(thumbnaiLayoutParams);
			mThumbnailList
					.setBackgroundColor(getResources().getColor(R.color.thumbnail_list_bg_color));
			this.addView(mThumbnailList);

			// when thumbnails are tapped, we set the corresponding panel
			mThumbnailList
					.setPositionChangedListener(new ThumbnailList.ThumbnailListPositionChangedListener() {

						@Override
						public void onPositionChanged(int newPos) {
							setNormalImage(newPos);
						}
					});
		}

		mNormalImagePanel = new ImageView(context);
		mNormalImagePanel.setAdjustViewBounds(true);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mNormalImagePanel.setLayoutParams(params);
		// Vertical padding counts toward the max height, so the bitmap itself gets slightly less
		// than mNormalImgHeight.
		int padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
		mNormalImagePanel.setPadding(0, padding, 0, padding);
		mNormalImagePanel.setMaxHeight(mNormalImgHeight);
		mNormalImagePanel.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mNormalImagePanel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null){
					mListener.onImgTapUp(mCurIndex);
				}
			}
		});
		this.addView(mNormalImagePanel);

		mProgressLayout = new LinearLayout(getContext());
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, mNormalImgHeight);
		mProgressLayout.setLayoutParams(layoutParams);
		mProgressLayout.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.CENTER_HORIZONTAL);

		mProgressBar = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleInverse);
		mProgressBar.setBackgroundColor(Color.LTGRAY);
		android.widget.LinearLayout.LayoutParams Progresslayoutparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mProgressBar.setLayoutParams(Progresslayoutparams);
		mProgressLayout.addView(mProgressBar);
		this.addView(mProgressLayout);

		if (hasNamePanel) {
			mNamePanel = new TextView(context);
			android.widget.LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameLayoutParams.topMargin = UnitConverter.dip2px(context, 0);
			nameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;
			mNamePanel.setLayoutParams(nameLayoutParams);
			mNamePanel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.textsize_normal));
			mNamePanel.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			mNamePanel.setTag("a");
			this.addView(mNamePanel);
		}
		
	}

	// touch listeners set from outside are ignored
	@Override
	public void setOnTouchListener(OnTouchListener l) {
	}

	/**
	 * firstImg is an index into the picture list parsed from krecord.notes1, not a picture id; an
	 * index outside it falls back to 0 in setNormalImage.
	 */
	public void setImgList(Krecord krecord, List<Integer> subIds, int firstImg) {
		mCurKrecord = krecord;
		setNormalImage(firstImg);
		if (mThumbnailList != null) {
			// With fewer than two pictures the strip is hidden and the image may use the full
			// height.
			if (subIds.size() < 2) {
				mThumbnailList.setVisibility(GONE);
				mNormalImagePanel.setMaxHeight(mNormalImgHeight);
			} else {
				mThumbnailList.setVisibility(VISIBLE);
				// thumbnail list is visible, then adjust normal image height
				int height = mNormalImgHeight;
				height -= getContext().getResources().getDimensionPixelSize(
						R.dimen.padding) * 2;
				height -= ThumbnailList.mColumnHeight;
				mNormalImagePanel.setMaxHeight(height);
			}
			// Linked records keep their files under the linked record's book and id, so paths are
			// built from linkid and linkBkid instead.
			String krid = krecord.isLink() ? krecord.linkid : krecord.krid;
			String s = krecord.isLink() ? krecord.linkBkid : krecord.bkid;
			mThumbnailList.setImgList(s,krid, subIds);
			mThumbnailList.switchTo(firstImg);
		}

		if (mNamePanel != null) {
			// Line-break tags become newlines before the remaining HTML is stripped, so the
			// caption keeps the answer's line structure.
			String name = ErUtil.stripHtml(krecord.answer.trim().replaceAll(
					"<br>", "\n").replaceAll("<br/>", "\n").replaceAll(
					"<br />", "\n").trim());
			mNamePanel.setText(name);
			mNamePanel.setTag("a");
		}

		// Runs last, after mCurKrecord and the panels are set, so a notification for this record
		// finds the view ready to match it.
		ImageFileDownloader.instance().clearWaiting();
		ImageFileDownloader.instance().downloadImageForKrecord(krecord, subIds,
				firstImg);
	}

	public ThumbnailList getThumbnailList() {
		return mThumbnailList;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Both singletons call this method, so the sender decides how data is cast.
		if (observable == ImageFileDownloader.instance()){
			StaticFileDownLoadNotify notifyObject = (StaticFileDownLoadNotify) data;
			// Only successful downloads of the record now shown are handled; failures leave the
			// spinner visible.
			if (notifyObject.krecord.id == mCurKrecord.id && notifyObject.downloadSuccess) {
				int subId = notifyObject.subId;
				String krid = mCurKrecord.isLink() ? mCurKrecord.linkid : mCurKrecord.krid;;
				String linkBkid = mCurKrecord.isLink() ? mCurKrecord.linkBkid : mCurKrecord.bkid;;
				String smallImagePath = PictureInfoParser.imgPathFromId(linkBkid, krid,
						subId, false);
				
				// A thumbnail is made from the downloaded full image only when none exists yet;
				// its size limits are the thumbnail column size converted from dp to pixels.
				if (!FileUtil.fileExist(smallImagePath)){
					String normalImagePath = PictureInfoParser.imgPathFromId(linkBkid, krid,
							subId, true);
					int outMaxWidth = UnitConverter.dip2px(getContext(),
							ThumbnailList.mColumnWidth);
					int outMaxHeight = UnitConverter.dip2px(getContext(),
							ThumbnailList.mColumnHeight);
					ImageTrimmer.instance().trimImage(normalImagePath, smallImagePath, 
							outMaxWidth, outMaxHeight, krid, subId);
				}
				
				setNormalImageBySubId(subId);
			}
		}else if (observable == ImageTrimmer.instance()){
			ImageTrimmerNotifyData notifyData = (ImageTrimmerNotifyData) data;
			// Matches on the record's own krid; the thumbnail list then reloads so the new file
			// shows up.
			if (notifyData.krid.equals(mCurKrecord.krid) 
					&& mThumbnailList != null){
				mThumbnailList.refresh();
			}
		}
		
	}
	
	/**
	 * Maps a downloaded picture id back to its list position. Example: if notes1 yields ids [592,
	 * 601] and subId is 601, index is 1, and the panel is redrawn only if position 1 is shown. An
	 * id not in the list is treated as position 0.
	 */
	private void setNormalImageBySubId(int subId){
		int index = 0;
		List<Integer> subIds = PictureInfoParser.getItems(mCurKrecord.notes1);
		for (int i = 0; i < subIds.size(); i++){
			if (subIds.get(i) == subId){
				index = i;
				break;
			}
		}
		if (mCurIndex == index){
			String krid = mCurKrecord.isLink() ? mCurKrecord.linkid : mCurKrecord.krid;;
			String bkid = mCurKrecord.isLink() ? mCurKrecord.linkBkid : mCurKrecord.bkid;;
			String normalImagePath = PictureInfoParser.imgPathFromId(bkid, krid,
					subId, true);
			if (FileUtil.fileExist(normalImagePath)) {
				mNormalImagePanel.setVisibility(VISIBLE);
				mProgressLayout.setVisibility(GONE);
				Bitmap bmp = BitmapFactory.decodeFile(normalImagePath);
				mNormalImagePanel.setImageBitmap(bmp);
			} else {
				mNormalImagePanel.setVisibility(GONE);
				mProgressLayout.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * mCurIndex is updated before the file check, so a tap while the spinner shows still reports
	 * the newly chosen position. When notes1 lists no pictures, id 0 is used to build the path.
	 */
	private void setNormalImage(int index) {
		List<Integer> subIds = PictureInfoParser.getItems(mCurKrecord.notes1);
		String krid = mCurKrecord.isLink() ? mCurKrecord.linkid : mCurKrecord.krid;;
		String bkid = mCurKrecord.isLink() ? mCurKrecord.linkBkid : mCurKrecord.bkid;;
		if (index < 0 || index >= subIds.size()) {
			index = 0;
		}
		int subIndex = 0;
		if (subIds.size() > 0){
			subIndex = subIds.get(index);
		}
		String normalImagePath = PictureInfoParser.imgPathFromId(bkid, krid,
				subIndex, true);
		mCurIndex = index;
		if (FileUtil.fileExist(normalImagePath)) {
			mNormalImagePanel.setVisibility(VISIBLE);
			mProgressLayout.setVisibility(GONE);
			Bitmap bmp = BitmapFactory.decodeFile(normalImagePath);
			mNormalImagePanel.setImageBitmap(bmp);
		} else {
			mNormalImagePanel.setVisibility(GONE);
			mProgressLayout.setVisibility(VISIBLE);
		}
	}
}
