/*
 * Shows one recitation question, with a layout and behaviour chosen by the display type given to
 * the constructor. Types 1, 3 and 7 show the record's answer as plain text. Types 2 and 4 show a
 * book header, an ordinal tip in Chinese numerals and prompter items that are shown or hidden
 * together with the answer. The constructor inflates a layout for every type except 1, and render
 * builds or finds the child views lazily through initUI on each call, fills them from
 * getKrecord(), then defers to the superclass. For type 2, setPrompts should be called before
 * render, and book data for the header is cached by bkid for the life of the view.
 */
package com.zensara.view.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.database.books.BookBase;
import com.zensara.database.krecord.Krecord;
import com.zensara.erielts.R;
import com.zensara.model.books.BookModel;
import com.zensara.theme.Theme;
import com.zensara.util.device.UnitConverter;

import java.util.HashMap;
import java.util.List;

@SuppressLint({"HandlerLeak", "ViewConstructor"})
public class QaReciteView extends QaView implements View.OnClickListener {

    // Records for the extra prompt item in type 2; only index 0 is read, and a null or empty list
    // hides that item.
    private List<Krecord> mPromptKrecords;
    private TextView mAnswerPanel;
    private ReciteHeader mHeader;
    private TextView mIndexTipView;

    // Created with the prompt flag false, and only in type 2; type 4 has no such item.
    private ReciteItem mPromptItem;
    // Created with the prompt flag true; this is the item that showAnswer reveals or hides in
    // types 2 and 4.
    private ReciteItem mPrompter;

    // Cache from book id to book, created together with the type 2 or 4 views, so a book is
    // fetched from BookModel at most once per view; a null result is not stored, so that lookup is
    // retried on the next render.
    private HashMap<String, BookBase> associatedBooks;

    public QaReciteView(Context context, int type, int displayType) {
        super(context, type, displayType);
        // Type 1 inflates nothing here; its answer TextView is created in initUI and added through
        // addViewToContainer. Type 7 uses the play layout and all other types use the standard
        // recite layout, each themed right after inflation.
        if (getDtype() != 1) {
            if (getDtype() == 7) {
                mRootView = LayoutInflater.from(context).inflate(R.layout.qa_recite_play, null);
                Theme.stylizeView(mRootView);
            } else {
                mRootView = LayoutInflater.from(context).inflate(R.layout.qa_recite, null);
                Theme.stylizeView(mRootView);
            }
        } 
    }

    @Override
    public void release() {
        super.release();
    }
    
    @Override
    public void applyTheme() {
        super.applyTheme();
        // The answer panel exists only for types 1, 3 and 7 and only after initUI has run, so this
        // guard lets applyTheme run before render. The size is 24 times mTextScale, in the default
        // sp unit of setTextSize(float).
        if (mAnswerPanel != null) {
            mAnswerPanel.setTextColor(mAnswerColor);
            mAnswerPanel.setTextSize(24 * mTextScale);
        }
    }

    @Override
    public void render() {
        // initUI must come first, because it creates or looks up the views that the switch below
        // writes to.
        initUI();
        super.render();
        switch (getDtype()) {
            case 1:
            case 3:
                // The three spellings of the HTML line break are removed rather than turned into
                // newlines, so the lines of an answer run together; for example "a<br/>b " becomes
                // "ab".
                String aString = getKrecord().answer.replaceAll("<br>", "").replaceAll("<br/>", "").replaceAll("<br />", "")
                        .trim();
                mAnswerPanel.setText(aString);
                break;
            case 2:
                mIndexTipView.setText(getIndexTip(getKrecord().ord));

                // A null prompt list counts as empty, so the prompt item is hidden rather than
                // failing.
                int promptSize = mPromptKrecords == null ? 0 :  mPromptKrecords.size();
                if (promptSize > 0) {
                    Krecord krecord = mPromptKrecords.get(0);
                    mPromptItem.updateContent(krecord.ord, krecord.answer);
                    mPromptItem.setVisibility(View.VISIBLE);
                } else {
                    mPromptItem.setVisibility(View.GONE);
                }
                // The current record always goes into mPrompter, and showAnswer then hides or
                // reveals it according to needShowAnswer without speaking.
                mPrompter.updateContent(getKrecord().ord, getKrecord().answer);
                showAnswer(needShowAnswer(), false, false);
                break;
                
            case 4:
                mIndexTipView.setText(getIndexTip(getKrecord().ord));
                mPrompter.updateContent(getKrecord().ord, getKrecord().answer);
                // Type 4 leaves the prompter operable while the answer is hidden; showAnswer(true)
                // switches this off again before it reveals the content.
                mPrompter.setOperable(true);
                showAnswer(needShowAnswer(), false, false);
                break;
            case 7:
                aString = getKrecord().answer.replaceAll("<br>", "").replaceAll("<br/>", "")
                        .replaceAll("<br />", "").trim();
                mAnswerPanel.setText(aString);
                // Type 7 reapplies colour and scaled text size after the new text is set.
                applyTheme();
                break;
            default:
                break;
        }
        
        // Runs for every type that has an answer panel, after the type-specific text and theme are
        // set.
        if (mAnswerPanel != null) {
            Theme.stylizeView(mAnswerPanel);
        }
        
    }
    
    // Only types 2 and 4 toggle the prompter; every other type goes straight to the superclass. In
    // type 4, revealing the answer also makes the prompter inoperable. The superclass always
    // receives false for speak.
    public void showAnswer(boolean yesno, boolean showSimple, boolean speak) {
        if (yesno) {
            if (getDtype() == 2) {
                mPrompter.showContent(yesno);
            } else if (getDtype() == 4) {
                mPrompter.setOperable(false);
                mPrompter.showContent(true);
            }
        } else {
            if (getDtype() == 2) {
                mPrompter.showContent(false);
            } else if (getDtype() == 4) {
                mPrompter.showContent(false);
            }
        }
        
        super.showAnswer(yesno, showSimple, false);
    }
    
    public void setPrompts(List<Krecord> prompts){
        mPromptKrecords = prompts;
    }
    
    // Builds the Chinese numeral for ord digit by digit from the lowest up, prefixing each nonzero
    // digit with its unit. For example, 105 gives 五, then 零五, then 一百零五. A value of zero or less
    // leaves the numeral empty.
    private String getIndexTip(int ord){
        int ns = 0;
        // The unit index follows the digit position and wraps back to 0 after the last of the six
        // units.
        int level = g_units.length;
        String ordStr = "";
        
        boolean needZero = true;
        while (ord > 0){
            int lastBit = ord % 10;
            if (lastBit > 0){
                String astr = String.format("%s%s", g_chineseNums[lastBit - 1], g_units[ns]);
                ordStr = astr + ordStr;
                needZero = true;
            }
            else{
                // A zero digit adds a single 零 only when a nonzero lower digit is already present
                // and no 零 was just added. Runs of zeros therefore collapse and trailing zeros add
                // nothing: 1005 gives 一千零五 and 100 gives 一百.
                if (ordStr.length() > 0 && needZero){
                    ordStr = "零" + ordStr;
                    needZero = false;
                }
            }
            ns ++;
            if (ns == level)
                ns = 0;
            ord = ord / 10;
        }
        // A leading 一十 is shortened to 十, so 12 gives 十二 and 10 gives 十.
        if (ordStr.startsWith("一十"))
            ordStr = ordStr.substring(1);
        
        // The numeral is wrapped in a tip asking the user to recall that numbered sentence.
        return String.format("请回忆第%s句:", ordStr);
    }
    
    private void initUI(){
        Context context = getContext();
        // Used only as the margin around the type 1 answer panel.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
        switch (getDtype()) {
            case 1:
                
                // Built once; later renders reuse the same panel and only its text changes.
                if (mAnswerPanel == null) {
                    mAnswerPanel = new TextView(context);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    llp.setMargins(padding, padding, padding, padding);
                    mAnswerPanel.setLayoutParams(llp);
                    mAnswerPanel.setTag("contentText");
                    mAnswerPanel.setGravity(Gravity.CENTER_VERTICAL);
                    addViewToContainer(mAnswerPanel);
                    mAnswerPanel.setTextColor(getResources().getColor(R.color.fg1));
                    mAnswerPanel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimensionPixelSize(R.dimen.textsize_normal));
                }
                break;
            case 2: {
                // A null mPrompter means the type 2 views were never built. They are inserted at
                // fixed indices 0 to 3 at the top of main_pane, ahead of the children the layout
                // already holds.
                if (mPrompter == null) {
                    ViewGroup vgMain = (ViewGroup) mRootView.findViewById(R.id.main_pane);
                    mHeader = new ReciteHeader(context);
                    // getKrecord() is read when the click happens, so the listener reports the
                    // book of the record shown at that moment, not the one shown at creation.
                    mHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QaListener listener = getQaListener();
                            if (listener != null) {
                                listener.onHeaderClicked(getKrecord().bkid);
                            }
                        }
                    });
                    vgMain.addView(mHeader, 0);

                    mIndexTipView = new TextView(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = UnitConverter.dip2px(context, 0);
                    layoutParams.topMargin = UnitConverter.dip2px(context, 4);
                    mIndexTipView.setLayoutParams(layoutParams);
                    mIndexTipView.setTextAppearance(context, R.style.textsize_small);
                    mIndexTipView.setTextColor(Theme.instance().getData().contentTextColor1);
                    vgMain.addView(mIndexTipView, 1);
                    mPromptItem = new ReciteItem(context, false, false);
                    mPrompter = new ReciteItem(context, true, false);
                    // A single params object is shared by both items.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = UnitConverter.dip2px(context, 0);
                    mPromptItem.setLayoutParams(params);
                    mPrompter.setLayoutParams(params);
                    
                    vgMain.addView(mPromptItem, 2);
                    vgMain.addView(mPrompter, 3);
                    associatedBooks = new HashMap<>();
                }
                // Only a miss in the cache reaches BookModel; the second argument is passed
                // through unchanged.
                if (!associatedBooks.containsKey(getKrecord().bkid)) {
                    BookBase bookBase = BookModel.instance().getBook(getKrecord().bkid, true);
                        if (bookBase != null) {
                            associatedBooks.put(bookBase.bkid, bookBase);
                        }
                }
                // When no book is found the header is left unchanged, so it can still show the
                // previous book's name.
                BookBase bookBase = associatedBooks.get(getKrecord().bkid);
                if (bookBase != null){
                    mHeader.updateContent(bookBase.name, bookBase.author);
                }
                break;
            }
            case 3:
                // Types 3 and 7 take the panel from the inflated layout instead of creating one.
                if (mAnswerPanel == null) {
                    mAnswerPanel = (TextView) mRootView.findViewById(R.id.answerPanel);
                }
                break;
            case 4: {
                
                // Like type 2, but with only three views at indices 0 to 2: there is no separate
                // prompt item, the tip is grey, and the prompter is built with the exam flag set.
                if (mPrompter == null) {
                    ViewGroup vgMain = (ViewGroup) mRootView.findViewById(R.id.main_pane);
                    mHeader = new ReciteHeader(context);
                    mHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QaListener listener = getQaListener();
                            if (listener != null) {
                                listener.onHeaderClicked(getKrecord().bkid);
                            }
                        }
                    });
                    vgMain.addView(mHeader, 0);

                    mIndexTipView = new TextView(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = UnitConverter.dip2px(context, 0);
                    mIndexTipView.setLayoutParams(layoutParams);
                    mIndexTipView.setTextColor(Color.GRAY);
                    mIndexTipView.setTextAppearance(context, R.style.textsize_small);
                    vgMain.addView(mIndexTipView, 1);
                    associatedBooks = new HashMap<>();
                    
                    mPrompter = new ReciteItem(context, true, true);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = UnitConverter.dip2px(context, 0);
                    mPrompter.setLayoutParams(params);
                    
                    vgMain.addView(mPrompter, 2);
                }
                if (!associatedBooks.containsKey(getKrecord().bkid)) {
                    BookBase bookBase = BookModel.instance().getBook(getKrecord().bkid, true);
                    if (bookBase != null) {
                        associatedBooks.put(bookBase.bkid, bookBase);
                    }
                    
                }
                BookBase bookBase = associatedBooks.get(getKrecord().bkid);
                if (bookBase != null) {
                    mHeader.updateContent(bookBase.name, bookBase.author);
                }
                break;
            }
            case 7:
                // Centring is applied only once, when the panel is first found.
                if (mAnswerPanel == null) {
                    mAnswerPanel = (TextView) mRootView.findViewById(R.id.answerPanel);
                    mAnswerPanel.setGravity(Gravity.CENTER);
                }
                break;
            default:
                break;
        }
    }
    
    // Adds nothing to the superclass handling.
    public void onClick(View v) {
        super.onClick(v);
    }
    
    // Indexed by digit position modulo six, so position 0 (the ones digit) has no unit.
    static String[] g_units = {"", "十", "百", "千", "万", "亿",};
    // Indexed by digit value minus one, which is why zero digits never read this table.
    static String[] g_chineseNums = {"一", "二", "三", "四", "五", "六", "七", "八", "九"};
}
