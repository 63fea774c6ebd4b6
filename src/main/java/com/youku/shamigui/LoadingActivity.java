/*
 * Launch screen: on the first run it plays a looping guide video with a go button, and later runs
 * skip the guide. Pressing go stores FirstRun as false and switches to the loading layout, which
 * starts EditActivity after 1.5 seconds and then finishes. The window is made fullscreen and Umeng
 * analytics is configured on create, with session tracking in onResume and onPause.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

public class LoadingActivity extends AppCompatActivity {
    /**
     * Holds the settings file, which is read for FirstRun and written by SetFirstRun.
     */
    SharedPreferences mSharePreferences = null;
    private Button btn_go;
    private VideoViewM mVideoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharePreferences = getSharedPreferences(SettingDefine.SettingFile, Context.MODE_PRIVATE);
       // The guide shows until its go button has been pressed once.
       boolean bFirstRun=mSharePreferences.getBoolean(SettingDefine.FirstRun, true);
        if (bFirstRun) {
            ShowGuideActivity();
        } else {
            ShowLoadingActivity();
        }
        // The fullscreen flag is set after the layout has been chosen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Sets the analytics app key and channel and turns on the SDK's debug mode.
        AnalyticsConfig.setAppkey(this, "YOUR_UMENG_APPKEY");
        AnalyticsConfig.setChannel("DEFAULT");
        MobclickAgent.setDebugMode(true);
    }

    public void ShowGuideActivity() {
        setContentView(R.layout.activity_guide);
        mVideoView = (VideoViewM) findViewById(R.id.surfaceView_shot);
        btn_go = (Button) findViewById(R.id.activitymain_button_gotoeditpage);
        btn_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the references so that onResume stops restarting the video once the guide
                // has been replaced.
                btn_go = null;
                mVideoView = null;
                SetFirstRun(false);
                ShowLoadingActivity();
            }
        });
        // Builds an android.resource URI that points at the raw guide video in this package.
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.guide;
        Uri uri = Uri.parse(uriPath);
        mVideoView.setVideoURI(uri);
        mVideoView.start();
        // Starting again on completion makes the guide video loop.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.start();
            }
        });
    }

    public void ShowLoadingActivity() {
        setContentView(R.layout.activity_loading);
        // The Handler is created on the main thread, so the runnable runs there after 1500 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                //execute the task
                startActivity(new Intent(LoadingActivity.this, EditActivity.class));
                // Finishing removes this screen from the back stack, so pressing back in
                // EditActivity does not return to it.
                finish();
            }
        }, 1500);
    }

    public void SetFirstRun(boolean bFirst) {
        SharedPreferences.Editor editor = mSharePreferences.edit();
        editor.putBoolean(SettingDefine.FirstRun, bFirst);
        // commit writes synchronously, so the flag is stored before the loading layout appears.
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Restarts the guide video after a pause; the field is null once the guide is dismissed or
        // when the guide was skipped.
        if ( mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
