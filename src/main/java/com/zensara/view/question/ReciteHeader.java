/*
 * Vertical header that shows a book's name above its author, placed at the top of the type 2 and 4
 * recite views. Both lines use the small text style; the name is black, the author grey, and a
 * large bottom margin separates the header from the content below. Theme styling runs once, after
 * both children have been added, so it covers both of them.
 */
package com.zensara.view.question;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.erielts.R;
import com.zensara.theme.Theme;

class ReciteHeader extends LinearLayout {
    
    private TextView bookNamePanel;
    private TextView authorNamePanel;
    
    public ReciteHeader(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        bookNamePanel = new TextView(context);
        LayoutParams llpUp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bookNamePanel.setLayoutParams(llpUp);
        bookNamePanel.setTextAppearance(context, R.style.textsize_small);
        bookNamePanel.setTextColor(android.graphics.Color.BLACK);
        bookNamePanel.setTag("contentText1");
        addView(bookNamePanel);
        
        LayoutParams llpDown = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llpDown.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_large);
        authorNamePanel = new TextView(context);
        authorNamePanel.setLayoutParams(llpDown);
        authorNamePanel.setTextAppearance(context, R.style.textsize_small);
        authorNamePanel.setTextColor(android.graphics.Color.GRAY);
        authorNamePanel.setTag("contentText1");
        addView(authorNamePanel);
        
        Theme.stylizeView(this);
        
    }
    
    /**
     * String.format with %s turns a null author into the text "null" instead of an empty line; a
     * null book name is passed to setText unchanged.
     */
    void updateContent(String book, String author){
        bookNamePanel.setText(book);
        authorNamePanel.setText(String.format("%s",author));
    }
    
}
