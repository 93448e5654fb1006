/*
 * Shows a multiple-choice question: a question panel, either text from the record or a picture
 * frame for picture records, above up to four answer items. One item holds the right answer and
 * the others are filled from candidate records. setCandidate must run before render, because
 * render builds the UI in initUI, fixes the right slot, fills the items and then syncs marks
 * through showAnswer. Tapping an item stores the user answer and reports whether it was correct
 * through the QaListener. The view observes Pref to toggle item text labels while it is live and
 * stops observing in release.
 */
package com.zensara.view.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.MarkWidget;
import com.zensara.erielts.R;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;
import com.zensara.theme.Theme;
import com.zensara.util.device.DeviceInfo;
import com.zensara.util.device.ErUtil;
import com.zensara.util.device.UnitConverter;
import com.zensara.view.customview.NonLeakingWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Acts as listener for the auto-speak toggle and as observer of Pref changes.
 */
@SuppressLint("ViewConstructor") public class QaExamChoiceView extends QaView implements CompoundButton.OnCheckedChangeListener, Observer {
    public QaExamChoiceView(Context context, int qtype, int dtype) {
        super(context, qtype, dtype);
        mContext = context;
        // This registration is paired with deleteObserver in release; until release runs, Pref
        // keeps a reference to this view.
        Pref.instance().addObserver(this);
    }

    @Override
    public void release() {
        super.release();
        Pref.instance().deleteObserver(this);
        if (mDetailAnswer != null) {
            mDetailAnswer.setOnTouchListener(null);
        }

        // Only a panel with id 101 was built as an ImageFrame in getQuestionPanel, so the id
        // guards the cast.
        if (mQPanel != null) {
            if (mQPanel.getId() == Q_CONTAINER_ID_BEGIN + 1) {
                ImageFrame imgFrame = (ImageFrame) mQPanel;
                imgFrame.release();
            }
        }
        if (mNotesPanel != null) {
            mNotesPanel.destroyMe();
            mNotesPanel = null;
        }
        if (mItems != null) {
            for (CandidateItemView vItem: mItems) {
                vItem.release();
            }
        }
    }

    @Override
    public void render() {
        // initUI must come first, because it creates mQPanel and mItems, which the rest of this
        // method dereferences.
        initUI();
        super.render();

        // Ids 100 and 115 are text panels built for record qtype 0 or 15. Text panels for other
        // qtypes keep their layout text here.
        if (mQPanel.getId() == Q_CONTAINER_ID_BEGIN + 0
                || mQPanel.getId() == Q_CONTAINER_ID_BEGIN + 15) {
            TextView tv = (TextView) mQPanel.findViewById(Q_CONTAINER_CHILD_QPANELID);
            String question = ErUtil.stripHtml(getKrecord().question);
            String answer = ErUtil.stripHtml(getKrecord().answer);
            // In answer-to-question mode the prompt shows the simplified answer in place of the
            // question.
            if (getAtoq()) {
                question = simplifyAnswer(answer, false, "");
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textsize_largest));
            tv.setText(question);
        } else if (mQPanel.getId() == Q_CONTAINER_ID_BEGIN + 1) {
            ImageFrame qPanel = (ImageFrame) mQPanel;
            List<Integer> subIds = PictureInfoParser.getItems(getKrecord().notes1);
            Random rand = new Random();
            // Opens the frame at a random picture among the parsed ids. The list must be
            // non-empty, since nextInt needs a positive bound.
            int initIndex = rand.nextInt(subIds.size());
            qPanel.setImgList(getKrecord(), subIds, initIndex);
        }

        // An index outside 0..count-1, including the -1 default, is replaced by a random slot and
        // stored, so later calls keep it. Example: with 3 candidates there are 4 items, and -1
        // becomes one of 0..3.
        int right = getRightAnswer();
        if (right < 0 || right >= getItemCount()) {
            Random randomer = new Random();
            right = randomer.nextInt(getItemCount());
            setRightAnswer(right);
        }

        Krecord kr = getKrecord();
        String question = ErUtil.stripHtml(kr.question);
        String answer = ErUtil.stripHtml(kr.answer);
        // Outside answer-to-question mode the choices show answers, so the right item's text comes
        // from the record's answer. The second argument is false only for dtype 4.
        if (!getAtoq()) {
            question = simplifyAnswer(answer, getDtype() != 4, "");
        }
        
        String strAnswer = question;
        CandidateItemView vRight = mItems.get(right);
        if (UserModel.instance().userPref().show_first_study_answer == 1) {
            vRight.showTextLabelAfterDownload(true);
        }
        vRight.updateText(strAnswer);
        String wpicFile = StaticFileDownloader.getWpicFileLocalPath(kr);
        vRight.updateWpic(wpicFile);
        vRight.updateOptoionChoice(getQtype() == 16 || getQtype() == 15);

        // a candidate with an empty answer is skipped without using up the slot
        int kidx = 0;
        int i = 0;
        // Example: right = 1 with candidates A, B (empty), C, D gives slot 0 = A, slot 2 = C and
        // slot 3 = D. If the candidates run out first, the remaining slots keep their earlier
        // text.
        while (i < getItemCount() && kidx < mCandidates.size()) {
            if (i != right) {
                kr = mCandidates.get(kidx++);
                question = ErUtil.stripHtml(kr.question);
                answer = ErUtil.stripHtml(kr.answer);
                if (!getAtoq()) {
                    question = simplifyAnswer(answer, getDtype() != 4, strAnswer);
                }

                if (question.length() > 0) {
                    CandidateItemView v = mItems.get(i);
                    v.updateText(question);
                    String fn = StaticFileDownloader.getWpicFileLocalPath(kr);
                    v.updateWpic(fn);
                    v.updateOptoionChoice(getQtype() == 16 || getQtype() == 15);
                    i++;
                }
            } else {
                i++;
            }
        }

        // Item backgrounds are initialized only on the first render of this view instance.
        if (!mInitItemBackgroundFlag) {
            mInitItemBackgroundFlag = true;

            for (int j = 0; j < getItemCount(); j++) {
                CandidateItemView vItem = mItems.get(j);
                if (getQtype() == 16 || getQtype() == 15) {
                    vItem.updateItemBackground(true);
                }

                vItem.updateItemBackground(false);
            }
        }
       
        // Finishes by syncing item marks and the notes area with needShowAnswer.
        showAnswer(needShowAnswer(), false, false);
        Theme.stylizeView(this);
    }

    /**
     * Applies to every item built so far and does nothing before getItems has created the list.
     */
    public void showTextLabel(boolean bShow) {
        if (mItems == null) {
            return;
        }

        for (int i = 0; i < mItems.size(); i++) {
           mItems.get(i).showTextLabel(bShow, true);
        }
    }

    @Override
    public void showAnswer(boolean bShow, boolean showSimple, boolean speak) {
        // Remembered so the question text's click handler can flip between the shown and hidden
        // states.
        mCurShowAnswer = bShow;
        if (bShow) {
            for (int i = 0; i < mItems.size(); i++) {
                boolean bCorrect = false;
                CandidateItemView vItem = mItems.get(i);
                bCorrect = (i == getRightAnswer());
                
                boolean bSubLine = false;
                // The dtype decides which items get a sub-line: for 2 only the right one, for 4
                // and 5 the right one and the user's pick, and for any other dtype none.
                switch (getDtype()) {
                case 2: bSubLine = (i == getRightAnswer()); break;
                case 4: bSubLine = (i == getUserAnswer()) || (i == getRightAnswer()); break;
                case 5: bSubLine = (i == getUserAnswer()) || (i == getRightAnswer()); break;
                }

                boolean bUserSel = ( getUserAnswer() >= 0 && getUserAnswer() == i );
                if (getDtype() == 4) {
                    bUserSel = (getUserAnswer() == i);
                }

                vItem.showPrefix(bUserSel ,bCorrect);
                vItem.showSubLine(bSubLine, bCorrect);
                if (bCorrect) {
                    vItem.showTextLabel(true, false);
                }
            }

            if (mNotesPanel != null) {
                mNotesPanel.setVisibility(View.VISIBLE);
                setNotes(showSimple);
            }
        } else {
            // Hiding clears the detail text and blanks the web view by loading an empty page.
            if (mDetailAnswer != null) {
                mDetailAnswer.setText("");
                if (mNotesPanel != null) {
                    mNotesPanel.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
                    mNotesPanel.setVisibility(View.INVISIBLE);
                }
            }

            if (mRightAnswerDecoration != null) {
                mRightAnswerDecoration.setImageLevel(100);
                mRightAnswerPanel.setText("");
            }

            // While hidden, only dtype 4 keeps the user's pick marked, and correctness is never
            // passed.
            for (int i = 0; i < getItemCount(); i++) {
                CandidateItemView vItem = mItems.get(i);
                boolean bUserSel = false;
                if (getDtype() == 4) {
                    bUserSel = (getUserAnswer() == i);
                }

                vItem.showPrefix(bUserSel ,false);
                vItem.showSubLine(false, false);

                boolean bRight = false;
                bRight = (i == getRightAnswer());
                // While the answer is hidden, the right item's label follows the user's show-text
                // preference rather than being forced on.
                if (bRight) {
                    boolean bShowText = Pref.instance().getBooleanOfCurUser("pref_study_qaexampic_show_text", false);
                    vItem.showTextLabel(bShowText, false);
                }
            }
        }

        super.showAnswer(bShow, showSimple, speak);
    }

    /**
     * For qtype 15 the candidates' picture files are requested right away. The list is kept as
     * given and later read by getItemCount, getItems and render.
     */
    public void setCandidate(List<Krecord> candidates) {
        mCandidates = candidates;
        if (getQtype() == 15) {
            StaticFileDownloader.instance().downloadFiles(candidates, StaticFileDownLoadNotify.WPIC_DOWNLOAD, true);
        }
    }

    /**
     * One slot for the right answer plus one per candidate, capped at 4. For example, 2 candidates
     * give 3 and 7 candidates give 4.
     */
    private int getItemCount() {
        int count = mCandidates.size() + 1;
        if (count > 4) {
            count = 4;
        }

        return count;
    }

    private void initUI() {
        View qPanel = getQuestionPanel();
        // The panel is swapped only when getQuestionPanel returned a different view. The old one
        // is removed and the new one is inserted at index 0 of the container.
        if (qPanel != mQPanel) {
            if (mQPanel != null) {
                removeViewFromContainer(mQPanel);
            }

            ViewGroup.LayoutParams lp = qPanel.getLayoutParams();
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                qPanel.setLayoutParams(lp);
            }

            insertViewToContainer(qPanel, 0);
            mQPanel = qPanel;
            Theme.stylizeView(mQPanel);
            TextView vQ = (TextView)mQPanel.findViewById(Q_CONTAINER_CHILD_QPANELID);
            if (vQ != null) {
                // Tapping the question text toggles the answer for dtypes 2, 4 and 5 and asks
                // showAnswer to speak.
                vQ.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getDtype() == 2 || getDtype() == 4 || getDtype() == 5) {
                            showAnswer(!mCurShowAnswer, false, true);
                        }
                    }
                }
                );
            }
        }

        // getItems only adds missing items, so repeated renders reuse the existing ones.
        getItems();
        showTextLabel(Pref.instance().getBooleanOfCurUser("pref_study_qaexampic_show_text", false));

        // Only dtype 2 gets the notes area, which setNotes later fills.
        if (getDtype() == 2) {
            getNotesArea();
        }
    }

    /**
     * Reuses the current panel when its id still encodes the record's qtype, else makes one.
     */
    private View getQuestionPanel() {
        View qContainer = null;
        if (mQPanel != null) {
            if (mQPanel.getId() == Q_CONTAINER_ID_BEGIN + getKrecord().qtype) {
                qContainer = mQPanel;
            }
        }

        if (qContainer != null) {
            return qContainer;
        }

        switch (getKrecord().qtype) {
        case 1:
            // A picture record's picture is the question, in the exam's frame, without the name
            // panel, which would show the answer.
            qContainer = new ImageFrame(getContext(), false, true);
            qContainer.setId(Q_CONTAINER_ID_BEGIN + 1);
            break;
        default:
            Context context = getContext();
            qContainer = LayoutInflater.from(context).inflate(R.layout.qa_exam_choice, null);

            // The id encodes the record qtype so the next render can tell whether this panel still
            // fits. The inner TextView gets a fixed id so render and initUI can find it.
            qContainer.setId(Q_CONTAINER_ID_BEGIN + getKrecord().qtype);
            TextView qPart = (TextView)qContainer.findViewById(R.id.questionPanel);
            qPart.setId(Q_CONTAINER_CHILD_QPANELID);

            /*
            * initialize the soundmark panel
            */

            mSoundMarkLayout = (LinearLayout)qContainer.findViewById(R.id.soundMarkLayout);

            ImageView speaker = (ImageView)qContainer.findViewById(R.id.speaker);
            speaker.setClickable(true);
            speaker.setId(QUESTION_CONTAINER_CHILD_SPEAKERID);
            speaker.setOnClickListener(new OnClickListener(){
                  @Override public void onClick(View v){
                    speak();
                  }
             });

             // set soundmark field:
             if (mSoundmarkPanel == null) {
                 mSoundmarkPanel = (TextView)qContainer.findViewById(R.id.soundmarkPanel);
                 mSoundmarkPanel.setOnClickListener(new OnClickListener(){
                                                         @Override
                                                         public void onClick(View v) {
                                                            speak();
                                                        }
                                                   });

                 mSoundmarkPanel.setOnClickListener(new OnClickListener(){
                                                    @Override
                                                    public void onClick(View v){
                                                         speak();
                                                    }
                                             });
                 mSoundmarkPanel.setId(QUESTION_CONTAINER_CHILD_SOUNDMARKID);

                 ToggleButton autoSpeakBtn = (ToggleButton) qContainer.findViewById(R.id.autoSpeak);
                 autoSpeakBtn.setOnCheckedChangeListener(this);
                 autoSpeakBtn.setChecked(autoSpeak());
                 // Calling the listener directly applies the preference and padding even when
                 // setChecked left the state unchanged and so fired nothing.
                 onCheckedChanged(autoSpeakBtn, autoSpeak());
                 autoSpeakBtn.setId(QUESTION_CONTAINER_CHILD_AUTO_SPEAKEID);
            }

            View v = null;

            // The shared layout's answer and note-mark areas are hidden so that the question panel
            // does not reveal the answer.
            v = qContainer.findViewById(R.id.answerPanel);
            if (v != null) {
                v.setVisibility(View.GONE);
            }

            v = qContainer.findViewById(R.id.noteMarkLayout);
            if (v != null) {
                v.setVisibility(View.GONE);
            }

            break;
        }

        return qContainer;
    }

    /**
     * Before layout the width is 0, so it is estimated as 7/8 of the screen width, halved in
     * landscape. Height is 9/32 of the width in landscape and 3/8 otherwise, never below 60.
     * Example: a portrait screen width of 1080 gives 945 and then 354.
     */
    private int getItemHeight() {
        int width = getWidth();
        if (width == 0) {
            width = DeviceInfo.getScreenWidth() * 7 / 8;
            if (DeviceInfo.isLand()) {
                width = width / 2;
            }
        }

        int height = 0;
        if (DeviceInfo.isLand()) {
            height = width * 9 / 32;
        } else {
            height = width * 3 / 8;
        }

        if (height < 60) {
            height = 60;
        }

        return height;
    }

    private void getItems() {
        if (mCandidates == null) {
           return;
        }

        if (mItems == null) {
            mItems = new ArrayList<CandidateItemView>();
        }

        Context context = getContext();
        LinearLayout.LayoutParams lp;
        int count = getItemCount();
        int pCount = 0;
        LinearLayout row = null;
        int itemHeight = getItemHeight();
        // Builds items until the list reaches getItemCount. Each item's index is its position in
        // mItems, and the select listener reports that index back.
        while (mItems.size() < count) {
            boolean bNotAnswer = false;
            if (getDtype() == 4) {
                bNotAnswer = true;
            }

            CandidateItemView vItem = new CandidateItemView(context, mItems.size(), true, bNotAnswer, getQtype());

            // qtype 15 items take the computed fixed height and sit two to a row. Other items
            // stack at full width with a 2dp top gap.
            if (getQtype() == 15) {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
            } else {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = UnitConverter.dip2px(context, 2.0f);
            }

            vItem.setLayoutParams(lp);

            // Items go into the panel's main_pane child if it has one, otherwise into the panel
            // itself.
            ViewGroup vgMain = (ViewGroup)mQPanel.findViewById(R.id.main_pane);
            if (vgMain == null) {
                vgMain = (ViewGroup)mQPanel;
            }

            if (getQtype() == 15) {
               // pCount is local and starts at 0, so each call opens a new row at every even
               // count. Each item sits in a weighted column, with 1px margins on the inner sides
               // of the pair.
               if ( (pCount % 2) == 0) {
                   row = new LinearLayout(mContext);
                   lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                   lp.topMargin = 1;
                   lp.bottomMargin = 1;
                   row.setOrientation(LinearLayout.HORIZONTAL);
                   row.setLayoutParams(lp);
                   vgMain.addView(row);
               }

               LinearLayout columns = new LinearLayout(mContext);
               lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               lp.weight = 1;

               if ((pCount % 2) == 0) {
                  lp.rightMargin =  1;
               } else {
                  lp.leftMargin = 1;
               }

               columns.setOrientation(LinearLayout.VERTICAL);
               columns.setLayoutParams(lp);

               columns.addView(vItem);

               row.addView(columns);
               pCount++;
            } else {
                vgMain.addView(vItem);
           }

            vItem.setOnOptionItemSelectedListener(new CandidateItemView.OnOptionItemSelectedListener() {
                @Override
                public void onOptionItemSelected(int index) {
                    // Taps within 200 ms of the last accepted tap are ignored.
                    long curtime = System.currentTimeMillis();
                    if (curtime - mLastClickTime >= 200) {
                        mLastClickTime = curtime;
                        setUserAnswer(index);
                        // For dtype 4 every item's prefix is refreshed at once with the new pick
                        // and the right slot.
                        if (getDtype() == 4) {
                            int nCount = getItemCount();
                            for (int i = 0; i < nCount; i++) {
                                CandidateItemView v = mItems.get(i);
                                v.showPrefix(i == getUserAnswer(), i == getRightAnswer());
                            }
                        }

                        if (getQaListener() != null){
                            QaView.QaListener listener = getQaListener();
                            Bundle options = new Bundle();
                            // The listener gets whether the tap hit the right slot, plus the
                            // chosen index under the key userAnswer.
                            options.putInt("userAnswer", index);

                            listener.onAnswerDone(index == getRightAnswer(), options);
                        }
                    }
                }
            });

            mItems.add(vItem);

            vItem.setVisibility(View.VISIBLE);
        }
    }

    private void getNotesArea() {
        if (getDtype() != 2) {
            return;
        }

        // The notes layout is inflated once per view and added to the panel's detail_pane if
        // present, otherwise appended to the panel.
        if (mDetailAnswer == null) {
            View v =  LayoutInflater.from(mContext).inflate(R.layout.exam_notes, null);

            mDetailAnswer = (TextView)v.findViewById(R.id.detailAnswer);
            mNotesPanel = (NonLeakingWebView)v.findViewById(R.id.notesPanel);

            // Long-press is enabled on both areas only when MarkWidget accepts this context.
            if (MarkWidget.isValidInstance(mContext)) {
                mDetailAnswer.setLongClickable(true);
                mNotesPanel.setLongClickable(true);
            }

            mNotesPanel.setBackgroundColor(Theme.instance().getData().contentBgColor);
            Theme.stylizeView(v);

            ViewGroup vgRight = (ViewGroup)mQPanel.findViewById(R.id.detail_pane);
            if (vgRight != null) {
                vgRight.addView(v);
            } else {
                ((ViewGroup)mQPanel).addView(v);
            }
        }
    }

    @Override
    public void initTheme() {
        super.initTheme();
        if (mNotesPanel != null) {
            mNotesPanel.setBackgroundColor(Theme.instance().getData().contentBgColor);
        }
    }

    private void setNotes(boolean simple) {
        // Returns for picture records and for any dtype other than 2; dtype 2 is the only case in
        // which getNotesArea creates these views.
        if (getDtype() != 2 || getKrecord().qtype == 1) {
            return ;
        }

        String answer = ErUtil.stripHtml(getKrecord().answer);
        mDetailAnswer.setText(answer);
        String notes = getNotesWithDict(simple);
        mNotesPanel.loadDataWithBaseURL("about:blank", notes, "text/html", "utf-8", null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saves the choice, then pads the left side by the on dimension when checked, or the right
        // side by the off dimension otherwise.
        Pref.instance().setAutoSpeak(isChecked);
        if (isChecked) {
            int nOff = (int)getResources().getDimension(R.dimen.learn_toggle_on);
            buttonView.setPadding(nOff, 5, 5, 5);
        } else {
            int nOff = (int)getResources().getDimension(R.dimen.learn_toggle_off);
            buttonView.setPadding(5, 5, nOff, 5);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Reacts only to Pref notifications that carry a Bundle containing the show-text key.
        if (observable == Pref.instance()) {
            if (data instanceof Bundle) {
                Bundle bundle = (Bundle)data;
                if (bundle != null && bundle.containsKey("pref_study_qaexampic_show_text")) {
                    showTextLabel(bundle.getBoolean("pref_study_qaexampic_show_text"));
                }
            }
        }
    }

    /**
     * Time of the last accepted item tap, used for the 200 ms debounce.
     */
    private long mLastClickTime = 0;
    private Context mContext;

    /**
     * Set after the first render so that item backgrounds are not reinitialized.
     */
    private boolean mInitItemBackgroundFlag = false;
    private boolean mCurShowAnswer = false;
    private static final int QUESTION_CONTAINER_CHILD_SOUNDMARKID = 2;
    private static final int QUESTION_CONTAINER_CHILD_SPEAKERID = 3;
    private static final int QUESTION_CONTAINER_CHILD_AUTO_SPEAKEID = 4;
    /**
     * Panel ids are 100 plus the record qtype. The child ids 1 to 4 are assigned inside the
     * inflated panel so findViewById can locate those children.
     */
    private static final int Q_CONTAINER_ID_BEGIN = 100;
    private static final int Q_CONTAINER_CHILD_QPANELID = 1;

    private View mQPanel;
    private List<Krecord> mCandidates;
    private ArrayList<CandidateItemView> mItems;

    // the user finish view
    private ImageView mRightAnswerDecoration;

    private TextView mRightAnswerPanel;
    private TextView mDetailAnswer;
    private NonLeakingWebView mNotesPanel;
}
