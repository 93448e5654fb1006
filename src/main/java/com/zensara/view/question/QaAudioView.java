/*
 * A QaView for audio questions that picks one of three layouts from its display type (1, 7 or any
 * other) and fills that layout's audio, spelling and choice widgets plus the answer text. render()
 * looks up the widgets and configures each from the current record and its kbase type. The answer
 * getters and setters and showAnswer pass through to those widgets once render() has found them,
 * so calls made before render() only reach the QaView base.
 */
package com.zensara.view.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import com.zensara.database.kbase.Kbase;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.QapAudioWidget;
import com.zensara.erielts.QapChoiceWidget;
import com.zensara.erielts.R;
import com.zensara.erielts.SpellingWidget;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.pref.Pref;
import com.zensara.theme.Theme;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "ViewConstructor" }) 
public class QaAudioView extends QaView implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	private QapChoiceWidget mChoiceWidget;
	// Handed to the choice widget during render, so setCandidate has to be called first for it to
	// take effect.
	private List<Krecord> mCandidates;
	private QapAudioWidget mAudioWidget;
	// Last kbase id seen by resetRank; 0 means none yet.
	private int mKbiid = 0;
	private List<Integer> m_ranks;
	
	public QaAudioView(Context context, int type, int displayType) {
		super(context, type, displayType);
		if (getDtype() == 1){
			mRootView = LayoutInflater.from(context).inflate(R.layout.qa_audio_list, null);
		}else if(getDtype() == 7){
			mRootView = LayoutInflater.from(context).inflate(R.layout.qa_audio_play, null);
		}else{
			mRootView = LayoutInflater.from(context).inflate(R.layout.qa_audio,	null);
		}
		Theme.stylizeView(this);
	}
	
	@Override
	public void release(){
		super.release();
		if (mAudioWidget != null){
			mAudioWidget.release();
		}
	}
	
	public void stop() {
		if (mAudioWidget != null){
			mAudioWidget.stop();
		}
	}

	// Besides the base setting, a record whose whole answer is a single [[audio(....mp3)]] tag
	// counts as answer-to-question; matches() needs the full string to fit the pattern.
	@Override
	public boolean getAtoq() {
		boolean rtv = super.getAtoq();
		if (false == rtv){
			Krecord record = getKrecord();
			if (record.answer != null && record.answer.length() > 0 && record.answer.matches("\\[\\[audio\\(.*\\.mp3\\)\\]\\]")){
				rtv = true;
			}
		}
		return rtv;
	}
	
	public void setCandidate(List<Krecord> candidates) {
		this.mCandidates = candidates;
	}
	
	@Override
	public void setRightAnswer(int right_answer){
		super.setRightAnswer(right_answer);
		if (mChoiceWidget != null){
			mChoiceWidget.setRightAnswer(right_answer);
		}
	}
	
	// Once render has found a choice widget, its value replaces the base value.
	@Override
	public int getRightAnswer(){
		int rtv = super.getRightAnswer();
		if (mChoiceWidget != null){
			rtv = mChoiceWidget.getRightAnswer();
		}
		return rtv;
	}
	
	@Override
	public void setUserAnswer(int user_answer){
		super.setUserAnswer(user_answer);
		if (mChoiceWidget != null){
			mChoiceWidget.setUserAnswer(user_answer);
		}
	}
	
	@Override
	public int getUserAnswer(){
		int rtv = super.getUserAnswer();
		if (mChoiceWidget != null){
			rtv = mChoiceWidget.getUserAnswer();
		}
		return rtv;
	}	
	
	// resetRank runs first; the widgets are then configured in layout order, and renderAnswer runs
	// last, after the other widgets.
	@Override
	public void render() {
		super.render();
		Krecord krecord = getKrecord();
		resetRank(krecord);
		renderAudioWidget(krecord);
		renderSpellingWidget(krecord);
		renderChoiceWidget(krecord);
		renderAnswer(krecord);
	}
	
	private void renderAudioWidget(Krecord krecord){
		mAudioWidget = (QapAudioWidget)findViewById(R.id.audio_widget);
		if (mAudioWidget != null) {
			mAudioWidget.setKrecord(krecord);
			mAudioWidget.setDtype(getDtype());
			mAudioWidget.setQtype(getQtype());
			mAudioWidget.setAtoq(getAtoq());
			int kbiid = KrecordModel.instance().getKbiid(krecord);
			Kbase.KBASE_TYPE kbaseType = KbaseModel.instance().getKbaseTypeById(kbiid);
			if (kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY){
				String notes1;
				// Vocabulary records show notes1 in brackets under the question, with &nbsp;
				// turned into spaces: "ab&nbsp;c" becomes "[ab c]"; an empty notes1 gives an empty
				// subtitle.
				if (krecord.notes1.length() > 0){
					notes1 = String.format("[%s]", krecord.notes1.replace("&nbsp;", " "));
				}else{
					notes1 = "";
				}
				mAudioWidget.setTitles(krecord.question, notes1);
				mAudioWidget.setSubtitleTypeface(mFace);
			}else{
				mAudioWidget.setTitles("", "");
			}
			mAudioWidget.setQaListener(getQaListener());
			mAudioWidget.render();
		}
	}
	
	private void renderChoiceWidget(Krecord krecord){
		mChoiceWidget = (QapChoiceWidget) findViewById(R.id.choice_widget);
		if (mChoiceWidget != null) {
			int qtype = getQtype();
			// The choice widget is shown only for qtype 13 or 14 and hidden for any other.
			if (qtype == 13 || qtype == 14) {
				mChoiceWidget.setVisibility(VISIBLE);
				mChoiceWidget.setKrecord(krecord);
				mChoiceWidget.setCandidate(mCandidates);
				mChoiceWidget.setDtype(getDtype());
				mChoiceWidget.setQtype(getQtype());
				mChoiceWidget.setAtoq(getAtoq());
				mChoiceWidget.setQaListener(getQaListener());
				mChoiceWidget.render();
			} else {
				mChoiceWidget.setVisibility(GONE);
			}
		}		
	}
	
	private void renderAnswer(Krecord krecord){
		if (mAnswerPanel != null) {
			String aString = krecord.answer;

			// Record qtype 6 puts the answer above the question; qtype 0 puts the question first
			// for oral and vocabulary kbases, and vocabulary also gets 1.5 line spacing and the
			// large text size.
			if (krecord.qtype == 6) {
				aString = krecord.answer + "\n\n" + krecord.question;
				mAnswerPanel.setGravity(Gravity.LEFT);
			} else if (krecord.qtype == 0) {
				int kbiid = KrecordModel.instance().getKbiid(krecord);
				Kbase.KBASE_TYPE kbaseType = KbaseModel.instance().getKbaseTypeById(kbiid);
				if (kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_ORAL){
					aString = krecord.question + "\n\n" + krecord.answer;
					mAnswerPanel.setGravity(Gravity.LEFT);
				}
				if (kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY){
					aString = krecord.question + "\n" + krecord.answer;
					mAnswerPanel.setGravity(Gravity.LEFT);
					mAnswerPanel.setLineSpacing(0, 1.5f);
					mAnswerPanel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimensionPixelSize(
									R.dimen.textsize_large));					
				}
			}
			mAnswerPanel.setText(aString);
			
			// Display type 7 re-applies the theme and then overrides colour and size;
			// setTextSize(float) takes sp, so the size is 18sp times mTextScale.
			if (getDtype() == 7){
				applyTheme();
				if (mAnswerPanel != null) {
					mAnswerPanel.setTextColor(mAnswerColor);
					mAnswerPanel.setTextSize(18.0f * mTextScale);
				}				
			}
		}
	}
	
	private void renderSpellingWidget(Krecord krecord){
		SpellingWidget vWidget = (SpellingWidget) findViewById(R.id.spelling_widget);
		if (vWidget != null) {
			
			boolean bShow = false;
			int kbiid = KrecordModel.instance().getKbiid(krecord);
			Kbase.KBASE_TYPE kbaseType = KbaseModel.instance().getKbaseTypeById(kbiid);
			
			// Spelling input appears only for vocabulary kbases and only when the view's qtype is
			// 0 or 6.
			bShow = (kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY);
			if (bShow){
				int qtype = getQtype();
				if (qtype == 0 || qtype == 6) {
					bShow = true;
				} else {
					bShow = false;
				}
			}
			if (false == bShow) {
				vWidget.setVisibility(GONE);
			} else {
				vWidget.setVisibility(VISIBLE);
				String qString = krecord.question;
				String aString = krecord.answer;
				boolean isAtoq = getAtoq();
				// In answer-to-question mode the simplified answer becomes the prompt instead of
				// the question.
				if (isAtoq) {
					qString = aString;
					qString = simplifyAnswer(qString, false, "");
				}

				vWidget.setText(qString, false);

				// The listener is attached only once; correct input reveals the answer, while
				// wrong input is reported straight to the QaListener with a false result.
				if (vWidget.getListener() == null) {
					vWidget.setListener(new SpellingWidget.OnInputDoneListener() {

						@Override
						public void onInputDone(boolean result) {
							QaView.QaListener listener = getQaListener();
							if (result == true) {
								showAnswer(true, false, false);
							} else {
								listener.onAnswerDone(result, null);
							}
						};
					});
				}
			}
		}
	}
	
	@Override
	public void showAnswer(boolean bShow, boolean bSimple, boolean bSpeak){
		if (bShow){
			mAnswerPanel.setVisibility(VISIBLE);
		}else{
			mAnswerPanel.setVisibility(INVISIBLE);
		}
		// The base class is always told not to speak; speaking is left to the choice and audio
		// widgets, which get the caller's bSpeak.
		super.showAnswer(bShow, bSimple, false);
		SpellingWidget vWidget = (SpellingWidget) findViewById(R.id.spelling_widget);
		if (vWidget != null && vWidget.getVisibility() == VISIBLE){
			vWidget.showAnswer(bShow);
		}
		mChoiceWidget = (QapChoiceWidget) findViewById(R.id.choice_widget);
		if (mChoiceWidget != null && mChoiceWidget.getVisibility() == VISIBLE){
			mChoiceWidget.showAnswer(bShow, bSimple, bSpeak);
		}
		if (mAudioWidget != null){
			
			int kbiid = KrecordModel.instance().getKbiid(getKrecord());
			Kbase.KBASE_TYPE kbaseType = KbaseModel.instance().getKbaseTypeById(kbiid);
			// The audio widget reveals its answer only for vocabulary kbases, matching the titles
			// it was given in renderAudioWidget.
			if (kbaseType == Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY){
				mAudioWidget.showAnswer(bShow, bSimple, bSpeak);
			}
		}
	}
	
	// Saves the auto-speak preference and moves the toggle's padding to the left side when on and
	// to the right side when off.
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Pref.instance().setAutoSpeak(isChecked);
		if (isChecked) {
			int nOff = (int) getResources().getDimension(R.dimen.learn_toggle_on);
			buttonView.setPadding(nOff, 5, 5, 5);
		} else {
			int nOff = (int) getResources().getDimension(R.dimen.learn_toggle_off);
			buttonView.setPadding(5, 5, nOff, 5);
		}

	}
	
	// Rebuilds the rank id list only when the record belongs to a different, non-zero kbase; the
	// ids keep the kbase's order and -1 is added after them. If the kbase is not found, the list
	// stays empty.
	private void resetRank(Krecord krecord){
		int kbaseId = KrecordModel.instance().getKbiid(krecord);
		if (kbaseId != 0 && mKbiid != kbaseId){
			mKbiid = kbaseId;
			Kbase kbase = KbaseModel.instance().getKbase(mKbiid);
			m_ranks = new ArrayList<Integer>();
			if (kbase != null){
				for(int j=0;j<kbase.ranks.size();j++){	 
					m_ranks.add(kbase.ranks.get(j).id); 
				}
			    m_ranks.add(-1);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
