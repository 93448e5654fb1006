/*
 * Shows a reader's bookmarks as a list and, when one is tapped, returns its element id to the
 * calling activity and finishes that activity. The reader controller is looked up by the integer
 * stored under "readerId" in the fragment arguments. Its bookmarks fill two parallel lists:
 * display strings for the adapter and element ids for the result. The clicked row position is used
 * as an index into the id list, so both lists must be filled in the same order.
 */
package com.zensara.easyreadui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensara.easyread.reader.controller.ReaderController;
import com.zensara.easyread.reader.model.reader.BookMark;
import com.zensara.erielts.R;
import com.zensara.fragment.ErFragment;
import com.zensara.theme.StylizedArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EreadBookmarkFragment extends ErFragment {
	/**
	 * Element ids kept at the same index as the matching display string in m_bookMarks.
	 */
	List<Long> m_bookMarkIds = new ArrayList<Long> ();
	List<String> m_bookMarks = new ArrayList<String> ();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is assigned before the base call and before initList, which looks up the list
        // view inside it.
        mRootView = inflater.inflate(R.layout.eread_bookmark_fragment, container, false); 
        super.onCreateView(inflater, container, savedInstanceState);

        initList();
        initTheme();
        return mRootView;
    }
	
	private void initList() {
		Bundle bundle = getArguments();
		// Without a "readerId" argument both lists stay empty, but the adapter and click listener
		// are still attached, so the list simply shows no rows.
		if(bundle != null && bundle.containsKey("readerId")) {
			int controllerId = bundle.getInt("readerId");
			ReaderController readerController = ReaderController.getInstance(controllerId);
		
			List<BookMark> bookMarks = readerController.bookMarks();
			if(bookMarks != null) {
				for(int i=0; i < bookMarks.size(); i++) {
					BookMark bookMark = bookMarks.get(i);
					// Each row shows the creation time on its first line and the title on its
					// second.
					String value = bookMark.createTime + "\n" + bookMark.title;
					m_bookMarks.add(value);
					m_bookMarkIds.add(bookMark.elementId);
				}
			}
		}
		
        ListView vList = (ListView)mRootView.findViewById(R.id.vList);
        if(vList != null) {
        	StylizedArrayAdapter adapter = new StylizedArrayAdapter (getActivity(), R.layout.bookmarkitem, m_bookMarks );
        	vList.setAdapter(adapter);
        	vList.setTextFilterEnabled(true);
        	vList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

        		@Override
        		public void onItemClick(AdapterView<?> arg0, View arg1,
        				int arg2, long arg3) {
        			Intent resultIntent = new Intent();
        			// arg2 is the clicked row position; because rows were added in the same order
        			// as the ids, it picks that bookmark's element id.
        			resultIntent.putExtra("bookMarkId", m_bookMarkIds.get(arg2));
        		
        			// The caller receives RESULT_OK with the id under "bookMarkId" once this
        			// activity finishes.
        			getActivity().setResult(FragmentActivity.RESULT_OK, resultIntent);
        			getActivity().finish();
        		}
            });
        }
	}
}
