/*
 * Hosts the start screen's view pager, whose pages come from StartPagerAdapter (index 0 is the
 * dictionary page, 1 the home page), and tracks the selection in mCurrentPage. The starting page
 * is read from saved state and then from arguments. initPages clamps it to the adapter's range,
 * and onSaveInstanceState writes it back so it survives recreation. Page changes hide the soft
 * keyboard and are forwarded to an optional OnPageSelectedListener. initTheme sizes or hides the
 * two separator views from theme data, depending on orientation.
 */
package com.zensara.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensara.erielts.R;
import com.zensara.theme.Theme;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.ErUtil;
import com.zensara.view.customview.StartViewPager;

public class StartFragment extends ErFragment {
    /**
     * Bundle key used for the selected page index in both saved state and fragment arguments.
     */
    static final String STATE_CURRENT_PAGE = "currentPage";
    public static final int DICT_PAGE_INDEX = 0;
    public static final int HOME_PAGE_INDEX = 1;

    /**
     * Starts on the home page when neither saved state nor arguments supply a page.
     */
    private int mCurrentPage = HOME_PAGE_INDEX;
    
    private OnPageSelectedListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	if (savedInstanceState != null) {
    		mCurrentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE, HOME_PAGE_INDEX);
    	}
    	
    	Bundle args = getArguments();
    	if (args != null) {
    		// Arguments are read after saved state, so a page given in arguments wins. The
    		// restored or default value is only the fallback when the key is absent.
    		mCurrentPage = args.getInt(STATE_CURRENT_PAGE, mCurrentPage);
    	}
    	
    	mRootView = (View)inflater.inflate(R.layout.start_fragment, container, false);
        return mRootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	initTheme();
    	initPages(view);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Update pager strip.
    	StartViewPager pager = (StartViewPager)mRootView.findViewById(R.id.pager);
    	pager.updatePagerStrip();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	outState.putInt(STATE_CURRENT_PAGE, mCurrentPage);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
    	mListener = listener;
    }
    
    @Override
    public void initTheme() {
    	super.initTheme();
    	
    	Theme.Data data = Theme.instance().getData();
    	
		final View vPager = mRootView.findViewById(R.id.pager);
		if (vPager != null) {
			// Resource 0 removes any background from the pager itself.
			vPager.setBackgroundResource(0);
		}
		
		// pager strip bg
		final View vPagerStrip = mRootView.findViewById(R.id.strip);
		if (vPagerStrip != null) {
			Theme.setBackground(vPagerStrip, data.pageStripBgColor, data.pageStripBgImage);
		}
		
		// pager strip seperator.
		View vPagerStripSeperator = mRootView.findViewById(R.id.strip_sep);
		if (vPagerStripSeperator != null) {
			// In landscape the separator's width is set, and in portrait its height. A theme size
			// of 0 hides it with GONE instead, so it takes no space.
			if (DeviceInfo.isLand()) {
				if (data.pageStripSepSizeLand != 0) {
					ViewGroup.LayoutParams params = vPagerStripSeperator.getLayoutParams();
					params.width = data.pageStripSepSizeLand;
					vPagerStripSeperator.setLayoutParams(params);
				} else {
					vPagerStripSeperator.setVisibility(View.GONE);
				}
			} else {
				if (data.pageStripSepSizePort != 0) {
					ViewGroup.LayoutParams params = vPagerStripSeperator.getLayoutParams();
					params.height = data.pageStripSepSizePort;
					vPagerStripSeperator.setLayoutParams(params);
				} else {
					vPagerStripSeperator.setVisibility(View.GONE);
				}
			}
			Theme.setBackground(vPagerStripSeperator, data.pageStripSepColor, data.pageStripSepImage);
		}
		
		// home pager strip seperator.
		View vHomePagerStripSeperator = mRootView.findViewById(R.id.navibar_sep);
		// Follows the same rule as the strip separator, using the home navigation bar sizes and
		// colours.
		if (vHomePagerStripSeperator != null) {
			if (DeviceInfo.isLand()) {
				if (data.homeNavibarSepSizeLand != 0) {
					ViewGroup.LayoutParams params = vHomePagerStripSeperator.getLayoutParams();
					params.width = data.homeNavibarSepSizeLand;
					vHomePagerStripSeperator.setLayoutParams(params);
				} else {
					vHomePagerStripSeperator.setVisibility(View.GONE);
				}
			} else {
				if (data.homeNavibarSepSizePort != 0) {
					ViewGroup.LayoutParams params = vHomePagerStripSeperator.getLayoutParams();
					params.height = data.homeNavibarSepSizePort;
					vHomePagerStripSeperator.setLayoutParams(params);
				} else  {
					vHomePagerStripSeperator.setVisibility(View.GONE);
				}
			}
			Theme.setBackground(vHomePagerStripSeperator, data.homeNavibarSepColor, data.homeNavibarSepImage);
		}
    }

    private void initPages(View view) {
    	StartViewPager pager = (StartViewPager)view.findViewById(R.id.pager);
    	// Uses the child fragment manager, so the page fragments belong to this fragment rather
    	// than to the activity.
    	StartPagerAdapter pagerAdapter = new StartPagerAdapter(getChildFragmentManager(), view.getContext());
    	pager.setAdapter(pagerAdapter);
    	pager.initPagerStrip(view);
    	pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    		@Override
    		public void onPageScrollStateChanged(int arg0) {
    		}

    		@Override
    		public void onPageScrolled(int arg0, float arg1, int arg2) {
    			// hide soft keyboard.
    			ErUtil.hideSoftKeyboard(getActivity());
    		}

    		@Override
    		public void onPageSelected(int page) {
    			mCurrentPage = page;
    			// notify listener for page changed.
    			if (mListener != null)
    				mListener.onPageSelected(mCurrentPage);
    		}
    	});
    	
        // Clamps to 0..count-1. With 3 pages a stored 5 becomes 2 and -1 becomes 0; with no pages
        // min gives -1 and max lifts it to 0.
        mCurrentPage = Math.min(mCurrentPage, pagerAdapter.getCount() - 1);
        mCurrentPage = Math.max(0, mCurrentPage);
    	pager.setCurrentItem(mCurrentPage);
    }
    
    public StartViewPager getViewPager() {
    	// The pager is looked up from mRootView on each call, so this must not run before
    	// onCreateView has set the root view.
    	StartViewPager pager = (StartViewPager)mRootView.findViewById(R.id.pager);
    	return pager;
    }
    
    /**
     * Switches with animation and also updates mCurrentPage here, so the value saved in
     * onSaveInstanceState matches the request.
     */
    public void setCurrentPage(int nPage) {
    	((StartViewPager)mRootView.findViewById(R.id.pager)).setCurrentItem(nPage, true);
    	mCurrentPage = nPage;
    }
    
    /**
     * Reads the pager's own current item rather than mCurrentPage.
     */
    public int getCurrentPage() {
    	StartViewPager pager = (StartViewPager) mRootView.findViewById(R.id.pager);
    	return pager.getCurrentItem();
    }

    public interface OnPageSelectedListener {
       void onPageSelected(int page);
    }
}
