package com.zensara.view.question;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zensara.erielts.R;
import com.zensara.util.fileutil.FileUtil;

/**
 * A thumbnail cell: the picture of a file, framed when selected.
 */
public class ImageCell extends ImageView
{
	public ImageCell(Context context, boolean framed, boolean scaled)
	{
		super(context);
		// Scaled crops the picture to fill the cell; otherwise it is centred at its own size.
		setScaleType(scaled ? ScaleType.CENTER_CROP : ScaleType.CENTER);
		setPadding(4, 4, 4, 4);
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		// Background resource 0 takes the frame away again.
		setBackgroundResource(selected ? R.drawable.select_list_item_stroke : 0);
	}

	/**
	 * The picture of the file, or the placeholder while the file is not here.
	 */
	public void setImage(String path, boolean keep)
	{
		// A file that is not here shows the app icon, so the cell never keeps an earlier picture.
		if (FileUtil.isFile(path))
			setImageBitmap(BitmapFactory.decodeFile(path));
		else
			setImageResource(R.drawable.app_default_icon);
	}
}
