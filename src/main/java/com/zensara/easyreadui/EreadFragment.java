/*
 * Top-level reading screen. It points BookManager at the common ebooks directory from Pref, then
 * builds a tab host with a single "ebook" tab that hosts EreadEbookFragment. initBookPath runs
 * before initUI, so BookManager already has its save path when the tab content is added and the
 * book lists load. The tab row is padded with page margins and aligned left. The tab host
 * reference is cleared when the view is destroyed.
 */
package com.zensara.easyreadui;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zensara.easyread.reader.bookManager.BookManager;
import com.zensara.erielts.R;
import com.zensara.fragment.ErFragment;
import com.zensara.pref.Pref;
import com.zensara.view.customview.ImageTextWidget;

public class EreadFragment extends ErFragment {
	private FragmentTabHost mTabHost;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.eread_fragment, container, false); 
        super.onCreateView(inflater, container, savedInstanceState);
        
        initBookPath();
        initUI();
        initTheme();
        return mRootView;
	}
	
    private void initUI() {
    	mTabHost = (FragmentTabHost) mRootView.findViewById(R.id.vgTabHost);
    	mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.vgTabContent);

    	int marginLeft = (int)getResources().getDimensionPixelSize(R.dimen.page_padding_left);
    	int marginRight = (int)getResources().getDimensionPixelSize(R.dimen.page_padding_right);

    	// This tab passes no arguments, and its indicator has no side margins.
    	mTabHost.addTab(createTabSpec("ebook", R.string.tab_ebook, 0, 0), EreadEbookFragment.class, null);

    	TabWidget v =  mTabHost.getTabWidget();
		// Only horizontal page padding is applied; top and bottom padding are zero, unlike the
		// inner ebook tab row.
		v.setPadding(marginLeft, 0, marginRight, 0);
		v.setGravity(Gravity.LEFT);
    }
    
    /**
     * Returns a tab spec with a centred, content-sized ImageTextWidget indicator. Horizontal
     * padding comes from padding_large and vertical padding from padding, and the given values
     * become its side margins.
     */
    private TabHost.TabSpec createTabSpec(String tag, int resid, int marginLeft, int marginRight) {
    	int paddingH = (int)getResources().getDimensionPixelSize(R.dimen.padding_large);
    	int paddingV = (int)getResources().getDimensionPixelSize(R.dimen.padding);
    	
    	ImageTextWidget tabIndicator = new ImageTextWidget(getActivity());
    	tabIndicator.setText(resid);
    	tabIndicator.setTag("tabButton");
    	tabIndicator.setPadding(paddingH, paddingV, paddingH, paddingV);
    	tabIndicator.setGravity(Gravity.CENTER);
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.gravity = Gravity.CENTER;
    	params.leftMargin = marginLeft;
    	params.rightMargin = marginRight;
    	tabIndicator.setLayoutParams(params);
    	
    	TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabIndicator);
    	return tabSpec;
    }
    
    private void initBookPath() {
    	// BookManager.instance() is used on the next lines, so createInstance has to run first;
    	// its return value is not kept here.
    	BookManager.createInstance(getActivity());
    	String booksPath = Pref.instance().getCommonEbooksDir();
    	BookManager.instance().setSavePath(booksPath);
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Dropped so the tab host is not held after the view is gone; initUI creates it again on
    	// the next onCreateView.
    	mTabHost = null;
    }
}
