/*
 * Fragment whose view is inflated from eread_ebook_list_fragment into mRootView. This happens
 * before the base onCreateView runs, and initUI and initTheme run after it.
 */
package com.zensara.easyreadui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensara.erielts.R;
import com.zensara.fragment.ErFragment;

public class EreadUbookListFragment extends ErFragment {
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.eread_ebook_list_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        
        initUI();
        initTheme();
        return mRootView;
    }
    
    private void initUI() {
        
    }
}
