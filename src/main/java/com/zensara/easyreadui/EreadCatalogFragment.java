/*
 * Lists a reader's table of contents and, when an entry is tapped, hands its data page index and
 * page index back to the calling activity, then finishes it. The catalog comes from the reader
 * controller named by the "readerId" argument. traverse() yields the entries, and each entry's
 * title, data page index and page index are appended to three lists at the same position. A
 * clicked row position then indexes the two page lists, so all three lists must grow together.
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

import com.zensara.easyread.book.bookItem.Catalog;
import com.zensara.easyread.book.bookItem.CatalogItem;
import com.zensara.easyread.reader.controller.ReaderController;
import com.zensara.erielts.R;
import com.zensara.fragment.ErFragment;
import com.zensara.theme.StylizedArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EreadCatalogFragment extends ErFragment {
	List<String> m_catalogItemNames = new ArrayList<String> ();
	/**
	 * Data page index of each entry, aligned by index with m_catalogItemNames.
	 */
	List<Integer> m_catalogItemDataPageIndexes = new ArrayList<Integer> ();
	/**
	 * Page index of each entry, filled from pageIndex() and aligned with the other two lists.
	 */
	List<Integer> m_catalogItemSubPageIndexes = new ArrayList<Integer> ();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.eread_catalog_fragment, container, false); 
        super.onCreateView(inflater, container, savedInstanceState);

        initList();
        initTheme();
        return mRootView;
    }
	
	private void initList() {
		Bundle bundle = getArguments();
		if(bundle != null && bundle.containsKey("readerId")) {
			int controllerId = bundle.getInt("readerId");
			ReaderController readerController = ReaderController.getInstance(controllerId);
		
			Catalog catalog = readerController.catalog();
			if(catalog != null) {
				// The iteration order of the collection returned by traverse() sets the row order,
				// and with it the index shared by all three lists.
				Collection<CatalogItem> items = catalog.traverse();
				Iterator<CatalogItem> ite = items.iterator();
				while(ite.hasNext()) {
					CatalogItem item = ite.next();
					m_catalogItemNames.add(item.title());
					m_catalogItemDataPageIndexes.add(item.dataPageIndex());
					m_catalogItemSubPageIndexes.add(item.pageIndex());
				}
			}
		}
		
        // If no "readerId" was given or the catalog is null, the lists are empty and the list view
        // shows no rows.
        ListView vList = (ListView)mRootView.findViewById(R.id.vList);
        if(vList != null) {
        	StylizedArrayAdapter adapter = new StylizedArrayAdapter (getActivity(), R.layout.catalogitem, m_catalogItemNames );
        	vList.setAdapter(adapter);
        	vList.setTextFilterEnabled(true);
        	vList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

        		@Override
        		public void onItemClick(AdapterView<?> arg0, View arg1,
        				int arg2, long arg3) {
        			Intent resultIntent = new Intent();
        			// arg2 is the row position, which is the same index used when the entry was
        			// added, so both extras belong to the tapped entry.
        			resultIntent.putExtra("dataPageIndex", m_catalogItemDataPageIndexes.get(arg2));
        			resultIntent.putExtra("pageIndex", m_catalogItemSubPageIndexes.get(arg2));
        		
        			// The caller gets RESULT_OK with "dataPageIndex" and "pageIndex" when this
        			// activity finishes.
        			getActivity().setResult(FragmentActivity.RESULT_OK, resultIntent);
        			getActivity().finish();
        		}
            });
        }
	}
}
