/*
 * Shows one of two drawable resources depending on the current theme mode, using the day image in
 * mode 1 and the night image in any other mode. Resource ids come from the src_day and src_night
 * layout attributes or from the setters, and each setter reapplies the image at once through
 * updateImage.
 */
package com.zensara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zensara.theme.Theme;

public class ErImageView extends ImageView {
    /**
     * A value of -1 leaves the current image untouched, while 0 clears it; other positive ids are
     * shown.
     */
    private int mDaySrcResId = -1;
    private int mNightSrcResId = -1;

    public ErImageView(Context context) {
        super(context);
    }

    public ErImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttrs(attrs);
        updateImage();
    }

    public ErImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttrs(attrs);
        updateImage();
    }

    private void readAttrs(AttributeSet attrs) {
        if (attrs != null) {
            // A missing attribute yields 0, so the image for that mode is cleared rather than left
            // as set.
            mDaySrcResId = attrs.getAttributeResourceValue(null, "src_day", 0);
            mNightSrcResId = attrs.getAttributeResourceValue(null, "src_night", 0);
        }
    }

    public void setImageDay(int resId) {
        mDaySrcResId = resId;
        updateImage();
    }

    public void setImageNight(int resId) {
        mNightSrcResId = resId;
        updateImage();
    }

    public void setImageResource(int dayResId, int nightResId) {
        mDaySrcResId = dayResId;
        mNightSrcResId = nightResId;
        updateImage();
    }

    public void updateImage() {
        // theme mode 1 is the day mode
        int mode = isInEditMode() ? 1 : Theme.instance().getCurThemeMode();
        if (1 == mode) {
            if (mDaySrcResId > 0) {
                // Calls the one-argument ImageView method, not this class's two-id overload.
                setImageResource(mDaySrcResId);
            } else if (mDaySrcResId == 0) {
                setImageDrawable(null);
            }
        } else {
            if (mNightSrcResId > 0) {
                setImageResource(mNightSrcResId);
            } else if (mNightSrcResId == 0) {
                setImageDrawable(null);
            }
        }
    }
}
