package com.zensara.view.customview;

import android.os.Handler;
import android.view.View;

import com.zensara.database.krecord.Krecord;
import com.zensara.view.booklist.KrecordListItem;

/**
 * What a record list tells its owner: checked rows, a row's tap or mark button, the end of a load.
 */
public interface CheckItemNotifyListener
{
	void onMaxCheckedItemsReached();

	void setCheckItemCount(int count);

	/**
	 * The row itself is passed; its record is read with getKrecord().
	 */
	void onItemClick(KrecordListItem item);

	void onMarkButtonClick(View view, Handler handler, Krecord krecord);

	void loadDataFinish();
}
