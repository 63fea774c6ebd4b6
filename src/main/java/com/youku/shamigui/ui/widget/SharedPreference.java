/*
 * Static wrapper around the app's default SharedPreferences. Init must run once with a Context
 * before any getter or putter, because every one of them reads the shared static field. Each put
 * opens its own editor and commits at once.
 */
package com.youku.shamigui.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreference
{
	/**
	 * Stays null until Init runs, so a get or put called earlier throws NullPointerException.
	 */
	public static SharedPreferences gSharePreferences = null;

	public static void Init(Context cx)
	{
		// Only the first call assigns, so later calls keep the first instance whatever Context
		// they pass.
		if (gSharePreferences == null)
		{
			gSharePreferences = PreferenceManager.getDefaultSharedPreferences(cx);
			gSharePreferences.getBoolean("FirstRun", true);
		}
	}
	public static String getString(String Key, String defaultvalue)
	{
		return gSharePreferences.getString(Key, defaultvalue);
	}
	public static void putString(String Key, String Value)
	{
		SharedPreferences.Editor edit = gSharePreferences.edit();
		edit.putString(Key, Value);
		// commit writes synchronously on the calling thread; its success flag is dropped here.
		edit.commit();
	}
	public static int getInt(String Key, int defaultvalue)
	{
		return gSharePreferences.getInt(Key, defaultvalue);
	}
	public static void putInt(String Key, int Value)
	{
		SharedPreferences.Editor edit = gSharePreferences.edit();
		edit.putInt(Key, Value);
		edit.commit();
	}
	public static void putString(String Key, int Value)
	{
		SharedPreferences.Editor edit = gSharePreferences.edit();
		edit.putInt(Key, Value);
		edit.commit();
	}
	public static boolean getBoolean(String Key, boolean defaultvalue)
	{
		return gSharePreferences.getBoolean(Key, defaultvalue);
	}
	public static void putBoolean(String Key, boolean Value)
	{
		SharedPreferences.Editor edit = gSharePreferences.edit();
		edit.putBoolean(Key, Value);
		edit.commit();
	}
}
