/*
 * Horizontal row with 2dp vertical padding that wraps one RecitePrompter and passes content,
 * visibility and operability calls on to it. The two constructor flags go straight to the
 * prompter's setPrompt.
 */
package com.zensara.view.question;

import android.content.Context;
import android.widget.LinearLayout;

import com.zensara.util.device.UnitConverter;

class ReciteItem extends LinearLayout {
    
    private RecitePrompter mPrompter;
    
    public ReciteItem(Context context, boolean bPrompt, boolean bExam) {
        super(context);
        setOrientation(HORIZONTAL);
        setPadding(0, UnitConverter.dip2px(context, 2), 0,UnitConverter.dip2px(context, 2));
        mPrompter = new RecitePrompter(context);
        mPrompter.setPrompt(bPrompt, bExam);
        LayoutParams llpPanels = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llpPanels.leftMargin = UnitConverter.dip2px(context, 0);
        llpPanels.rightMargin = UnitConverter.dip2px(context, 0);
        mPrompter.setLayoutParams(llpPanels);
        addView(mPrompter);

    }
    
    /**
     * ord is not used; only the answer reaches the prompter, always with the second argument true.
     */
    public void updateContent(int ord, String answer){
        mPrompter.setPrompts(answer, true);
    }
    
    public void showContent(boolean yesno){
        mPrompter.showContent(yesno);
    }
    
    public void setOperable(boolean op){
        mPrompter.setOperable(op);
    }
}
