/*
 * Builds a tab host with two tabs, and both tabs show EreadEbookListFragment. The first tab passes
 * the all-books filter and the second the favourites filter, each as the "filter" argument.
 * createTabSpec builds each tab indicator as an ImageTextWidget. The tab widget row gets page-side
 * padding and a line background drawable, and is aligned to the right. The tab host is set up in
 * onCreateView and dropped in onDestroyView.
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

import com.zensara.erielts.R;
import com.zensara.fragment.ErFragment;
import com.zensara.view.customview.ImageTextWidget;

public class EreadEbookFragment extends ErFragment {
	private FragmentTabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.ebook_fragment, container, false); 
        super.onCreateView(inflater, container, savedInstanceState);

        initUI();
        initTheme();
        return mRootView;
    }

    private void initUI() {
    	mTabHost = (FragmentTabHost) mRootView.findViewById(R.id.vgTabHost);
    	// setup must run before any addTab call; the tab fragments go into vgTabContent under the
    	// child fragment manager, so they are tied to this fragment.
    	mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.vgTabContent);

    	// margin serves twice: as the gap between the two indicators and as the tab row's top and
    	// bottom padding. The first tab gets margin on its right and the second on its left, so
    	// the gap totals two margins.
    	int margin = (int)getResources().getDimensionPixelSize(R.dimen.padding_small);
    	int marginLeft = (int)getResources().getDimensionPixelSize(R.dimen.page_padding_left);
    	int marginRight = (int)getResources().getDimensionPixelSize(R.dimen.page_padding_right);

    	Bundle args = new Bundle();
		args.putInt("filter", EreadEbookListAdapter.FILTER_ALL);
    	mTabHost.addTab(createTabSpec("ebook_all", R.string.tab_ebook_all, 0, margin), EreadEbookListFragment.class, args);

		// A new Bundle is made here instead of reusing args, so the first tab's bundle keeps
		// FILTER_ALL rather than being overwritten with FILTER_FAV.
		args = new Bundle();
		args.putInt("filter", EreadEbookListAdapter.FILTER_FAV);
    	mTabHost.addTab(createTabSpec("ebook_fav", R.string.tab_ebook_fav, margin, 0), EreadEbookListFragment.class, args);

    	TabWidget v =  mTabHost.getTabWidget();
		v.setBackgroundResource(R.drawable.center_line);
		v.setPadding(marginLeft, margin, marginRight, margin);
		v.setGravity(Gravity.RIGHT);
    }
    
    /**
     * Returns a tab spec whose indicator is a centred, content-sized ImageTextWidget. It has
     * vertical padding from R.dimen.padding and the given left and right margins.
     */
    private TabHost.TabSpec createTabSpec(String tag, int resid, int marginLeft, int marginRight) {
    	int padding = (int)getResources().getDimensionPixelSize(R.dimen.padding);
    	
    	ImageTextWidget tabIndicator = new ImageTextWidget(getActivity());
    	tabIndicator.setText(resid);
    	tabIndicator.setTag("toolButton");
    	tabIndicator.setPadding(0, padding, 0, padding);
    	tabIndicator.setGravity(Gravity.CENTER);
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.gravity = Gravity.CENTER;
    	params.leftMargin = marginLeft;
    	params.rightMargin = marginRight;
    	tabIndicator.setLayoutParams(params);
    	
    	TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabIndicator);
    	return tabSpec;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Cleared so this fragment holds no reference to the tab host after its view is destroyed;
    	// initUI assigns it again on the next onCreateView.
    	mTabHost = null;
    }
}
