/*
 * Names the preferences file and the keys stored in it.
 */
package com.youku.shamigui;

public class SettingDefine {
	public static String SettingFile = "Preferences";
	public static String Director = "director";
	public static String FirstRun = "FirstRun";
}
