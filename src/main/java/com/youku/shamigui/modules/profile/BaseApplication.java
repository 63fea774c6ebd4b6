/*
 * Application subclass that exposes itself through a static getter. At start it initializes shared
 * helpers and loads the saved login state into public fields.
 */
package com.youku.shamigui.modules.profile;

import android.app.Application;
import android.content.SharedPreferences;

import com.youku.shamigui.ui.widget.Profiler;
import com.youku.shamigui.ui.widget.SharedPreference;

public class BaseApplication extends Application 
{
	public boolean gisLogin = false;
	public String gusername = "";
	public String guserheaderurl = "";
	public String gghosthand = "";
	public String guserid = "";
	
	private static BaseApplication s_instance;    
	
	public static BaseApplication getInstance ()
    {
        return s_instance;
    }

	@Override
	public void onCreate() 
	{
		super.onCreate() ;
		// Set before anything else runs here; getInstance returns null until it is.
		s_instance = this;
		
		//Init utils
		SharedPreference.Init(this);
		Profiler.Init(this);
		BaseModules.initImageLoader(this);
		
		//Retrieve saved data
		SharedPreferences mSharePreferences = this.getSharedPreferences("Preferences", MODE_PRIVATE);
		if(mSharePreferences != null)
		{
			// Each read passes the field's current value as the default, so a missing key keeps
			// the empty or false start value.
			gusername =  mSharePreferences.getString("UserName", gusername);
			guserheaderurl = mSharePreferences.getString("UserHeaderPic", guserheaderurl);
			gghosthand = mSharePreferences.getString("GhostHand", gghosthand);
			gisLogin = mSharePreferences.getBoolean("bLogin", gisLogin);
			guserid = mSharePreferences.getString("UserID", guserid);
		}
	}
}
