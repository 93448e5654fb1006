/*
 * Shows one book list, filtered by the "filter" argument, and opens a tapped book in a new
 * ErFragmentActivity that hosts BookTextFragment. initArgs reads the filter and initListView
 * builds an EreadEbookListAdapter with it. The tapped row's EbookListItem supplies the book path,
 * which is sent both as the "bookPath" argument and as the title.
 */
package com.zensara.easyreadui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.fragment.BookTextFragment;
import com.zensara.fragment.ErFragment;

public class EreadEbookListFragment extends ErFragment {
	private int mFilter = EreadEbookListAdapter.FILTER_ALL;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.eread_ebook_list_fragment, container, false); 
        super.onCreateView(inflater, container, savedInstanceState);

        initListView();
        initTheme();
        return mRootView;
    }
	
	@Override
	protected void initArgs() {
		super.initArgs();
		
		Bundle args = getArguments();
		// FILTER_ALL is used when "filter" is absent; the arguments bundle itself must be present,
		// because it is read without a null check.
		mFilter = args.getInt("filter", EreadEbookListAdapter.FILTER_ALL);
	}

    private void initListView() {
        ListView vBookList = (ListView) mRootView.findViewById(R.id.vBookList);
        if (vBookList != null) {
            EreadEbookListAdapter bookListAdapter = new EreadEbookListAdapter(getActivity());
            // initData runs before setAdapter. In all-books mode it only starts a reload, and rows
            // appear once refresh later notifies the adapter.
            bookListAdapter.initData(mFilter);
            vBookList.setAdapter(bookListAdapter);
            vBookList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                // The row view comes from the adapter's getView, so it is an EbookListItem
	                // that carries the book path set there.
	                EbookListItem item = (EbookListItem)view;
	                if (item!= null)  {
	                	String bookPath = item.bookPath();
		                Bundle args = new Bundle();
		                args.putString("bookPath", bookPath);
		                
		        		// The intent names the fragment class for ErFragmentActivity to host,
		        		// along with a title, a noTitle flag of true and the argument bundle
		        		// holding "bookPath".
		        		Intent intent = new Intent(getActivity(), ErFragmentActivity.class);
		                intent.putExtra("className", BookTextFragment.class.getName());
		                intent.putExtra("title", bookPath);
		                intent.putExtra("noTitle", true);
		                intent.putExtra("args", args);
		                startActivity(intent);
	                }
	            }
	        });
        }
	}
}
