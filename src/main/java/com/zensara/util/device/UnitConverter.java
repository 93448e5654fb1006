/*
 * Turns dp into pixels by the screen density, rounded to the nearest pixel.
 */
package com.zensara.util.device;

import android.content.Context;

public class UnitConverter
{
	public static int dip2px(Context context, float dp)
	{
		// Adding 0.5 before the int cast rounds positive values to nearest: 3 dp at density 1.5 is
		// 4.5, plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
