/*
 * Holds the current activity, context and handler in static fields for helpers that take no
 * arguments, such as the no-argument init methods of AppHelper and AutoFitHelper.
 */
package com.youku.shamigui.ui.util.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class InfoCache 
{
	public static Activity sCurrentActivity = null;
	public static Context sCurrentContext = null;
	public static Handler sCurrentHandler = null;
	
	public synchronized static void setCurrent(Activity activity, Context context, Handler handler)
	{
		sCurrentActivity = activity;
		sCurrentContext = context;
		sCurrentHandler = handler;
	}

	/**
	 * Clears only the fields that still hold these same objects by reference, so a stale caller
	 * cannot wipe out a newer setCurrent.
	 */
	public synchronized static void clearCurrent(Activity activity, Context context, Handler handler)
	{
		if(activity==sCurrentActivity)
		{
			sCurrentActivity = null;
		}

		if(context==sCurrentContext)
		{
			sCurrentContext = null;
		}

		if(handler==sCurrentHandler)
		{
			sCurrentHandler = null;
		}
	}
}
