/*
 * Offers static shortcuts for message boxes, alerts and single-choice lists. Each showAlert
 * overload fills in defaults (empty title, NoIcon, alignment 0, empty button labels) and ends in
 * the eight-argument version, which builds an ErAlertDialog and calls show on it. The showChoice
 * methods instead build a dialog with the list flag set to true and pass the items and listener
 * through setListSingleChoice, while the variant with images uses ErListChoiceDialog.
 */
package com.zensara.util.view;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;

import com.zensara.view.customview.ErAlertDialog;
import com.zensara.view.customview.ErAlertDialog.Icon;
import com.zensara.view.customview.ErListChoiceDialog;

public class ViewUtil
{
    public static void messageBox(String msg, Context context)
    {
         // Message boxes use the Information icon, list mode off and no listener.
         ErAlertDialog dlg = new ErAlertDialog(context, ErAlertDialog.Icon.Information, false, null);
         // Alignment 0 and empty title and button strings are the same defaults the shorter
         // showAlert overloads pass.
         dlg.show(msg, 0, "", "", "");
    }

    public static void messageBox(int msgId, Context context)
    {
         ErAlertDialog dlg = new ErAlertDialog(context, ErAlertDialog.Icon.Information, false, null);
         // msgId must be a string resource id, because getString throws
         // Resources.NotFoundException for an unknown id.
         dlg.show(context.getString(msgId), 0, "", "", "");
    }

    public static void showAlert(String title, String msg, Context ctx)
    {
        showAlert(title, msg, ctx, null);
    }
    
    public static void showAlert(String msg, Context ctx, OnClickListener listener)
    {
        showAlert("", msg, ctx, listener);
    }

    public static void showAlert(String msg, Context ctx, OnClickListener listener, int align)
    {
        showAlert("", msg, ctx, listener, Icon.NoIcon, align);
    }

    public static void showAlert(String msg, Context ctx, OnClickListener listener, Icon icon)
    {
        showAlert("", msg, ctx, listener, icon, 0);
    }
    
    public static void showAlert(String msg, Context ctx, OnClickListener listener, Icon icon, String positive, String negative)
    {
        showAlert("", msg, ctx, listener, icon, 0, positive, negative);
    }

    public static void showAlert(String title, String msg, Context ctx, OnClickListener listener)
    {
        showAlert(title, msg, ctx, listener, Icon.NoIcon, 0);
    }
    
    public static void showAlert(String title, String msg, Context ctx, OnClickListener listener, Icon icon)
    {
        showAlert(title, msg, ctx, listener, icon, 0);
    }

    public static void showAlert(String title, String msg, Context ctx, OnClickListener listener, Icon icon, int align)
    {
        showAlert(title, msg, ctx, listener, icon, align, "", "");
    }

    /**
     * Every showAlert overload reaches this method; the empty strings come from the overloads that
     * take no title or button labels.
     */
    public static void showAlert(String title, String msg, Context ctx, OnClickListener listener, Icon icon, int align, String positive, String negative)
    {
        ErAlertDialog dlg = new ErAlertDialog(ctx, icon, false, listener);
        dlg.show(msg, align, title, positive, negative);
    }

    /**
     * Defaults to an empty title and, through the next overload, to NoIcon.
     */
    public static void showChoice(String[] items, Context ctx, OnClickListener listener)
    {
        showChoice("", items, ctx, listener);
    }

    public static void showChoice(String title, String[] items, Context ctx, OnClickListener listener)
    {
        showChoice(title, items, ctx, listener, ErAlertDialog.Icon.NoIcon);
    }

    public static void showChoice(String[] items, Context ctx, OnClickListener listener, int bootMark)
    {
        showChoice("", items, ctx, listener, bootMark);
    }

    public static void showChoice(String title, String[] items, Context ctx, OnClickListener listener, int bootMark)
    {
        // The items and listener are installed before bootMark is passed to setItemDefaultChecked;
        // this overload always uses NoIcon.
        ErAlertDialog dlg = new ErAlertDialog(ctx, Icon.NoIcon, true, listener);
        dlg.setListSingleChoice(items, listener);
        dlg.setItemDefaultChecked(bootMark);
    }
    
    public static void showChoice(String title, String[] items, Context ctx, OnClickListener listener, Icon icon)
    {
        ErAlertDialog dlg = new ErAlertDialog(ctx, icon, true, listener);
        dlg.setListSingleChoice(items, listener);
    }
    
    public static void showChoice(String[] items, Drawable[] images, Context ctx, OnClickListener listener, int bootMark)
    {
        // Items, images and bootMark go together to ErListChoiceDialog instead of ErAlertDialog.
        ErListChoiceDialog dlg = new ErListChoiceDialog(ctx);
        dlg.setListSingleChoice(items, images, listener, bootMark);
    }
}
