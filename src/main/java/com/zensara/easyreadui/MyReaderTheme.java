/*
 * Supplies the reader view's styling: page colors, spacing and margins, per-mark-type word colors,
 * and the style of the explanation text shown with words. Three color sets built by initThemeData
 * are held in a map keyed by theme name. applyTheme resolves a name, with "auto" following the
 * app's current theme mode, and has the chosen ReaderThemeData copy its values into the shared
 * BodyStyle, ExplanationStyle and the two mark-color arrays, then notifies listeners. Spacing,
 * explanation color and explanation size choices are stored per user through Pref and read back
 * when applied, while wordStyle turns a word's mark type from MyMarkModel into colors, bold and
 * explanation visibility. initThemeData must run before any theme lookup, since the map is only
 * created there.
 */
package com.zensara.easyreadui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.zensara.easyread.reader.theme.BodyStyle;
import com.zensara.easyread.reader.theme.ExplanationStyle;
import com.zensara.easyread.reader.theme.FontSizeRange;
import com.zensara.easyread.reader.theme.IReaderTheme;
import com.zensara.easyread.reader.theme.PageTitleAndNumberStyle;
import com.zensara.easyread.reader.theme.ReaderMargin;
import com.zensara.easyread.reader.theme.WordStyle;
import com.zensara.pref.Pref;
import com.zensara.theme.Theme;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance owns the mutable style objects it hands to the reader, so changes made through its
 * setters are visible to whoever holds the object returned by bodyStyle() or explanationStyle().
 */
public class MyReaderTheme implements IReaderTheme {
    /**
     * Filled only by initThemeData, keyed by THEME_LIGHT, THEME_DARK and THEME_WARM; there is no
     * entry for THEME_AUTO, which getThemeData resolves to one of the others.
     */
    private HashMap<String, ReaderThemeData> mThemes;
    /**
     * Holds the name last passed to applyTheme, which may be THEME_AUTO itself; it starts empty so
     * the first applyTheme with any of the theme names proceeds.
     */
    private String mThemeName = "";

    /**
     * Not a color set of its own: getThemeData maps it to light or dark from the app's theme mode
     * each time it is looked up.
     */
    public  static final String THEME_AUTO  = "auto";
    public  static final String THEME_LIGHT = "light";
    public  static final String THEME_DARK = "dark";
    public  static final String THEME_WARM = "warm";

    /**
     * Fallback indexes used when nothing is stored in Pref or a negative index is passed: 0 is
     * TRANS_COLOR_LIGHT and 1 is TRANS_SIZE_SMALL.
     */
    private int mDefTransColorIndex = 0;
    private int mDefTransSizeIndex = 1;
    /**
     * Values stored under the trans color pref; ReaderThemeData.setTransColor treats any value
     * other than DARK or LIGHTER as LIGHT.
     */
    public  static final int TRANS_COLOR_LIGHT = 0;
    public  static final int TRANS_COLOR_LIGHTER = 1;
    public  static final int TRANS_COLOR_DARK = 2;

    /**
     * Values stored under the trans size pref; ReaderThemeData.setTransSize treats any value that
     * is not LARGE, SMALL or SMALLER as NORMAL, so 7 gives the normal size of 14.
     */
    public  static final int TRANS_SIZE_NORMAL = 0;
    public  static final int TRANS_SIZE_SMALL = 1;
    public  static final int TRANS_SIZE_SMALLER = 2;
    public  static final int TRANS_SIZE_LARGE = 3;

    /**
     * Separate from mListener: it is only told about a completed applyTheme, after the
     * IReaderTheme listener has received onThemeChanged(false).
     */
    private OnThemeChangedListener mOnThemeChangedListener;
    public static interface OnThemeChangedListener {
        void onThemeChanged();
    }

    /**
     * Builds the three color sets and stores them by name; calling it again replaces each entry
     * with a fresh object, dropping any changes made to the old ones.
     */
    public void initThemeData() {
        if (mThemes == null) {
            mThemes = new HashMap<String, ReaderThemeData>();
        }
        ReaderThemeData data = null;
        {
            // The locals named black and white are reused for every mark text color and every mark
            // background that has no color of its own, so a set can be retuned by changing one
            // value.
            String black = "#1f1f1f";
            String white = "";

            data = new ReaderThemeData();
            data.background = null;
            data.backgroundColor = "#fbfbfb";
            data.defaultFontColor =  black;
            data.textSelectedColor = "#cccccc";
            data.transColorDark   = "#666666";
            data.transColorLight = "#999999";
            data.transColorLighter = "#cccccc";

            data.krankMasteredColor = black;
            data.krankDoneColor = black;
            data.krankAlmostColor = black;
            data.krankWorkingColor = black;
            data.krankRememberColor = "#0000cc";
            data.krankIgnoredColor = black;
            data.krankDfColor = black;
            data.krankUnlearnColor = black;
            data.krankUnknownColor = "#ff0000";

            data.krankMasteredBgColor = white;
            data.krankDoneBgColor = white;
            data.krankAlmostBgColor = "#f7ddac";
            data.krankWorkingBgColor = white;
            data.krankRememberBgColor = white;
            data.krankIgnoredBgColor = white;
            data.krankDfBgColor = "#ffdcdc";
            data.krankUnlearnBgColor = white;
            data.krankUnknownBgColor = white;
            data.isNight = false;
            mThemes.put(THEME_LIGHT, data);
        }

        {
            // In the dark set the roles swap: the grey named white is the text color, and the
            // local named black fills the plain mark backgrounds.
            String white = "#c0c0c0";
            String black = "";
            data = new ReaderThemeData();
            data.background = null;
            data.backgroundColor = "#1f1f1f";
            data.defaultFontColor = white;
            data.textSelectedColor = "#666666";
            data.transColorDark   = "#999999";
            data.transColorLight = "#666666";
            data.transColorLighter = "#333333";

            data.krankMasteredColor = white;
            data.krankDoneColor = white;
            data.krankAlmostColor = white;
            data.krankWorkingColor = white;
            data.krankRememberColor = "#0000cc";
            data.krankIgnoredColor = white;
            data.krankDfColor = white;
            data.krankUnlearnColor = white;
            data.krankUnknownColor = "#ff0000";

            data.krankMasteredBgColor = black;
            data.krankDoneBgColor = black;
            data.krankAlmostBgColor = "#ba7a00";
            data.krankWorkingBgColor = black;
            data.krankRememberBgColor = black;
            data.krankIgnoredBgColor = black;
            data.krankDfBgColor = "#cc0000";
            data.krankUnlearnBgColor = black;
            data.krankUnknownBgColor = black;
            data.isNight = true;
            mThemes.put(THEME_DARK, data);
        }

        {
            // The warm set keeps the light set's mark highlight colors but uses a brown text color
            // and tinted page and translation greys.
            String black = "#402912";
            String white = "";

            data = new ReaderThemeData();
            data.background = null;
            data.backgroundColor = "#f5f0e5";
            data.defaultFontColor =  black;
            data.textSelectedColor = "#ccc6bd";
            data.transColorDark   = "#867666";
            data.transColorLight = "#a99989";
            data.transColorLighter = "#ccbcac";

            data.krankMasteredColor = black;
            data.krankDoneColor = black;
            data.krankAlmostColor = black;
            data.krankWorkingColor = black;
            data.krankRememberColor = "#0000cc";
            data.krankIgnoredColor = black;
            data.krankDfColor = black;
            data.krankUnlearnColor = black;
            data.krankUnknownColor = "#ff0000";

            data.krankMasteredBgColor = white;
            data.krankDoneBgColor = white;
            data.krankAlmostBgColor = "#f7ddac";
            data.krankWorkingBgColor = white;
            data.krankRememberBgColor = white;
            data.krankIgnoredBgColor = white;
            data.krankDfBgColor = "#ffdcdc";
            data.krankUnlearnBgColor = white;
            data.krankUnknownBgColor = white;
            data.isNight = false;
            mThemes.put(THEME_WARM, data);
        }
    }

    private BodyStyle mBodyStyle;
    private ExplanationStyle mExpStyle;
    /**
     * Created in the constructor; every font size step goes through it, and this class only adds
     * listener notification around those steps.
     */
    private DefaultFontSizeRange mFontSizeRange;

    /**
     * Filled from the default display in the constructor; its scaledDensity drives spToPx and
     * pxToSp.
     */
    private DisplayMetrics mMetrics;

    /**
     * Order matters: mMetrics must be filled before initSpacingIndex, because each SpacingIndex
     * converts its margins with spToPx. The body margin starts at zero on all sides until
     * setSpacingIndex runs, and the colors start as the names white and black, which
     * Color.parseColor accepts, until a theme is applied.
     */
    public MyReaderTheme(Activity activity, MyMarkModel mdl) {
        mActivity = activity;
        mMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

        mMarkModel = mdl;
        mMarkColors = new SparseArray<String>();
        mMarkBgColors = new SparseArray<String>();

        mBodyStyle = new BodyStyle();
        mBodyStyle.margin = new ReaderMargin(0, 0, 0, 0);
        mBodyStyle.background = null;
        mBodyStyle.backgroundColor = "white";
        mBodyStyle.defaultFontColor = "black";
        mBodyStyle.textSelectedColor = "";
        mBodyStyle.textSelectedBackgroundColor = "#848484";
        initSpacingIndex();

        mExpStyle = new ExplanationStyle();

        mFontSizeRange = new DefaultFontSizeRange();
    }

    /**
     * Inner rather than static because its constructor calls the outer spToPx; the two percents
     * are passed to BodyStyle unchanged.
     */
    class SpacingIndex {
        public int lineSpacePercent;
        public int paragraphSpacePercent;
        int marginLeft;
        int marginTop;
        int marginRight;
        int marginBottom;
        // margins are given in sp and stored in px
        SpacingIndex(int lineSpacePercent, int paragraphSpacePercent, int left, int top, int right, int bottom) {
            this.lineSpacePercent = lineSpacePercent;
            this.paragraphSpacePercent = paragraphSpacePercent;
            // Example: with scaledDensity 2.0, a left margin of 15 sp becomes (int)(30 + 0.5) = 30
            // px.
            this.marginLeft = spToPx(left);
            this.marginTop = spToPx(top);
            this.marginRight = spToPx(right);
            this.marginBottom = spToPx(bottom);
        }
    }
    /**
     * Index 0 is the tightest preset and 2 the widest; setSpacingIndex clamps any index to this
     * list's bounds.
     */
    private ArrayList<SpacingIndex> mSpacingIndexes;
    private void initSpacingIndex() {
        if (mSpacingIndexes == null) {
            mSpacingIndexes = new ArrayList<>();
            mSpacingIndexes.add(new SpacingIndex(120, 50, 15, 30, 15, 15));
            mSpacingIndexes.add(new SpacingIndex(150, 50, 20, 30, 20, 20));
            mSpacingIndexes.add(new SpacingIndex(180, 50, 30, 30, 30, 30));
        }
    }
    /**
     * Copies one preset into the shared BodyStyle, reports it through onFontSizeChanged and stores
     * the index for the current user. Example: 5 is clamped to 2 and -1 to 0, and that clamped
     * value is the one saved.
     */
    public void setSpacingIndex(int index) {
        if (index < 0) index = 0;
        if (index > mSpacingIndexes.size()-1) index = mSpacingIndexes.size()-1;
        SpacingIndex spacing = mSpacingIndexes.get(index);
        mBodyStyle.lineSpacePercent = spacing.lineSpacePercent;
        mBodyStyle.paragraphSpacePercent = spacing.paragraphSpacePercent;
        // Writes into the existing margin object rather than replacing it, so anyone holding
        // bodyStyle().margin sees the new values.
        mBodyStyle.margin.left = spacing.marginLeft;
        mBodyStyle.margin.top = spacing.marginTop;
        mBodyStyle.margin.right = spacing.marginRight;
        mBodyStyle.margin.bottom = spacing.marginBottom;

        if (mListener != null) {
            mListener.onFontSizeChanged();
        }

        Pref.instance().setIntOfCurUser("pref_eread_content_spacing", index);
    }

    /**
     * A negative index means restore the default. If the index equals the stored one, nothing is
     * touched. The pref is written before setTransColor because that method reads the index back
     * from Pref rather than taking it as a parameter.
     */
    public void setTransColorIndex(int transColorIndex) {
        if (transColorIndex < 0) transColorIndex = mDefTransColorIndex;
        if (transColorIndex == getTransColorIndex()) {
            return;
        }

        Pref.instance().setIntOfCurUser("pref_eread_trans_text_color_index", transColorIndex);
        // Uses the current theme's set so the new index picks among that theme's three greys;
        // nothing is applied when no set resolves.
        ReaderThemeData data = getThemeData(mThemeName);
        if (data != null) {
            data.setTransColor();
        }
    }

    public int getTransColorIndex() {
        return Pref.instance().getIntOfCurUser("pref_eread_trans_text_color_index", mDefTransColorIndex);
    }

    /**
     * Same pattern as setTransColorIndex: a negative index picks the default of 1, the small size
     * of 12, the pref is saved first, and setTransSize then reads it back.
     */
    public void setTransSizeIndex(int transSizeIndex) {
        if (transSizeIndex < 0) transSizeIndex = mDefTransSizeIndex;
        if (transSizeIndex == getTransSizeIndex()) {
            return;
        }

        Pref.instance().setIntOfCurUser("pref_eread_trans_text_size_index", transSizeIndex);
        ReaderThemeData data = getThemeData(mThemeName);
        if (data != null) {
            data.setTransSize();
        }
    }

    public int getTransSizeIndex() {
        return Pref.instance().getIntOfCurUser("pref_eread_trans_text_size_index", mDefTransSizeIndex);
    }

    /**
     * Resolves the stored name on each call, so with THEME_AUTO the answer follows the app's
     * current theme mode rather than the mode at the time of applyTheme.
     */
    public boolean isNight() {
        ReaderThemeData data = getThemeData(getThemeName());
        return data.isNight;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the body
     * background must hold a # hex value or a color name it knows.
     */
    public int getBackgroundColor(){
        return Color.parseColor(mBodyStyle.backgroundColor);
    }

    public int getTextColor(){
        return Color.parseColor(mBodyStyle.defaultFontColor);
    }

    public String getThemeName() {
        return mThemeName;
    }

    public void setOnThemeChangedListener(OnThemeChangedListener l) {
        mOnThemeChangedListener = l;
    }

    /**
     * Skips null and the name already applied, so re-applying THEME_AUTO after the app mode
     * changes returns early. Otherwise the resolved set pushes its colors into the shared styles.
     * The requested name, not the resolved one, is then stored and saved to Pref, even when no set
     * resolves. Finally the reader listener and the theme-changed listener are told, in that
     * order.
     */
    public void applyTheme(String theme) {
        if (theme == null
                || theme.equals(mThemeName)) {
            return;
        }

        ReaderThemeData data = getThemeData(theme);
        if (data != null) {
            data.applyTheme();
        }

        mThemeName = theme;
        Pref.instance().setStringOfCurUser("pref_eread_theme", mThemeName);

        commit();

        if (mOnThemeChangedListener != null) {
            mOnThemeChangedListener.onThemeChanged();
        }
    }

    /**
     * Null and unknown names fall back to THEME_AUTO, which becomes light for app mode 1 and dark
     * for mode 0. Example: 'sepia' is not in the list, becomes auto, and with mode 1 returns the
     * light set. Any other mode leaves auto unresolved, and since the map has no auto key the
     * result is null. Requires initThemeData to have run, as mThemes is null before that.
     */
    public ReaderThemeData getThemeData(String theme) {
        String[] themes = { THEME_AUTO, THEME_LIGHT, THEME_DARK, THEME_WARM };
        if (theme == null) theme = THEME_AUTO;

        boolean hasTheme = false;
        for (int i = 0; i < themes.length; i++) {
            if (themes[i].equals(theme)) {
                hasTheme = true;
                break;
            }
        }

        if (!hasTheme) theme = THEME_AUTO;

        // "auto" follows the app's current theme mode
        int imageTheme = Theme.instance().getCurThemeMode();
        if (imageTheme == 1 && theme.equals(THEME_AUTO)) {
            theme = THEME_LIGHT;
        } else if (imageTheme == 0 && theme.equals(THEME_AUTO)) {
            theme = THEME_DARK;
        }

        ReaderThemeData data = mThemes.get(theme);
        return data;
    }

    /**
     * Semicolon-separated candidate lists that matchTitleFamily resolves against the installed
     * families.
     */
    private static String TITLE_FONT_FAMILY = "segoe ui light;sans serif";
    private static String PAGE_NUMBER_FONT_FAMILY = "serif";
    private static String TRANS_FONT_FAMILY = "segoe ui light;sans serif";

    private Activity mActivity;
    private IReaderTheme.IReaderThemeListener mListener;
    /**
     * When non-null, wordStyle puts this bitmap behind every word instead of the per-type
     * background color.
     */
    private Bitmap m_wordBackground;
    private MyMarkModel mMarkModel;
    /**
     * Keyed by mark type code; filled by ReaderThemeData.applyTheme and read by fontColor and
     * fontBgColor.
     */
    private SparseArray<String> mMarkColors;
    private SparseArray<String> mMarkBgColors;

    @Override
    public void setListener(IReaderTheme.IReaderThemeListener lis) {
        mListener = lis;
    }

    public String fontFamily() {
        return mBodyStyle != null ?  mBodyStyle.family : "";
    }

    /**
     * Use this to change the font at runtime; setBodyFontFamily on its own only stores the name
     * without telling the listener.
     */
    public void applyBodyFontFamily(String family) {
        setBodyFontFamily(family);
        if (mListener != null) {
            mListener.onFontFamilyChanged();
        }
    }

    public void setBodyFontFamily(String family) {
        if (mBodyStyle != null) {
            mBodyStyle.family = family;
        }
    }

    @Override
    public Typeface typeface(String family, boolean isBold, boolean isItalic) {
        return AndroidFontUtil.typeface(family, isBold, isItalic);
    }

    /**
     * Passes false to onThemeChanged; applyTheme calls this after the new colors are in place.
     */
    public void commit() {
        if (mListener != null) {
            mListener.onThemeChanged(false);
        }
    }

    public void setFontColor(int krankType, String color) {
        mMarkColors.put(krankType, color);
    }

    /**
     * Returns an empty string instead of null for a type no theme has set, such as any code other
     * than the nine that applyTheme writes.
     */
    public String fontColor(int krankType) {
        String ret = mMarkColors.get(krankType);
        return ret != null ? ret : "";
    }

    public void setFontBgColor(int krankType, String bgColor) {
        mMarkBgColors.put(krankType, bgColor);
    }

    public String fontBgColor(int krankType) {
        String ret = mMarkBgColors.get(krankType);
        return ret != null ? ret : "";
    }


    /**
     * The color and size setters only store the value; unlike setExplanationDirection, they raise
     * no listener event.
     */
    public void setExplanationFontColor(String color){
        mExpStyle.textColor = color;
    }
    public void setExplanationFontSize(int size){
        mExpStyle.fontSize = size;
    }
    public void setExplanationDirection(ExplanationStyle.EXP_DIRECTION dir) {
        mExpStyle.direction = dir;
        if (mListener != null) {
            mListener.onExplanationStyleChanged();
        }
    }

    public boolean showExplanation() {
        return mExpStyle.showExplanation;
    }
    /**
     * Returns early on an unchanged value, so the listener is not told about a no-op.
     */
    public void setShowExplanation(boolean b) {
        if (mExpStyle.showExplanation == b) {
            return ;
        }

        mExpStyle.showExplanation = b;
        if (mListener != null) {
            mListener.onExplanationStyleChanged();
        }
    }

    public void setDefaultFontColor(String defColor) {
        mBodyStyle.defaultFontColor = defColor;
    }

    public void setTextSelectedBackgroundColor(String textSelectedBackgroundColor) {
        mBodyStyle.textSelectedBackgroundColor = textSelectedBackgroundColor;
    }

    /**
     * True only for code -2, the code ReaderThemeData.applyTheme pairs with the krankDf colors.
     */
    public boolean fontBold(int krankType) {
        return krankType == -2;
    }
    /**
     * False for codes 5, 4, 3 and -1, which applyTheme pairs with the mastered, done, almost and
     * ignored colors; true for every other code, including codes no theme sets.
     */
    public boolean showExplanation(int krankType) {
        return krankType != 5
                && krankType != 4
                && krankType != 3
                && krankType != -1;
    }

    /**
     * Builds a new WordStyle on each call, and each helper it uses makes its own markType lookup.
     * With a word background bitmap, the margin is -2 on the left and right and 0 above and below,
     * and backgroundColor keeps its default.
     */
    @Override
    public WordStyle wordStyle(String word) {
        WordStyle ret = new WordStyle();
        ret.showExplanation = showExplanation(word);
        ret.textColor = fontColor(word);
        ret.isBold = fontBold(word);
        if (m_wordBackground != null) {
            ret.background = m_wordBackground;
            ret.backgroundMargin = new ReaderMargin(-2,0,-2,0);
        } else {
            ret.backgroundColor = wordBackgroundColor(word);
        }

        return ret;
    }

    /**
     * Each word overload asks the mark model for the type and then uses the int-based rule, so a
     * word's look changes as soon as its mark type does.
     */
    public String fontColor(String word){
        int type = mMarkModel.markType(word);
        return fontColor(type);
    }

    /**
     * Repeats the -2 test of fontBold(int) directly instead of calling it.
     */
    public boolean fontBold(String word) {
        int type = mMarkModel.markType(word);
        return type == -2;
    }

    private boolean showExplanation(String word) {
        int type = mMarkModel.markType(word);
        return showExplanation(type);
    }

    private String wordBackgroundColor(String word) {
        int type = mMarkModel.markType(word);
        return fontBgColor(type);
    }

    public void setBackground(InputStream is) {
        if (mBodyStyle != null) {
            mBodyStyle.background = is;
        }
    }

    public void setBackgroundColor(String backgroundColor) {
        if (mBodyStyle != null) {
            mBodyStyle.backgroundColor = backgroundColor;
        }
    }

    /**
     * Returns a new array in left, top, right, bottom order, in pixels as stored by
     * setSpacingIndex.
     */
    public int[] getMargin() {
        int[] margin = {
                mBodyStyle.margin.left,
                mBodyStyle.margin.top,
                mBodyStyle.margin.right,
                mBodyStyle.margin.bottom };
        return margin;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 11 sp at
     * scaledDensity 1.5 gives (int)(16.5 + 0.5) = 17.
     */
    public int spToPx(int sp) {
        return (int)((sp * mMetrics.scaledDensity) + 0.5f);
    }

    public int pxToSp(int px) {
        return (int)((px - 0.5f) / mMetrics.scaledDensity);
    }

    private PageTitleAndNumberStyle mTitleStyle;
    /**
     * Each semicolon-separated candidate is compared without case against every installed family,
     * and the system's spelling is returned. A later match overwrites an earlier one, so when both
     * 'segoe ui light' and 'sans serif' are installed, the sans serif entry is the result. With no
     * match the result is an empty string. The system list is rebuilt on every call.
     */
    private String matchTitleFamily(String families) {
        String ret = "";
        List<String> allSystemFamilies = new ArrayList<String>();
        AndroidFontUtil.fillFamiliesList(allSystemFamilies, false);
        String[] strs = families.split(";");
        if (strs != null && strs.length > 0) {
            for (int i = 0; i < strs.length; i++) {
                for (int j = 0; j < allSystemFamilies.size(); j++) {
                    if (strs[i].equalsIgnoreCase(allSystemFamilies.get(j))) {
                        ret = allSystemFamilies.get(j);
                    }
                }
            }
        }
        return ret;
    }
    @Override
    public PageTitleAndNumberStyle pageTitleStyle() {
        if (mTitleStyle == null) {
            mTitleStyle = new PageTitleAndNumberStyle();
            mTitleStyle.family = matchTitleFamily(TITLE_FONT_FAMILY);
            mTitleStyle.showPositon = PageTitleAndNumberStyle.ShowPostion.SHOW_UP;
            mTitleStyle.align = PageTitleAndNumberStyle.Align.LEFT;
            mTitleStyle.symmetricInDoublePageMode = false;
            mTitleStyle.fontColor = mExpStyle.textColor;
            mTitleStyle.fontSize = spToPx(12);
        }
        return mTitleStyle;
    }

    private PageTitleAndNumberStyle mPageNumberStyle;
    @Override
    public PageTitleAndNumberStyle pageNumberStyle() {
        if (mPageNumberStyle == null) {
            mPageNumberStyle = new PageTitleAndNumberStyle();
            mPageNumberStyle.family = matchTitleFamily(PAGE_NUMBER_FONT_FAMILY);
            mPageNumberStyle.showPositon = PageTitleAndNumberStyle.ShowPostion.SHOW_UP;
            mPageNumberStyle.align = PageTitleAndNumberStyle.Align.RIGHT;
            mPageNumberStyle.symmetricInDoublePageMode = false;
            mPageNumberStyle.fontColor = mExpStyle.textColor;
            mPageNumberStyle.fontSize = spToPx(12);
        }
        return mPageNumberStyle;
    }

    @Override
    public BodyStyle bodyStyle() {
        return mBodyStyle;
    }

    /**
     * Resets the family, background, decoration and bold on every call, while the color, size,
     * direction and visibility set elsewhere are kept; the family match queries the system list
     * each time.
     */
    @Override
    public ExplanationStyle explanationStyle() {
        mExpStyle.family = matchTitleFamily(TRANS_FONT_FAMILY);
        mExpStyle.backgroundColor = "";
        mExpStyle.decrorationType = ExplanationStyle.ExpDecorationType.EXP_DECORATION_NORMAL;
        mExpStyle.isBold = false;
        return mExpStyle;
    }

    @Override
    public FontSizeRange fontSizeRange() {
        return mFontSizeRange;
    }

    public int curFontSizeIndex() {
        return mFontSizeRange.curFontSizeIndex();
    }

    /**
     * Unlike increaseFontSize, this notifies on every call, whatever the range did with the index.
     */
    public void setCurFontSizeIndex(int index) {
        mFontSizeRange.setCurFontSizeIndex(index);
        if (mListener != null) {
            mListener.onFontSizeChanged();
        }
    }

    public boolean increaseFontSizeValid() {
        return mFontSizeRange.increaseFontSizeValid();
    }
    /**
     * Notifies only when the range reports a change, so a step past the end raises no event.
     */
    public boolean increaseFontSize() {
        boolean ret = mFontSizeRange.increaseFontSize();
        if (ret && mListener != null) {
            mListener.onFontSizeChanged();
        }
        return  ret;
    }
    public boolean decreaseFontSizeValid() {
        return mFontSizeRange.decreaseFontSizeValid();
    }
    public boolean decreaseFontSize() {
        boolean ret = mFontSizeRange.decreaseFontSize();
        if (ret && mListener != null) {
            mListener.onFontSizeChanged();
        }
        return  ret;
    }

    /**
     * One color set per theme, plus translation sizes that keep their field defaults of 16, 14, 12
     * and 10 in every set, since initThemeData never changes them. As an inner class, its methods
     * write straight into the owning MyReaderTheme's styles and mark color arrays.
     */
    class ReaderThemeData {
        public InputStream background = null;
        public String backgroundColor = "";
        public String defaultFontColor = "";
        public String textSelectedColor = "";

        public String transColorDark   = "";
        public String transColorLight = "";
        public String transColorLighter = "";

        public int transSizeLarge = 16;
        public int transSizeNormal = 14;
        public int transSizeSmall = 12;
        public int transSizeSmaller = 10;

        public String krankMasteredColor = "";
        public String krankDoneColor = "";
        public String krankAlmostColor = "";
        public String krankWorkingColor = "";
        public String krankRememberColor = "";
        public String krankIgnoredColor = "";
        public String krankDfColor = "";
        public String krankUnlearnColor = "";
        public String krankUnknownColor = "";

        public String krankMasteredBgColor = "";
        public String krankDoneBgColor = "";
        public String krankAlmostBgColor = "";
        public String krankWorkingBgColor = "";
        public String krankRememberBgColor = "";
        public String krankIgnoredBgColor = "";
        public String krankDfBgColor = "";
        public String krankUnlearnBgColor = "";
        public String krankUnknownBgColor = "";

        public boolean isNight;

        /**
         * Pushes every value through the outer setters, none of which notify the listener, so
         * applyTheme's later commit is what tells the reader. The integer codes pair each krank
         * field with a mark type returned by MyMarkModel.markType.
         */
        public void applyTheme() {
            setBackground(background);
            setBackgroundColor(backgroundColor);
            setDefaultFontColor(defaultFontColor);
            // The theme's textSelectedColor goes to the body's selected background color, not to
            // its selected text color.
            setTextSelectedBackgroundColor(textSelectedColor);
            setTransColor();
            setTransSize();

            setFontColor(5, krankMasteredColor);
            setFontColor(4, krankDoneColor);
            setFontColor(3, krankAlmostColor);
            setFontColor(1, krankWorkingColor);
            setFontColor(-200, krankRememberColor);
            setFontColor(-1, krankIgnoredColor);
            setFontColor(-2, krankDfColor);
            setFontColor(0, krankUnlearnColor);
            setFontColor(-100, krankUnknownColor);

            setFontBgColor(5, krankMasteredBgColor);
            setFontBgColor(4, krankDoneBgColor);
            setFontBgColor(3, krankAlmostBgColor);
            setFontBgColor(1, krankWorkingBgColor);
            setFontBgColor(-200, krankRememberBgColor);
            setFontBgColor(-1, krankIgnoredBgColor);
            setFontBgColor(-2, krankDfBgColor);
            setFontBgColor(0, krankUnlearnBgColor);
            setFontBgColor(-100, krankUnknownBgColor);
        }

        /**
         * Reads the index from Pref on each call; index 2 picks transColorDark, 1 picks
         * transColorLighter, and 0 or any other value picks transColorLight.
         */
        public void setTransColor() {
            int colorIndex = getTransColorIndex();
            if (colorIndex == TRANS_COLOR_DARK) {
                setExplanationFontColor(transColorDark);
            } else if (colorIndex == TRANS_COLOR_LIGHTER) {
                setExplanationFontColor(transColorLighter);
            } else {
                setExplanationFontColor(transColorLight);
            }
        }

        /**
         * Example: the default index 1 gives size 12; 3 gives 16, 2 gives 10, and anything else
         * gives 14.
         */
        public void setTransSize() {
            int colorIndex = getTransSizeIndex();
            if (colorIndex == TRANS_SIZE_LARGE) {
                setExplanationFontSize(transSizeLarge);
            } else if (colorIndex == TRANS_SIZE_SMALL) {
                setExplanationFontSize(transSizeSmall);
            } else if (colorIndex == TRANS_SIZE_SMALLER) {
                setExplanationFontSize(transSizeSmaller);
            } else {
                setExplanationFontSize(transSizeNormal);
            }
        }
    }
}
