/*
 * Hosts the ViewPager of record pages and keeps the selected page across state restore. initPages
 * runs after the activity exists, because the adapter reads that activity's intent. It attaches
 * the page listener, sets the adapter and moves to either the restored page or the one
 * getInitPageIndex finds.
 */
package com.zensara.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensara.erielts.R;
import com.zensara.view.customview.PlayAudioView;

public class KrecordViewPagerFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores the selected page.
     */
    static final String STATE_CURRENT_PAGE = "krecordCurrentPage";
    /**
     * -1 means no page has been chosen yet, which triggers the initial lookup in initPages.
     */
    private int mCurrentPage = -1;
    private View mRootView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE, -1);
        }

        mRootView = inflater.inflate(R.layout.krecord_viewpager_fragment, container, false);
        return mRootView;
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	initPages();
    }

    private void initPages() {
		final ViewPager viewPager = (ViewPager) mRootView.findViewById(R.id.pager);
        // On each selection, audio from the previous page is stopped and the position is kept for
        // saving.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				PlayAudioView.stopCurrentPlayer();
				mCurrentPage = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
        });
        KrecordViewPagerAdapter fragmentAdapter = new KrecordViewPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(fragmentAdapter);

        // Only a fresh start looks up the initial page; a restored state keeps its page.
        // mCurrentPage is updated on page changes, so the saved value is the selected page.
        if (mCurrentPage == -1) {
            mCurrentPage = fragmentAdapter.getInitPageIndex();
        }
        // When no matching record is found the value is -1, which ViewPager treats as the first
        // page.
        viewPager.setCurrentItem(mCurrentPage);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last selected page so a recreated fragment skips the initial lookup.
        outState.putInt(STATE_CURRENT_PAGE, mCurrentPage);
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
