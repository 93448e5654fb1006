/*
 * Hosts two equal-width tabs, catalog and bookmarks, and passes this fragment's own arguments to
 * both. That way the "readerId" given here reaches EreadCatalogFragment and EreadBookmarkFragment.
 * Each child reports its choice by setting the activity result and finishing the activity. The tab
 * host is set up in onCreateView and cleared in onDestroyView.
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

import com.zensara.erielts.R;
import com.zensara.fragment.ErFragment;
import com.zensara.view.customview.ImageTextWidget;

public class EreadGotoFragment extends ErFragment {
	public static final int RESULT_EREAD_GOTO = 1;
	
	private FragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.eread_goto_fragment, container, false); 
        super.onCreateView(inflater, container, savedInstanceState);

        initUI();
        initTheme();
        return mRootView;
    }

    private void initUI() {
    	mTabHost = (FragmentTabHost) mRootView.findViewById(R.id.vgTabHost);
    	mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.vgTabContent);

    	// The same bundle goes to both tabs; the shown children only read "readerId" from it.
    	Bundle args = getArguments();
    	mTabHost.addTab(createTabSpec("catalog", R.string.tab_catalog), EreadCatalogFragment.class, args);
    	mTabHost.addTab(createTabSpec("bookmark", R.string.tab_bookmark), EreadBookmarkFragment.class, args);
    }
    
    /**
     * Each indicator is centred and gets vertical padding from R.dimen.padding, but no horizontal
     * padding.
     */
    private TabHost.TabSpec createTabSpec(String tag, int resid) {
    	int padding = (int)getResources().getDimensionPixelSize(R.dimen.padding);
    	
    	ImageTextWidget tabIndicator = new ImageTextWidget(getActivity());
    	tabIndicator.setText(resid);
    	tabIndicator.setTag("button");
    	tabIndicator.setPadding(0, padding, 0, padding);
    	tabIndicator.setGravity(Gravity.CENTER);
    	
    	// A width of 0 with weight 1 makes each indicator take an equal share of the tab row; with
    	// two tabs, each gets half.
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.weight = 1.0f;
    	params.gravity = Gravity.CENTER;
    	tabIndicator.setLayoutParams(params);
    	
    	TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabIndicator);
    	
    	return tabSpec;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Cleared after the base teardown so the old tab host is not kept; initUI assigns a new
    	// one.
    	mTabHost = null;
    }
}
