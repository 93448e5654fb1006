/*
 * A scrollable settings panel for how word explanations look in the reader. It has four groups of
 * buttons that each behave like radio buttons: visibility, position, size and colour. The
 * constructors only inflate the eread_pref_trans layout. setReaderView must be called afterwards
 * to attach the click listeners and to select the buttons that match the reader's current state. A
 * click records the choice in Pref or in the reader theme, applies it to the reader view, and then
 * leaves only the clicked button of its group selected.
 */
package com.zensara.easyreadui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import com.zensara.database.krecord.Krecord;
import com.zensara.easyread.reader.theme.ExplanationStyle;
import com.zensara.erielts.R;
import com.zensara.pref.Pref;
import com.zensara.view.customview.ImageTextWidget;

public class EreadPrefTransWidget extends ScrollView {
    private Context mContext;
    private MyReaderView mReaderView;

    public EreadPrefTransWidget(Context context) {
        super(context);
        mContext = context;
        // In the layout editor the panel is left empty, so findViewById later finds no buttons and
        // every group is skipped.
        if (isInEditMode() == false) {
            initUI();
        }
    }

    public EreadPrefTransWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        if (isInEditMode() == false) {
            initUI();
        }
    }

    /**
     * Each init step reads its starting state from the given reader view, so the buttons can't
     * show a choice until this runs. Calling it again replaces the listeners on the same buttons.
     */
    public void setReaderView(MyReaderView readerView) {
        mReaderView = readerView;

        initTransVisibility();
        initTransPos();
        initTransSize();
        initTransColor();
    }

    private void initUI() {
        LayoutInflater.from(mContext).inflate(R.layout.eread_pref_trans, this, true);
    }

    public interface MarkListener {
        public void onButtonClicked(int markType);
        public void onMenuButtonClicked(View view, Handler methodHandler, Krecord krecord);
        public void onPrefClicked();
    }

    /**
     * The choice is stored as the per-user boolean "pref_eread_trans_visible" and also pushed to
     * the reader at once, so it applies now and is restored next time.
     */
    private void initTransVisibility() {
        final int[] buttons = { R.id.vRadioTransVisibilityVisible, R.id.vRadioTransVisibilityInvisible };
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.vRadioTransVisibilityVisible:
                        // With no reader view, nothing is saved or applied, but the loop below
                        // still moves the selection to the clicked button.
                        if (mReaderView != null) {
                            Pref.instance().setBooleanOfCurUser("pref_eread_trans_visible", true);
                            mReaderView.setShowExplanation(true);
                        }
                        break;
                    case R.id.vRadioTransVisibilityInvisible:
                        if (mReaderView != null) {
                            Pref.instance().setBooleanOfCurUser("pref_eread_trans_visible", false);
                            mReaderView.setShowExplanation(false);
                        }
                        break;
                    default:
                        break;
                }

                // This is the radio behaviour. The clicked id is selected and every other button
                // in the group is cleared, so exactly one stays selected.
                for (int i = 0; i < buttons.length; i++) {
                    ImageTextWidget btn = (ImageTextWidget)findViewById(buttons[i]);
                    if (btn != null)
                        btn.setSelected(buttons[i] == id);
                }
            }
        };

        for (int i = 0; i < buttons.length; i++) {
            ImageTextWidget btn = (ImageTextWidget)findViewById(buttons[i]);
            if (btn != null) {
                btn.setOnClickListener(onClickListener);
                if (mReaderView != null) {
                    // If the user has never chosen, the theme's showExplanation value is used as
                    // the default, so the selection matches what the reader currently shows.
                    boolean visible = Pref.instance().getBooleanOfCurUser("pref_eread_trans_visible", mReaderView.getTheme().showExplanation());
                    if (visible && buttons[i] == R.id.vRadioTransVisibilityVisible)
                        btn.setSelected(true);
                    else if (!visible && buttons[i] == R.id.vRadioTransVisibilityInvisible)
                        btn.setSelected(true);
                    else
                        btn.setSelected(false);
                }
            }
        }
    }

    /**
     * Position is not saved here. The reader view itself gets the code through setTransPos, and
     * the starting selection is read back from getLastTransPos.
     */
    private void initTransPos() {
        final int[] buttons = { R.id.vRadioTransPosBottom, R.id.vRadioTransPosRight };
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Only the two position buttons get this listener, so the -1 fallback is never
                // sent from this panel.
                int pos = -1;
                int id = v.getId();
                switch (id) {
                    case R.id.vRadioTransPosBottom:
                        // Bottom sends 3 and right sends 2. The starting state is compared as an
                        // EXP_DIRECTION enum, not as these ints, so both sides must stay in step.
                        pos = 3;
                        break;
                    case R.id.vRadioTransPosRight:
                        pos = 2;
                        break;
                    default:
                        break;
                }
                if (mReaderView != null)
                    mReaderView.setTransPos(pos);

                for (int i = 0; i < buttons.length; i++) {
                    ImageTextWidget btn = (ImageTextWidget)findViewById(buttons[i]);
                    if (btn != null)
                        btn.setSelected(buttons[i] == id);
                }
            }
        };

        for (int i = 0; i < buttons.length; i++) {
            ImageTextWidget btn = (ImageTextWidget)findViewById(buttons[i]);
            if (btn != null) {
                btn.setOnClickListener(onClickListener);
                if (mReaderView != null) {
                    ExplanationStyle.EXP_DIRECTION pos = mReaderView.getLastTransPos();
                    // Any direction other than EXP_BOTTOM or EXP_RIGHT leaves both buttons
                    // cleared.
                    if (pos == ExplanationStyle.EXP_DIRECTION.EXP_BOTTOM && buttons[i] == R.id.vRadioTransPosBottom)
                        btn.setSelected(true);
                    else if (pos == ExplanationStyle.EXP_DIRECTION.EXP_RIGHT && buttons[i] == R.id.vRadioTransPosRight)
                        btn.setSelected(true);
                    else
                        btn.setSelected(false);
                }
            }
        }
    }

    /**
     * Size is stored as an index on the reader theme: large is 3, normal is 0 and small is 1. Each
     * click changes the theme and then calls commitTheme so the reader applies it.
     */
    private void initTransSize() {
        // The theme object is fetched once here, and every later click changes this same object.
        final MyReaderTheme readerTheme = mReaderView.getTheme();

        final int[] buttons = { R.id.vRadioTransLarge, R.id.vRadioTransNormal, R.id.vRadioTransSmall };
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.vRadioTransLarge:
                        if (mReaderView != null) {
                            readerTheme.setTransSizeIndex(3);
                            mReaderView.commitTheme();
                        }
                        break;
                    case R.id.vRadioTransNormal:
                        if (mReaderView != null) {
                            readerTheme.setTransSizeIndex(0);
                            mReaderView.commitTheme();
                        }
                        break;
                    case R.id.vRadioTransSmall:
                        if (mReaderView != null) {
                            readerTheme.setTransSizeIndex(1);
                            mReaderView.commitTheme();
                        }
                        break;
                    default:
                        break;
                }

                for (int i = 0; i < buttons.length; i++) {
                    ImageTextWidget btn = (ImageTextWidget)findViewById(buttons[i]);
                    if (btn != null)
                        btn.setSelected(buttons[i] == id);
                }
            }
        };

        for (int i = 0; i < buttons.length; i++) {
            ImageTextWidget btn = (ImageTextWidget)findViewById(buttons[i]);
            if (btn != null) {
                btn.setOnClickListener(onClickListener);
                if (mReaderView != null) {
                    // This is the mapping above in reverse. For example, index 1 selects the small
                    // button, while index 2 or any unknown value gives id 0, which matches no
                    // button, so none is selected.
                    int index = readerTheme.getTransSizeIndex();
                    int id = 0;
                    switch (index) {
                        case 0:
                            id = R.id.vRadioTransNormal;
                            break;
                        case 1:
                            id = R.id.vRadioTransSmall;
                            break;
                        case 3:
                            id = R.id.vRadioTransLarge;
                            break;
                        default:
                            break;
                    }
                    if (id == buttons[i])
                        btn.setSelected(true);
                    else
                        btn.setSelected(false);
                }
            }
        }
    }

    /**
     * Colour works the same way as size: dark is 2, light is 0 and lighter is 1, written to the
     * shared theme and then committed.
     */
    private void initTransColor() {
        final MyReaderTheme readerTheme = mReaderView.getTheme();

        final int[] buttons = { R.id.vRadioTransDark, R.id.vRadioTransLight, R.id.vRadioTransLighter };
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.vRadioTransDark:
                        if (mReaderView != null) {
                            readerTheme.setTransColorIndex(2);
                            mReaderView.commitTheme();
                        }
                        break;
                    case R.id.vRadioTransLight:
                        if (mReaderView != null) {
                            readerTheme.setTransColorIndex(0);
                            mReaderView.commitTheme();
                        }
                        break;
                    case R.id.vRadioTransLighter:
                        if (mReaderView != null) {
                            readerTheme.setTransColorIndex(1);
                            mReaderView.commitTheme();
                        }
                        break;
                    default:
                        break;
                }

                for (int i = 0; i < buttons.length; i++) {
                    ImageTextWidget btn = (ImageTextWidget)findViewById(buttons[i]);
                    if (btn != null)
                        btn.setSelected(buttons[i] == id);
                }
            }
        };

        for (int i = 0; i < buttons.length; i++) {
            ImageTextWidget btn = (ImageTextWidget)findViewById(buttons[i]);
            if (btn != null) {
                btn.setOnClickListener(onClickListener);
                if (mReaderView != null) {
                    // The reverse mapping gives id 0 for any index other than 0, 1 or 2, which
                    // leaves all three colour buttons cleared.
                    int index = readerTheme.getTransColorIndex();
                    int id = 0;
                    switch (index) {
                        case 0:
                            id = R.id.vRadioTransLight;
                            break;
                        case 1:
                            id = R.id.vRadioTransLighter;
                            break;
                        case 2:
                            id = R.id.vRadioTransDark;
                            break;
                        default:
                            break;
                    }
                    if (id == buttons[i])
                        btn.setSelected(true);
                    else
                        btn.setSelected(false);
                }
            }
        }
    }
}
