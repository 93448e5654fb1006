/*
 * Looks up words in the dictionary database and keeps a file-backed history of what was viewed.
 * Typing refills one shared list with up to 20 prefix matches, or with the history when the box is
 * empty. An empty mMatches is what tells a tap which of the two the list holds. A tapped match, a
 * tapped history entry or the typed text on the editor action is shown as a question view and put
 * first in the history.
 */
package com.zensara.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zensara.database.Database;
import com.zensara.database.dict.EsDict;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.MarkWidget;
import com.zensara.erielts.R;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.pref.Pref;
import com.zensara.view.question.QaCreator;
import com.zensara.view.question.QaView;

import java.util.ArrayList;
import java.util.List;

/**
 * Page 0 of the start pager, the dictionary: a search box, the words that match what is typed,
 * the entry of a chosen word, and the history of the words looked up, newest first.
 */
public class DictFragment extends ErFragment
{
	private final static int MAX_MATCHES = 20;

	private History mHistory;
	private ArrayAdapter<String> mAdapter;
	/** The matches listed; empty while the list shows the history. */
	private List<EsDict> mMatches = new ArrayList<EsDict>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.dict_fragment, container, false);
		// The history is kept in dict_history.txt in the app data directory.
		mHistory = new History(Pref.instance().appDataDir() + "/dict_history.txt");
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) mRootView.findViewById(R.id.dict_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// An empty match list means the rows are history entries, in the same order as
			// showHistory added them.
			if (mMatches.isEmpty())
			{
				History h = mHistory.get(position);
				show(h.krid, h.q, h.a);
			}
			else
				show(Database.instance().EsDicts().getItemContent(mMatches.get(position).id));
		});
		EditText search = (EditText) mRootView.findViewById(R.id.dict_search);
		search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				showMatches(s.toString().trim());
			}
		});
		search.setOnEditorActionListener((v, actionId, event) -> {
			// The exact typed text is looked up; when no entry is found, the entry view is hidden.
			show(Database.instance().EsDicts().getItemContent(v.getText().toString().trim()));
			return true;
		});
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
		mMatches.clear();
		List<String> words = new ArrayList<String>();
		for (String entry : mHistory.toStringList())
			words.add(entry.split("\t")[1]);
		mAdapter.clear();
		mAdapter.addAll(words);
	}

	/**
	 * The words that begin with the text; the history when there is no text.
	 */
	void showMatches(String text)
	{
		// The text arrives trimmed, so spaces alone also bring back the history.
		if (text.length() == 0)
		{
			showHistory();
			return;
		}
		// At most MAX_MATCHES words, listed in the order the database returns them.
		mMatches = Database.instance().EsDicts().getListItems(text, MAX_MATCHES);
		List<String> words = new ArrayList<String>();
		for (EsDict dict : mMatches)
			words.add(dict.question);
		mAdapter.clear();
		mAdapter.addAll(words);
	}

	private void show(EsDict dict)
	{
		if (dict == null)
			mRootView.findViewById(R.id.dict_entry).setVisibility(View.GONE);
		else
			show(dict.mongoId, dict.question, dict.answer);
	}

	/**
	 * Shows the dictionary's record as the record viewer does, and puts it first in the history.
	 */
	private void show(String krid, String question, String answer)
	{
		Krecord krecord = KrecordModel.instance().getKrecordFromDict(KbaseModel.instance().getCurKbiid(), krid);
		ViewGroup entry = (ViewGroup) mRootView.findViewById(R.id.dict_entry);
		entry.removeAllViews();
		// The view is built for the record's question type and then filled with the record.
		QaView qaView = QaCreator.instance().createQa(getActivity(), krecord.qtype, 3);
		qaView.setMarkListener(new MarkWidget.Popup(getActivity()));
		entry.addView(qaView);
		QaCreator.instance().resetQuestionWithData(qaView, krecord, null, null);
		entry.setVisibility(View.VISIBLE);
		mHistory.prepend(krid, question, answer);
		// The history list is redrawn only while it is showing, so the word just viewed moves to
		// the top; a match list stays as it is.
		if (mMatches.isEmpty())
			showHistory();
	}
}
