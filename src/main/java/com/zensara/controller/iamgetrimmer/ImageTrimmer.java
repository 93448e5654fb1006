/*
 * Resizes images one at a time on a background thread so each fits inside a maximum width and
 * height, and writes the result to an output path. trimImage adds a job to a FIFO list. doTrime
 * starts a TrimTask only when none is running. When a task ends, onPostExecute clears the running
 * task and calls doTrime again, so queued jobs run in order, one after another. Observers get an
 * ImageTrimmerNotifyData with the record id and sub id only when the output file exists.
 */
package com.zensara.controller.iamgetrimmer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zensara.util.fileutil.FileUtil;
import com.zensara.util.log.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class ImageTrimmer extends Observable
{
	private TrimTask mTrimTask = null;
	/**
	 * Created lazily by instance(), so all callers share one queue.
	 */
	private static ImageTrimmer mTrimmer = null;
	private List<TrimmerCell> mWaitings = new ArrayList<TrimmerCell>();
	
	class TrimmerCell
	{
		String oriImage;
		String outImage;
		String krecordId;
		int subId;
		int outMaxWidth;
		int outMaxHeight;
		
		public TrimmerCell (String oriImg, String outImg, int maxWidth, int maxHeight, String krid, int subId)
		{
			oriImage = oriImg;
			outImage = outImg;
			outMaxWidth = maxWidth;
			outMaxHeight = maxHeight;
			krecordId = krid;
			this.subId = subId;
		}
	}
	
	private ImageTrimmer()
	{}
	
	public static ImageTrimmer instance ()
	{
		if (mTrimmer == null)
			mTrimmer = new ImageTrimmer();
		return mTrimmer;
	}
	
	public void trimImage (String oriImage, String outImage, int outMaxWidth, int outMaxHeight, String krecordId, int subId)
	{/* [method info -
	 	
	   ---------------------------------------------
	
	   [return]	nothing.
	   
	   [output] outImage.
	   
	   [funtion] trim the picture from the ori picture.
	 */
		mWaitings.add(new TrimmerCell(oriImage, outImage, outMaxWidth, outMaxHeight, krecordId, subId));
		doTrime();
	}
	
	private void doTrime ()
	{
		// A non-null mTrimTask means a job is running; new jobs wait in mWaitings until
		// onPostExecute clears it.
		if (mWaitings.size() > 0 && mTrimTask == null) {
			mTrimTask = new TrimTask();
			TrimmerCell cell = mWaitings.get(0);
			mWaitings.remove(0);
			mTrimTask.execute(cell);
		}
	}
	
	private class TrimTask extends AsyncTask<TrimmerCell, Void, TrimmerCell> {

		protected TrimmerCell doInBackground(TrimmerCell... trims) {
			TrimmerCell cell = trims[0];
			// An output file that already exists is left as it is, but the cell is still returned,
			// so observers are notified as if the trim had just finished.
			if (!FileUtil.fileExist(cell.outImage)) {
				Bitmap oriBm = BitmapFactory.decodeFile(cell.oriImage);
				if (oriBm != null) {
					int nOriWidth = oriBm.getWidth();
					int nOriHeight = oriBm.getHeight();
					// An image that already fits inside both limits is copied unchanged, not
					// re-encoded.
					if (nOriWidth <= cell.outMaxWidth && nOriHeight <= cell.outMaxHeight) {
						FileUtil.copyFile(cell.oriImage, cell.outImage);
					} else {
						// The scaled size keeps the aspect ratio by fitting the width first, then
						// the height. For 2000x1000 into 800x600, the ratio is 2, which gives
						// 800x400. For 1000x2000, the ratio is 0.5, and 800x1600 is too tall, so
						// the size becomes 300x600.
						float ratio = (float) nOriWidth / nOriHeight;
						int width = cell.outMaxWidth;
						int height = (int) (width / ratio);
						if (height > cell.outMaxHeight) {
							width = (int)(cell.outMaxHeight * ratio);
							height = cell.outMaxHeight;
						}
						Bitmap treatedBm = Bitmap.createScaledBitmap(oriBm, width, height, true);
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(cell.outImage);
							// Scaled output is always written as JPEG at quality 100, whatever the
							// source format was.
							treatedBm.compress(Bitmap.CompressFormat.JPEG, 100, out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			return cell;
		}

		protected void onPostExecute(TrimmerCell cell) {
			if (cell != null) {
				// A failed decode or write leaves no output file, so there is no notification, but
				// the queue still moves on.
				boolean bOk = FileUtil.fileExist(cell.outImage);
				if (bOk) {
					setChanged();
					Log.v("test", "trim end:" + cell.krecordId);
					notifyObservers(new ImageTrimmerNotifyData(cell.krecordId, cell.subId));
				}
			}
			// Cleared before doTrime so the guard there lets the next queued job start.
			mTrimTask = null;
			doTrime();
			super.onPostExecute(cell);
		}
	}
}
