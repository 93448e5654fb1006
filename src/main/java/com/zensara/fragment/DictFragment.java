package com.zensara.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zensara.erielts.R;
import com.zensara.pref.Pref;

import java.util.ArrayList;
import java.util.List;

/**
 * Page 0 of the start pager, the dictionary: a search box and the history of the words looked up,
 * newest first.
 */
public class DictFragment extends ErFragment
{
	private History mHistory;
	private ArrayAdapter<String> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.dict_fragment, container, false);
		mHistory = new History(Pref.instance().appDataDir() + "/dict_history.txt");
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) mRootView.findViewById(R.id.dict_list)).setAdapter(mAdapter);
		mRootView.findViewById(R.id.dict_clear).setOnClickListener(v -> {
			mHistory.clear();
			showHistory();
		});
		showHistory();
		return mRootView;
	}

	/**
	 * The words of the history, newest first.
	 */
	void showHistory()
	{
		List<String> words = new ArrayList<String>();
		for (String entry : mHistory.toStringList())
			words.add(entry.split("\t")[1]);
		mAdapter.clear();
		mAdapter.addAll(words);
	}
}
