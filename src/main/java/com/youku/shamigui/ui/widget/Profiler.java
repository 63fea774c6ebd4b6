/*
 * Keeps app-wide settings in static fields: the chosen dialect, a share-lines flag, integer
 * constants for activities, and the activity classes for three features. Init() loads the dialect
 * and flag through SharedPreference under SettingDefine keys. When the stored dialect is missing
 * (read as DIALECT_UNKNOWN), it becomes DIALECT_PUTONGHUA and is written back at once.
 */
package com.youku.shamigui.ui.widget;

import android.content.Context;
import android.util.Log;

import com.youku.shamigui.ActivityDialect;
import com.youku.shamigui.ActivityDirect;
import com.youku.shamigui.ActivityProduce;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Profiler {
	/**
	 * Source-only annotation with no members; nothing of it is kept at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface DialectType {}
	public static final int DIALECT_UNKNOWN		= 0;
	public static final int DIALECT_PUTONGHUA 	= 1;
	public static final int DIALECT_DONGBEIHUA	= 2;	
	/**
	 * Holds DIALECT_PUTONGHUA until Init() reads the stored value.
	 */
	public static int DialectTypeValue 			= DIALECT_PUTONGHUA;
	
	public static final int ACTIVITY_FANGYAN 	= 0x2030;		
	public static final int ACTIVITY_FASHE 		= 0x2031;		
	public static final int ACTIVITY_DAOYAN 	= 0x2032;		
	public static final int ACTIVITY_JINGDIANTAICI 	= 0x2033;
	public static final int ACTIVITY_GUICHUQINGSHU 	= 0x2034;
	
	public static boolean ShareLines 				= false;
	
	public static Class<?> ActivityClassFangyan 	= ActivityDialect.class;
	public static Class<?> ActivityClassFashe 		= ActivityProduce.class;
	public static Class<?> ActivityClassDaoyan 		= ActivityDirect.class;	
	
	public static void Init(Context context)
	{
		DialectTypeValue = SharedPreference.getInt(SettingDefine.Fangyan, DIALECT_UNKNOWN);
		if (DialectTypeValue == DIALECT_UNKNOWN) {
			DialectTypeValue = DIALECT_PUTONGHUA;
			Log.e("Profiler", "Init : DIALECT_PUTONGHUA");
			Profiler.saveDialect();
		} else {
			Log.e("Profiler", "Init : " + String.valueOf(DialectTypeValue));
		}
		
		ShareLines = SharedPreference.getBoolean(SettingDefine.ShareLines, false);
	}
		
	/**
	 * Writes the current DialectTypeValue, so callers set the field first and then call this.
	 */
	public static void saveDialect() {
		Log.e("Profiler", "saveDialect : " + String.valueOf(DialectTypeValue));
		SharedPreference.putInt(SettingDefine.Fangyan, DialectTypeValue);
	}

}
