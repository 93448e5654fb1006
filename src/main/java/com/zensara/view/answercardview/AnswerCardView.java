/*
 * Shows an answer sheet as a grid of numbered cells, one TextView per question, and colours each
 * cell by its answer state. setView builds the cells and attaches an adapter that returns those
 * same views, so other methods can recolour a cell through mTextViewList or through the adapter
 * and the change shows in the grid. Each cell stores its state under the item_answer tag: 0 for
 * unanswered, 1 for right, -1 for wrong. setAnswer and setViewMode read that tag to choose the
 * done, right or wrong colour. setView must run before the other public methods, because they use
 * the list and grid it creates.
 */
package com.zensara.view.answercardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.erielts.R;

import java.util.ArrayList;
import java.util.List;

public class AnswerCardView extends LinearLayout
{
	private Context          mContext;
	private GridView         mGrid;
	private List<TextView>	 mTextViewList;
	/**
	 * When false, setAnswer gives an answered cell only the done colour; when true, it gives the
	 * right or wrong colour.
	 */
	private boolean			 mShowRight = false;
	/**
	 * Index of the cell last highlighted by scrollToPosition, or -1 before any cell has been
	 * highlighted.
	 */
	private int              mOldPos = -1;

	public AnswerCardView(Context context)
	{
		super(context);
	}

	public AnswerCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.answercard, this, true);
		
		mContext = context;
	}
	
	public GridView getGridView(){
		return mGrid;
	}
	
	public void scrollToPosition(int pos){
		// Only the previously highlighted cell is cleared, so at most one cell has the stroke
		// background; for example, moving from 3 to 7 clears cell 3 and marks cell 7.
		if(mOldPos != pos){
			if(mOldPos > -1) mTextViewList.get(mOldPos).setBackgroundResource(com.weibo.android.R.color.transparent);
			mOldPos = pos;
		}
		mTextViewList.get(pos).setBackgroundResource(R.drawable.select_list_item_stroke);
		
		getGridView().setSelection(pos);
	}
	
	public void setView(int questionNum){
		mTextViewList = new ArrayList<TextView>();
		for (int index = 0; index < questionNum; index++) {
			TextView tv = new TextView(mContext);
			String strindex = Integer.toString(index + 1);
			// Stores state 0 (unanswered) under item_answer; the keyed tag is separate from the
			// plain tag set below, so setTag("notheme") does not overwrite it.
			tv.setTag(R.id.item_answer, 0);
			tv.setText(strindex);
			tv.setTextColor(this.getResources().getColor(R.color.answer_normal_color));
			tv.setTextAppearance(mContext, R.style.AnswerCardViewTextView);
                        tv.setGravity(Gravity.CENTER);
			tv.setTag("notheme");
			mTextViewList.add(tv);
		}
		
		mGrid = (GridView)findViewById(R.id.answerCardLayout);
		// The adapter returns these prebuilt TextViews for every position, so colour changes made
		// later through the list appear in the grid.
		mGrid.setAdapter(new AppsAdapter());
	}

	public void reset(){
		// Only the colours are reset; the item_answer tags keep their values, so setViewMode can
		// restore the right and wrong colours later.
		for(int i = 0; i < mTextViewList.size(); i++){
			TextView tv = mTextViewList.get(i);
			tv.setTextColor(this.getResources().getColor(R.color.answer_normal_color));
		}
	}
	
	public void setViewMode(boolean bshowRight){
		mShowRight = bshowRight;
		for(int i = 0; i < mTextViewList.size(); i++){
			TextView tv = mTextViewList.get(i);
			// Cells tagged 1 or -1 get the right or wrong colour whatever bshowRight is, and cells
			// at 0 are left unchanged; the flag itself only affects later setAnswer calls.
			int right = (Integer) tv.getTag(R.id.item_answer);
            if(right > 0){
            	tv.setTextColor(this.getResources().getColor(R.color.answer_right_color));
            }else if(right < 0){
            	tv.setTextColor(this.getResources().getColor(R.color.answer_wrong_color));
            }
		}
	}
	
	public void setAnswer(int questionId, boolean bRight) {
		// questionId is used as the adapter position, so it is zero-based; the cell at position n
		// shows the text n + 1.
		TextView tv = (TextView)getGridView().getAdapter().getItem(questionId);
        if (tv != null){
            // The result is recorded even when only the done colour is shown, so a later
            // setViewMode call can show it as right or wrong.
            tv.setTag(R.id.item_answer, bRight ? 1 : -1);
            if(!mShowRight){
            	tv.setTextColor(this.getResources().getColor(R.color.answer_done_color));
            }else{
	            if(bRight){
	            	tv.setTextColor(this.getResources().getColor(R.color.answer_right_color));
	            }
	            else{
	            	tv.setTextColor(this.getResources().getColor(R.color.answer_wrong_color));
	            }
            }
        }
    }
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}

	public class AppsAdapter extends BaseAdapter
	{
		/**
		 * Returns the stored view directly; convertView is ignored, so views are never recycled.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView tv = mTextViewList.get(position);
			return tv;
		}

		public final int getCount()
		{
			return mTextViewList.size();
		}

		public final Object getItem(int position)
		{
			return mTextViewList.get(position);
		}

		public final long getItemId(int position)
		{
			return position;
		}
	}
}
