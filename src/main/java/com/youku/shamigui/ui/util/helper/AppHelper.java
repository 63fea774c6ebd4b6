/*
 * Reads whether the app is built debuggable from its ApplicationInfo flags, either caching the
 * answer in sAppIsDebug or returning it per call. The no-argument init takes its context from
 * InfoCache, so InfoCache.setCurrent must run first.
 */
package com.youku.shamigui.ui.util.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppHelper 
{
	public static boolean sAppIsDebug = false;
	
	public static void initAppHelper()
	{
		initAppIsDebugImpl(InfoCache.sCurrentContext);
	}
	
	public static void initAppHelper(Context context)
	{
		initAppIsDebugImpl(context);
	}
	
	private static void initAppIsDebugImpl(Context context)
	{
		// A null context throws here and is swallowed, leaving sAppIsDebug at its previous value.
		try 
		{
			ApplicationInfo info = context.getApplicationInfo();
			sAppIsDebug = ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} 
		catch (Exception e) 
		{
		} 
	}
	
	public static boolean appIsDebug(Context context)
	{
		boolean result = false;
		try 
		{
			ApplicationInfo info = context.getApplicationInfo();
			result = ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} 
		catch (Exception e) 
		{
		} 
		return result;
	}
}
