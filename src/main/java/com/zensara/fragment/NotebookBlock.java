/*
 * Notebook tile for the block screen: it inflates a small or regular layout depending on
 * mViewSize. On a middle click it opens ErFragmentActivity hosting BookFragment for the notebook's
 * book id, with the no-title flag and the notebook title.
 */
package com.zensara.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;

public class NotebookBlock extends BlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// A view size of 1 selects the small layout; any other value uses the regular one.
		if (mViewSize == 1) {
			super.mRootView = initView(inflater, container,
					R.layout.block_notebook_small);
		} else {
			super.mRootView = initView(inflater, container,
					R.layout.block_notebook);
		}
		
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void onMiddleClick(int index) {

		super.onMiddleClick(index);
		
        // The fragment arguments travel as a nested bundle under the "args" extra, beside the
        // class name of the fragment to host.
        Bundle args = new Bundle();
        args.putString("bkid", BookModel.instance().noteBookId());

		Intent intent = new Intent(getActivity(), ErFragmentActivity.class);
		
		intent.putExtra("className", BookFragment.class.getName());
		intent.putExtra("args", args);
		intent.putExtra("noTitle", true);
		intent.putExtra("title", getString(R.string.notebook_title));
		
		startActivity(intent);
	}
}
