/*
 * Fallback question view that inflates one of two layouts by display type and adds it to the
 * QaView container once, on the first render.
 */
package com.zensara.view.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;

import com.zensara.erielts.R;

@SuppressLint("ViewConstructor")
public class UnKnownQuestion extends QaView
{
	public UnKnownQuestion(final Context context, int qtype, int dtype)
	{
		super(context, qtype, dtype);
		if(getDtype() == 1)
		{
			mRootView = LayoutInflater.from(context).inflate(R.layout.unknown_question_list, null);
		}
		else
		{
			mRootView = LayoutInflater.from(context).inflate(R.layout.unknown_question, null);
		}
	}

	boolean mInited = false;
	@Override
	public void render() 
	{
		this.initUI();
		super.render();
	}
	
	private void initUI()
	{
		if(!mInited)
		{
			mInited = true;
			// Only display types 2, 3, 4 and 6 attach the layout; the list layout inflated for
			// type 1 is not added here.
			switch(this.getDtype())
			{
			case 2:
			case 4:
			{
				this.addViewToContainer(mRootView);
				break;
			}
			case 3:
			case 6:
			{
				this.addViewToContainer(mRootView);
				break;
			}
			default:
				break;
			}
		}
	}
}
