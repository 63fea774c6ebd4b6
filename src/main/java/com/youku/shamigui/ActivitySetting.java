/*
 * Settings screen that shows the cache size in megabytes and clears the cache on one button. On
 * logout it wipes the login fields held on the application object and the whole "Preferences"
 * shared preferences file, then sets a RESULT_OK result carrying logout=success.
 */
package com.youku.shamigui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.base.BaseActivity;
import com.youku.shamigui.ui.widget.CommonCaption;
import com.youku.shamigui.util.CacheManager;

public class ActivitySetting extends BaseActivity implements CommonCaption.OnButtonListener, View.OnClickListener {

    private BaseApplication mbaseapplication;
    View bt_cache, bt_exit;
    TextView cache_size;

    /**
     * The layout is set here rather than in onCreate, and views are bound right after it is
     * inflated.
     */
    @Override
    protected void onInitViews() {
        super.onInitViews();
        setContentView(R.layout.activity_setting);
        mbaseapplication = (BaseApplication)getApplication();
        initView();
    }

    private void initView() {
        cache_size = (TextView)findViewById(R.id.cache_size);
        bt_cache = findViewById(R.id.setting_bt_cache);
        bt_exit = findViewById(R.id.setting_bt_exit_login);
        bt_cache.setOnClickListener(this);
        bt_exit.setOnClickListener(this);
        ((CommonCaption) findViewById(R.id.common_caption)).showText("设置", true, false).setOnButtonListener(this);

        long size = CacheManager.GetCacheSize();
        // Bytes become megabytes with one decimal, e.g. 5,242,880 bytes shows "5.0M".
        double size_d = size/1024.0/1024.0;
        String size_str = String.format("%.1fM", size_d);
        cache_size.setText(size_str);
    }

    @Override
    public void onReturn() {
        finish();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish() {
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.setting_bt_cache:
                CleanCache();
                break;
            // Logout only sets the result; the activity stays open, and the caller receives it
            // once the activity finishes, e.g. via onReturn.
            case R.id.setting_bt_exit_login:
            {
                mbaseapplication.gisLogin = false;
                mbaseapplication.gusername = "";
                mbaseapplication.guserheaderurl = "";
                mbaseapplication.gghosthand = "";
                mbaseapplication.guserid = "";
                SharedPreferences mSharePreferences = getSharedPreferences("Preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = mSharePreferences.edit();
                // clear() removes every key in the "Preferences" file, not only the login data.
                editor.clear();
                editor.commit();

                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                bundle.putString("logout","success");
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Shows the size returned by Refresh after cleaning rather than reading GetCacheSize again.
     */
    public void CleanCache(){
        CacheManager.Clean();
        long size = CacheManager.Refresh();
        double size_d = size/1024.0/1024.0;
        String size_str = String.format("%.1fM", size_d);
        cache_size.setText(size_str);
    }
}
