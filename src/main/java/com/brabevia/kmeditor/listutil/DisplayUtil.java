/*
 * Static helper that tests whether the current display width reaches 600dp.
 */
package com.brabevia.kmeditor.listutil;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil
{
	private DisplayUtil()
	{}

	/**
	 * 判断当前设备是手机还是平板
	 * 
	 * @param context
	 * @return 平板返回 True，手机返回 False
	 */
	public static boolean isOver600dp(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixels divided by density give dp: 1200 px at density 2.0 is exactly 600dp, which counts
		// as true.
		float dpWidth = metrics.widthPixels / metrics.density;
		return (dpWidth >= 600);
	}
}
