/*
 * Shows a record's question, answer and notes as plain text, swapping question and answer when
 * getAtoq is set, with a button that speaks the record. render must call the base render first:
 * that attaches the inflated layout, so the findViewById lookups and mAnswerPanel only resolve
 * after it.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.R;
import com.zensara.util.device.ErUtil;

/**
 * The plain question and answer of a record, with its notes.
 */
public class QaNormalView extends QaView
{
	public QaNormalView(Context context, int qtype, int dtype)
	{
		super(context, qtype, dtype);
		mRootView = LayoutInflater.from(context).inflate(R.layout.qa_normal, null);
	}

	@Override
	public void render()
	{
		super.render();
		Krecord krecord = getKrecord();
		String question = ErUtil.stripHtml(krecord.question == null ? "" : krecord.question);
		String answer = ErUtil.stripHtml(krecord.answer == null ? "" : krecord.answer);
		((TextView) findViewById(R.id.questionPanel)).setText(getAtoq() ? answer : question);
		mAnswerPanel.setText(getAtoq() ? question : answer);
		TextView notes = (TextView) findViewById(R.id.notesPanel);
		notes.setText(krecord.notes == null ? "" : ErUtil.stripHtml(krecord.notes));
		findViewById(R.id.speakButton).setOnClickListener(v -> speak());
		// The false flags show or hide the answer without speaking it.
		showAnswer(needShowAnswer(), false, false);
		applyTheme();
	}
}
