/*
 * Checks a typed spelling against a word. setText loads the word, clears the input and fills the
 * hidden answer line. The Check button compares the input with the word, reveals the answer and
 * reports the result to the listener.
 */
package com.zensara.erielts;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Spelling: the user types the word; Check tells the listener whether it was right.
 */
public class SpellingWidget extends LinearLayout
{
	public interface OnInputDoneListener
	{
		void onInputDone(boolean result);
	}

	private String mWord = "";
	private final EditText mInput;
	private final TextView mAnswer;
	private OnInputDoneListener mListener;

	public SpellingWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		mInput = new EditText(context);
		mInput.setHint(R.string.spelling_hint);
		mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		Button check = new Button(context);
		check.setText(R.string.spelling_check);
		check.setOnClickListener(v -> check());
		mAnswer = new TextView(context);
		mAnswer.setTag("a");
		// Hidden at first; showAnswer switches it between VISIBLE and GONE.
		mAnswer.setVisibility(GONE);
		addView(mInput);
		addView(check);
		addView(mAnswer);
	}

	/**
	 * The word to spell; with showWord it is shown at once.
	 */
	public void setText(String word, boolean showWord)
	{
		// Trimmed here, and the input is trimmed in check, so stray spaces on either side never
		// count as a mistake.
		mWord = word == null ? "" : word.trim();
		mInput.setText("");
		mAnswer.setText(mWord);
		showAnswer(showWord);
	}

	public OnInputDoneListener getListener()
	{
		return mListener;
	}

	public void setListener(OnInputDoneListener listener)
	{
		mListener = listener;
	}

	public void showAnswer(boolean show)
	{
		mAnswer.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * Right when the typed word is the word, case aside.
	 */
	void check()
	{
		// The comparison ignores case: a typed "Apple " against the word "apple" is right.
		boolean right = mInput.getText().toString().trim().equalsIgnoreCase(mWord);
		// The answer is revealed whatever the result.
		showAnswer(true);
		if (mListener != null)
			mListener.onInputDone(right);
	}
}
