/*
 * Hosts a reader view for the e-book at "bookPath" and wires the screen's buttons to it. The book
 * manager is created and given the common e-books directory before the reader view exists, and the
 * book is opened only after every listener is set. A selected word shows its dictionary meaning
 * and, if one is found, a gloss on the current page. The goto screen returns a bookmark or page
 * that onActivityResult jumps to, and onDestroy closes the book.
 */
package com.zensara.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensara.database.krecord.Krecord;
import com.zensara.database.krecord.SubKrecord;
import com.zensara.easyread.reader.bookManager.BookManager;
import com.zensara.easyreadui.EreadGotoFragment;
import com.zensara.easyreadui.EreadPrefTransWidget;
import com.zensara.easyreadui.MyDictForReader;
import com.zensara.easyreadui.MyReaderTheme;
import com.zensara.easyreadui.MyReaderView;
import com.zensara.erielts.ErFragmentActivity;
import com.zensara.erielts.R;
import com.zensara.pref.Pref;

/**
 * The reading screen of an e-book (argument "bookPath"): its pages, the contents and bookmarks,
 * the font, theme and meanings settings, and the meaning of a chosen word.
 */
public class BookTextFragment extends ErFragment
{
	private String mBookPath;
	private MyReaderView mReaderView;

	@Override
	protected void initArgs()
	{
		mBookPath = getArguments() == null ? "" : getArguments().getString("bookPath", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.book_text_fragment, container, false);
		// createInstance must run before instance() is used on the next line.
		BookManager.createInstance(getActivity());
		BookManager.instance().setSavePath(Pref.instance().getCommonEbooksDir());
		mReaderView = new MyReaderView(getActivity());
		((FrameLayout) mRootView.findViewById(R.id.reader_frame)).addView(mReaderView);
		((EreadPrefTransWidget) mRootView.findViewById(R.id.reader_pref)).setReaderView(mReaderView);
		mReaderView.setOnWordSelectedListener(info -> showMeaning(info.word()));
		mRootView.findViewById(R.id.reader_prev).setOnClickListener(v -> mReaderView.prevPage());
		mRootView.findViewById(R.id.reader_next).setOnClickListener(v -> mReaderView.nextPage());
		mRootView.findViewById(R.id.reader_goto).setOnClickListener(v -> openGoto());
		mRootView.findViewById(R.id.reader_bookmark).setOnClickListener(v -> {
			// The bookmark button toggles: a marked page loses its mark, an unmarked one gets one.
			if (mReaderView.controller().currentPageMarked(0))
				mReaderView.controller().removeCurrentBookMark(0);
			else
				mReaderView.controller().createBookMark(0);
		});
		mRootView.findViewById(R.id.reader_font_larger).setOnClickListener(v -> mReaderView.getTheme().increaseFontSize());
		mRootView.findViewById(R.id.reader_font_smaller).setOnClickListener(v -> mReaderView.getTheme().decreaseFontSize());
		mRootView.findViewById(R.id.reader_theme).setOnClickListener(v -> {
			MyReaderTheme theme = mReaderView.getTheme();
			// Switches between dark and light according to the current night state, then commits
			// the theme.
			theme.applyTheme(theme.isNight() ? MyReaderTheme.THEME_LIGHT : MyReaderTheme.THEME_DARK);
			theme.commit();
		});
		mRootView.findViewById(R.id.reader_meanings).setOnClickListener(v -> {
			View pref = mRootView.findViewById(R.id.reader_pref);
			// Toggles the meanings settings widget between shown and gone.
			pref.setVisibility(pref.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		});
		mReaderView.openBook(mBookPath);
		return mRootView;
	}

	/**
	 * Shows the dictionary's meaning of the word under the page and glosses it there.
	 */
	void showMeaning(String word)
	{
		Krecord krecord = MyDictForReader.instance().getKrecord(word);
		// a word not in the dictionary is looked up under its base form, as its gloss is
		if (krecord == null)
			krecord = MyDictForReader.instance().getKrecord(SubKrecord.findPrototype(word));
		TextView meaning = (TextView) mRootView.findViewById(R.id.reader_meaning);
		// A found record shows as "question: answer"; otherwise the no-meaning string is formatted
		// with the word.
		meaning.setText(krecord == null ? getString(R.string.reader_no_meaning, word) : krecord.question + ": " + krecord.answer);
		meaning.setVisibility(View.VISIBLE);
		// The gloss needs both a record and a current page view; its explanation is looked up by
		// the word as selected, not by its base form.
		if (krecord != null && mReaderView.currentPageView() != null)
			mReaderView.currentPageView().onMarkSelectedWord(MyDictForReader.instance().getExplanation(word));
	}

	private void openGoto()
	{
		Bundle args = new Bundle();
		// The goto screen is given the reader's controller id.
		args.putInt("readerId", mReaderView.controller().id());
		Intent intent = new Intent(getActivity(), ErFragmentActivity.class);
		intent.putExtra("className", EreadGotoFragment.class.getName());
		intent.putExtra("args", args);
		startActivityForResult(intent, EreadGotoFragment.RESULT_EREAD_GOTO);
	}

	/**
	 * A bookmark's page, or a contents entry's page (its data page's first while the page index
	 * is not built).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result of the goto request that carries data moves the reader.
		if (requestCode != EreadGotoFragment.RESULT_EREAD_GOTO || resultCode != Activity.RESULT_OK || data == null)
			return;
		// A bookmark id takes precedence over a page. A pageIndex of 12 goes to page 12; with no
		// page index, a dataPageIndex of 3 calls toPage(3, 0).
		if (data.hasExtra("bookMarkId"))
			mReaderView.toPageByBookMark(data.getLongExtra("bookMarkId", 0));
		else if (data.getIntExtra("pageIndex", -1) >= 0)
			mReaderView.toPage(data.getIntExtra("pageIndex", -1));
		else
			mReaderView.toPage(data.getIntExtra("dataPageIndex", 0), 0);
	}

	@Override
	public void onDestroy()
	{
		mReaderView.closeBook();
		super.onDestroy();
	}
}
