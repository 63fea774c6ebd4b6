/*
 * Splash screen that shows the launcher layout full screen without a title bar, then after a short
 * delay opens MainActivity and closes itself.
 */
package com.youku.shamigui;

import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.base.BaseActivity;
import com.youku.shamigui.ui.widget.FavView;

public class ActivityLauncher
        extends BaseActivity
{
    private FavView m_fav = null;
    
    @Override
    protected void onInitViews()
    {
        super.onInitViews();
        // requestWindowFeature must come before setContentView; Android throws if it is called
        // afterwards.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        this.setContentView(R.layout.activity_launcher);
    }
    
    @Override
    protected void onEntered()
    {
        // Runs on the activity's handler after 300 ms; finishing right after the start keeps the
        // back button from returning to the splash.
        this.getHandler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                ActivityLauncher.this.startActivity(new Intent(ActivityLauncher.this, MainActivity.class));
                ActivityLauncher.this.finish();
            }
            
        }, 300);
    }
}
