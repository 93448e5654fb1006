/*
 * Base fragment that loads preferences and arguments before a subclass builds its view, wires the
 * back and home header buttons and the theme styling once the view exists, and re-styles itself
 * when the shared Theme observable reports a ChangeThemeNotify. Subclasses call super.onCreateView
 * first and then assign mRootView, which onViewCreated relies on. It also routes activity results
 * to nested child fragments. A child that starts an activity records its id or tag with its
 * ErFragment parent under the request code, and the parent's onActivityResult looks that code up
 * to forward the result. Any launch through these overrides first stops playing audio.
 */
package com.zensara.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensara.erielts.EasyroteActivity;
import com.zensara.erielts.R;
import com.zensara.pref.Pref;
import com.zensara.theme.ChangeThemeNotify;
import com.zensara.theme.Theme;
import com.zensara.view.customview.ErActivity;
import com.zensara.view.customview.PlayAudioView;

import java.util.Observable;
import java.util.Observer;

public class ErFragment extends Fragment implements Observer
{	
	/**
	 * The root view.
	 */
	protected View mRootView;
	
	/**
	 * The current theme.
	 */
	protected Theme.Data mTheme;
	
	/**
	 * Maps each request code to the child fragment that started the activity: an Integer value is
	 * the child's id and a String value is its tag. An entry is removed once its result is
	 * delivered.
	 */
	private final SparseArray<Object> mRequestCodes = new SparseArray<Object>();

	private static final String STATE_REQUEST_CODES = "ErFragment.requestCodes";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Bundle keys must be strings, so onSaveInstanceState wrote each request code as
			// decimal text and it is parsed back here; for example, key "7" restores code 7.
			Bundle codes = savedInstanceState.getBundle(STATE_REQUEST_CODES);
			if (codes != null)
			{
				for (String key : codes.keySet())
					mRequestCodes.put(Integer.parseInt(key), codes.get(key));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Bundle codes = new Bundle();
		for (int i = 0; i < mRequestCodes.size(); i++)
		{
			Object value = mRequestCodes.valueAt(i);
			String key = String.valueOf(mRequestCodes.keyAt(i));
			// Only Integer and String values are written, and these are the only types
			// registerRequestCode stores.
			if (value instanceof Integer)
				codes.putInt(key, (Integer) value);
			else if (value instanceof String)
				codes.putString(key, (String) value);
		}
		outState.putBundle(STATE_REQUEST_CODES, codes);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Preferences and arguments are loaded before the theme is read, so subclasses can use
		// them while building mRootView after this returns.
		loadPref();
		initArgs();
		
		mTheme = Theme.instance().getData();
		// This registration is removed in onDestroy; otherwise the singleton Theme would keep
		// notifying a destroyed fragment.
		Theme.instance().addObserver(this);
		
		// Returns null unless mRootView is already set; subclasses call super first, then inflate
		// and return their own view.
		return mRootView;	
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);	

		// Runs after the subclass has built mRootView, so the header buttons and the styling can
		// find their views.
		initHeaderButtons();
		initTheme();
	}
	
	protected void initArgs() 
	{
	}
	
	protected void loadPref() 
	{
	}
	
	protected void savePref()
	{
	}
	
	protected void initTheme()
	{
		if (mRootView != null)
			Theme.stylizeView(mRootView);
	}

	protected void initHeaderButtons()
	{
		if (mRootView != null)
		{
			View vBack = mRootView.findViewById(R.id.backbtn);
			if (vBack != null)
			    vBack.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						getActivity().finish();
					}});
			
			View vHome = mRootView.findViewById(R.id.homebtn);
			if (vHome != null)
				vHome.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Stores the home screen's class name under "backToActivity" before
						// finishing, so code that reads that preference can return to that screen.
						Pref.instance().setString("backToActivity", EasyroteActivity.class.getName());
						getActivity().finish();
					}});
		}
		else
		{
			Log.w("initHeaderButtons", String.format("%s in %s.", 
					"mRootView is null, please check...", this.getClass().getName()));
		}
	}
	
	/**
	 * 查看当前是否有音频在播放，如果有，停止播放。
	 */
	protected void pauseMediaPlayer()
	{
		// The hosting ErActivity's flag keeps the player from being stopped again once it is
		// marked paused. Outside an ErActivity the flag reads false, so the player is stopped on
		// every call.
		if(!isMediaPlayerPaused())
		{
			PlayAudioView.stopCurrentPlayer();
			setMediPlayerPaused();
		}
	}
	
	/**
	 * 将媒体播放设置为暂停状态
	 */
	private void setMediPlayerPaused()
	{
		Activity activity = this.getActivity();
		if(activity != null)
		{
			if(activity instanceof ErActivity)
			{
				((ErActivity) activity).setMediPlayerPaused();
			}
		}
	}
	
	/**
	 * 查询媒体播放是否处于暂停状态
	 */
	private Boolean isMediaPlayerPaused()
	{
		// Stays false when the fragment is detached or hosted by another kind of activity.
		Boolean rtv = false;
		Activity activity = this.getActivity();
		if(activity != null)
		{
			if(activity instanceof ErActivity)
			{
				rtv = ((ErActivity) activity).isMediaPlayerPaused();
			}
		}
		
		return rtv;
	}
	
	@Override
	public void onStop()
	{
		// Preferences are saved before the superclass stops the fragment.
		savePref();
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Theme.instance().deleteObserver(this);
	}
	
	@Override
	public void startActivity(Intent intent)
	{
		// Audio is stopped before switching to another activity.
		pauseMediaPlayer();
		super.startActivity(intent);
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		// Any other notification from the Theme observable is ignored.
		if (data instanceof ChangeThemeNotify)
			initTheme();
	}
	
	public void registerRequestCode(int requestCode, int fragmentId)
	{
		mRequestCodes.put(requestCode, fragmentId);
	}
	
	public void registerRequestCode(int requestCode, String fragmentTag)
	{
		mRequestCodes.put(requestCode, fragmentTag);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		pauseMediaPlayer();
		// For a nested fragment, the launch is handed to the parent ErFragment after recording the
		// child's id (if positive) or else its tag under this request code. If neither is set,
		// nothing is recorded and the result stays with the parent. The parent's own override
		// repeats this for any further ErFragment ancestor.
		if (getParentFragment() instanceof ErFragment)
		{
			if (getId() > 0)
				((ErFragment)getParentFragment()).registerRequestCode(requestCode, getId());
			else if (getTag() != null)
				((ErFragment)getParentFragment()).registerRequestCode(requestCode, getTag());
			getParentFragment().startActivityForResult(intent, requestCode);
		}
		else
		{
			super.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When no child registered this code, the superclass handles the result as it would for
		// any fragment.
		if (!checkNestedFragmentsForResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected boolean checkNestedFragmentsForResult(int requestCode, int resultCode, Intent data)
	{
		boolean handled = false;
		// Example: a child with id 5 that launches with code 3 stores 3 -> 5. Here
		// findFragmentById(5) receives the result and the entry is dropped, so a later code 3 goes
		// to the superclass unless it is registered again.
		Object obj = mRequestCodes.get(requestCode);
		if (obj != null)
		{
			mRequestCodes.remove(requestCode);
			Fragment fragment;
			if (obj instanceof Integer)
				fragment = getChildFragmentManager().findFragmentById((Integer)obj);
			else if (obj instanceof String)
				fragment = getChildFragmentManager().findFragmentByTag((String)obj);
			else
				return handled;
			fragment.onActivityResult(requestCode, resultCode, data);
			handled = true;
		}
		return handled;
	}
}
