/*
 * Shows a start-screen block whose middle tap opens a share dialog, with the shared text built in
 * a static helper that can be called from elsewhere. The helper checks connectivity first. It then
 * joins an app-name tag, today's study and review total, an optional count learned today, a
 * mention string and a quote with its picture, and passes the result to ErShareDlg.
 */
package com.zensara.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensara.erielts.ErApplication;
import com.zensara.erielts.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.model.reminder.ReminderModel;
import com.zensara.pref.Pref;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.ErUtil;
import com.zensara.util.view.ViewUtil;
import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.ErShareDlg;

public class ShareBlock extends BlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mRootView = initView(inflater, container, R.layout.block_share);
        return mRootView;
	}

	@Override
	protected void onMiddleClick(int index) {
		// The dialog opens before the base class handles the click, with manully set to true so
		// that a missing network is reported to the user.
		showWeiboDlg(getActivity(), true);
		super.onMiddleClick(index);
	}
	
	/**
	 * manully decides whether the no-network alert appears, and its inverse is passed as the
	 * dialog's last argument.
	 */
	public static void showWeiboDlg(Activity parentActivity, boolean manully) {
		if (!DeviceInfo.isMobileOpen() && !DeviceInfo.isWIFIOpen()) {
			// only show while manully.
			if (manully) {
				String strTip = parentActivity.getResources().getString(R.string.sharedlg_no_network_tip);
				ViewUtil.showAlert(strTip, parentActivity, null, ErAlertDialog.Icon.Information);
			}
			return;
		}
		
		int nNeedStudyCount = ReminderModel.instance().totalStudyCount();
		int nNeedReviewCount = ReminderModel.instance().totalReviewCount();
		int nStudyReviewCount = nNeedStudyCount + nNeedReviewCount;
		
		int nLastLearnCount = 0;
		// app name
		String strAppName = "#" + parentActivity.getString(com.weibo.android.R.string.app_name) + "#";
		// learn count
		String strStudy = String.format(parentActivity.getString(R.string.sharedlg_need_studycount), nStudyReviewCount);
		// Integer division by 3600 and then by 24 turns a seconds timestamp into a day index, so
		// 172800 becomes day 2. The stored count is used only when that day equals today's index.
		int nLastLearnTs = Pref.instance().getIntOfCurUser("pref_last_learn_ts", 0);
		// if is same day
		int nLastLearnDay = nLastLearnTs/3600/24;
		int nNowDay = (int)(ErUtil.adjustedNowUtc()/3600/24);
		if (nLastLearnDay == nNowDay) {
			nLastLearnCount = Pref.instance().getIntOfCurUser("pref_last_learn_count", 0);
		}
		if (nLastLearnCount > 0) {
			strStudy += "," + String.format(parentActivity.getString(R.string.sharedlg_studycount), nLastLearnCount);
		} else {
			// With no count for today, the sentence is closed with a full-width period instead.
			strStudy += "。";
		}
		// at zensara
		String strAtZensara = "@" + ErApplication.instance().getString(R.string.at_zensara);
		// quote
		StringBuilder builder = new StringBuilder();
		// Random word.
		String strQuote = KrecordModel.instance().getRandomLearnedKrecordInfo(KbaseModel.instance().getCurKbiid(), builder);
		String strQuotePic = builder.toString();
		// The stored last-learned quote and picture are a fallback, used only when no random
		// learned record was found and something was learned today.
		if (strQuote.length() == 0 && nLastLearnCount > 0) {
			// last learned.
			strQuote = Pref.instance().getStringOfCurUser("last_learn_krecord_info", "");
			strQuotePic = Pref.instance().getStringOfCurUser("last_learn_krecord_pic", "");
		}
		
		
		// concatenation string.
		String strSendContent = strAppName + " " + strStudy + " " + strAtZensara + " " + strQuote;
		
		new ErShareDlg(parentActivity, strSendContent, strQuotePic, null, !manully);
	}
}
