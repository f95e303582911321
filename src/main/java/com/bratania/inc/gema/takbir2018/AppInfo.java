package com.bratania.inc.gema.takbir2018;

import android.content.Context;

/**
 * The app's name, the share text when there is nothing else to share.
 */
public class AppInfo
{
	public static int getAppNameResId(Context c)
	{
		return c.getApplicationInfo().labelRes;
	}
	
	public static String getAppName(Context c, int resId)
	{
		return c.getString(resId);
	}
}
