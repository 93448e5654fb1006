/*
 * Loads layouts from a separately installed skin package when one is present and signed with the
 * same certificate as the app, and falls back to the app's own layouts otherwise. One shared
 * instance holds two contexts. skin_context is set by init only when the skin is usable.
 * current_context is what skinContext() returns: the skin context, or without a skin the last
 * root, activity or dialog context seen. init must run before the content-view helpers, because
 * they switch to skinned layouts only when skin_context is non-null.
 */
package com.zensara.view.skin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import com.zensara.erielts.R;
import com.zensara.pref.Pref;
import com.zensara.util.log.Log;
import com.zensara.view.customview.ErActivity;

import java.util.List;

public class ErSkinContext
{
	private static ErSkinContext g_instance = new ErSkinContext();
	/**
	 * Stays null unless the skin package is installed and its signature matches; every
	 * content-view helper tests it to choose between skinned and plain layouts.
	 */
	private Context skin_context = null;
	private Context current_context;
	
	public void init(Context rootCtx) 
	{
		try
		{
			// Once a skin context exists, later calls do nothing. Without one, each call repeats
			// the package lookup and resets current_context to rootCtx.
			if ( skin_context==null )
			{
				String packName = "com.zensara.skin999";//skin package name
				boolean b = installPackageExisted(rootCtx, packName);
				// Both checks are required, so a package with that name but a different signing
				// certificate is not loaded.
				if ( b && rootCtx.getPackageManager().checkSignatures(rootCtx.getPackageName(), packName) == PackageManager.SIGNATURE_MATCH )
				{
					skin_context = rootCtx.createPackageContext("com.zensara.skin999", Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
					current_context = skin_context;
				}
				else
				{
					current_context = rootCtx;
					Log.d("ErSkinContext", String.format("%s package not install", packName));
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If createPackageContext throws, the stack trace is printed and both fields keep
			// their earlier values.
			e.printStackTrace();
		}
	
	}
	
	public static ErSkinContext instance()
	{
		return g_instance;
	}
	
	public static final Context skinContext()
	{
		return g_instance.current_context;
	}
	
	/**
	 * Scans every installed package and returns true at the first one whose name equals
	 * packageName exactly and whose versionName is non-null.
	 */
	private boolean installPackageExisted(Context ctx, String packageName)
	{
		boolean bRet = false;
        List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
        int nPackSize = packs.size();
        for (int i = 0; i < nPackSize; i++) {
        	PackageInfo p = packs.get(i);
        	if ((p.versionName != null) && (p.packageName.compareTo(packageName)==0)) {
                bRet = true;
                break;
        	}
        }
        
		return bRet;
	}
	
    public View contentView(int layoutResID) {
		return LayoutInflater.from(skin_context).inflate(layoutResID, null);
	}

	/**
	 * The activity first gets its own layout. With a skin, that layout is replaced by the same
	 * resource ID inflated from the skin context; otherwise current_context is pointed at the
	 * activity.
	 */
	public void setContentView(Activity activity, int layoutResID)
    {
    	activity.setContentView(layoutResID);
    	if (null != skin_context) {
			// change view here
			activity.setContentView(contentView(layoutResID));
		} 
    	else
    	{
    		current_context = activity;
    	}
    	
    }
	
    /**
     * Inflates with the skin context, so layoutResID is resolved against the skin package's
     * resources.
     */
    public static View contentViewEx(int layoutResID) {
		LayoutInflater inflater = LayoutInflater.from(g_instance.skin_context);
		return inflater.inflate(layoutResID, null);
	}
    
    //for standard activity
    public static void setContentViewEx( ErActivity activity, int layoutResID)
    {
    	try
    	{
    		// The app's own layout is set before the skin check, so the activity has content even
    		// when no skin is loaded.
    		activity.setContentView(layoutResID);
    	
	    	if (null != g_instance.skin_context) {
				// change view here
	    		g_instance.skin_context.setTheme(android.R.style.Theme_NoTitleBar);
				activity.setContentView(layoutResID);
				activity.setContentView( contentViewEx(layoutResID) );
			} 
	    	else
	    	{
	    		g_instance.current_context = activity;
	    	}
	    	
	    	//set background view
	    	View mainLayout = activity.findViewById(R.id.mainbg_layout);
	    	activity.setMainBgView(mainLayout);
    	}
    	catch ( Exception e )
    	{
    		Log.d("ErSkinContext", "setContentViewEx Error..." );
    	}
    }

  //for standard activity
    public static void setContentViewRx( ErActivity activity, int layoutResID)
    {
    	try
    	{
    		activity.setContentView(layoutResID);
    	
	    	if (null != g_instance.skin_context) {
				// change view here
	    		g_instance.skin_context.setTheme(android.R.style.Theme_NoTitleBar);
				activity.setContentView(layoutResID);
				activity.setContentView( contentViewEx(layoutResID) );
			} 
	    	else
	    	{
	    		g_instance.current_context = activity;
	    	}
	    	
	    	//set background view
	    	View mainLayout = activity.findViewById(R.id.mainbg_layout);
	    	activity.setMainBgView(mainLayout);
	    	
	    	Pref pref = Pref.instance(); 
	    	int bgImageId = pref.getBgImageResourceId();
	    	if ( bgImageId >= 0 )
	    	{
	    		pref.getBgImageLandResourceId();
	    	}
    	}
    	catch ( Exception e )
    	{
    		Log.d("ErSkinContext", "setContentViewEx Error..." );
    	}
    }
    //for standard activity
    public static void setContentView( ErActivity activity, int layoutResID)
    {
    	try
    	{
    		activity.setContentView(layoutResID);
    	
	    	if (null != g_instance.skin_context) {
				// change view here
	    		g_instance.skin_context.setTheme(android.R.style.Theme_NoTitleBar);
				activity.setContentView(layoutResID);
				activity.setContentView( contentViewEx(layoutResID) );
			} 
	    	else
	    	{
	    		g_instance.current_context = activity;
	    	}
    	}
    	catch ( Exception e )
    	{
    		Log.d("ErSkinContext", "setContentViewEx Error..." );
    	}
    }
    

    //standard for dialog
    public static void setContentViewEx(Dialog dlg, int layoutResID) {
    	dlg.setContentView(layoutResID);
    	
    	if (null != g_instance.skin_context) {
			// change view here
    		g_instance.skin_context.setTheme(android.R.style.Theme_NoTitleBar);
    		dlg.setContentView(layoutResID);
			dlg.setContentView( contentViewEx(layoutResID) );
		}
    	else
    	{
    		// Without a skin, the dialog's own context becomes the one skinContext() returns.
    		g_instance.current_context = dlg.getContext();
    	}
    	
	}
    
}
