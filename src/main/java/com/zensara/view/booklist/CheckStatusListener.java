/*
 * Callback interface for checkbox state changes, mark-button clicks that carry a Handler and a
 * Krecord, and clicks on a KrecordListItem.
 */
package com.zensara.view.booklist;

import android.os.Handler;
import android.view.View;

import com.zensara.database.krecord.Krecord;

public interface CheckStatusListener {
	boolean onCheckStatus(boolean bChecked, Integer position); 
	void onMarkButtonClick(View v, Handler myHandler, Krecord krd);
	void onItemClick(KrecordListItem item); 
}
