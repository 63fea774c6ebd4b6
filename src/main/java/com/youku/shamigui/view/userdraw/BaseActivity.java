/*
 * Inflates a three-layer base layout (background, main, flow) and routes setContentView into the
 * main layer. Autofit views register themselves while being inflated, and requestAutoFit runs each
 * of them in registration order. The activity keeps InfoCache pointing at itself while active,
 * owns a Handler whose callbacks are dropped on destroy, and shows one toast at a time.
 */
package com.youku.shamigui.view.userdraw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.youku.shamigui.R;
import com.youku.shamigui.ui.util.helper.AutoFitHelper;
import com.youku.shamigui.ui.util.helper.InfoCache;

import java.util.LinkedList;
import java.util.List;

/**
 * 负责背景层、主层、浮层的加载以及自适应、提示等公共交互
 */
public class BaseActivity extends Activity {
    /**
     * Filled through registerAutoFit, which the autofit views call from their constructors.
     * Entries are only ever added here, so views from every inflated layer stay in the list.
     */
    private List<IAutoFit> mAutoFits = new LinkedList<>();
    private ViewGroup mRootBackground = null;
    private ViewGroup mRootMain = null;
    private ViewGroup mRootFlow = null;
    private Handler mHandler = null;
    private Toast mToast = null;

    /**
     * 注册自适应 view
     * @param autofit
     */
    public void registerAutoFit(IAutoFit autofit) {
        mAutoFits.add(autofit);
    }

    /**
     * 执行自动适配
     */
    public void requestAutoFit() {
        // Runs on every registered view, including ones from earlier layouts, so calling it again
        // re-applies all their margins and text sizes.
        for(IAutoFit autoFit : mAutoFits) {
            autoFit.requestAutoFit();
        }
    }

    /**
     * 注意这个接口是拦截 Activity 的接口，只要是继承了 BaseActivity 的都将这个布局为主布局
     * @param layoutResID
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Subclasses must call setContentView after super.onCreate, because mRootMain is only
        // looked up in onCreateImpl and is null before that.
        setMainView(layoutResID);
    }

    public void setMainView(@LayoutRes int layoutResID) {
        // Inflating against mRootMain without attaching gives the new root layout params from its
        // XML. requestAutoFit comes after addView, so the views created by this inflate are
        // already registered.
        View view = LayoutInflater.from(this).inflate(layoutResID, mRootMain, false);
        mRootMain.addView(view);
        requestAutoFit();
    }

    /**
     * Unlike setMainView, these do not call requestAutoFit, so views registered while inflating
     * them are fitted only on the next setMainView or an explicit requestAutoFit call.
     */
    public void setBackgroundView(@LayoutRes int layoutResID) {
        View view = LayoutInflater.from(this).inflate(layoutResID, mRootBackground, false);
        mRootBackground.addView(view);
    }

    public void setFlowView(@LayoutRes int layoutResID) {
        View view = LayoutInflater.from(this).inflate(layoutResID, mRootFlow, false);
        mRootFlow.addView(view);
    }

    public void setBackgroundView(View view) {
        mRootBackground.addView(view);
    }

    public void setFlowView(View view) {
        mRootFlow.addView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that InfoCache and AutoFitHelper are set up before any
        // view is inflated; autofit views read the current activity from InfoCache in their
        // constructors.
        onCreatePreImpl();
        super.onCreate(savedInstanceState);
        // Calling super bypasses the override above, which would otherwise try to add the base
        // layout to a still-null mRootMain.
        super.setContentView(R.layout.activity_base);    // 调用父activity的 setContentView
        onCreateImpl();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeImpl();
    }


    @Override
    protected void onPause() {
        // InfoCache refers to this activity from onCreate until onPause, and again after each
        // onResume.
        onPauseImpl();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        onDestroyImpl();
        super.onDestroy();
    }

    /**
     * 更新当前Activity持有的Intent
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent instead of the one that
        // first started the activity.
        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }



// ------------- private ---------------
    private void onCreatePreImpl() {
        InfoCache.setCurrent(this, this, mHandler = new Handler());
        AutoFitHelper.initAutoFitHelper(this);
    }

    private void onCreateImpl() {
        mRootBackground = (ViewGroup) findViewById(R.id.base_layer_background);
        mRootMain = (ViewGroup) findViewById(R.id.base_layer_main);
        mRootFlow = (ViewGroup) findViewById(R.id.base_layer_flow);
    }

    private void onDestroyImpl() {
        removeHandlerCallbacks();
        InfoCache.clearCurrent(this, this, mHandler);
        utilCancelTips();
    }

    private void onPauseImpl() {
        InfoCache.clearCurrent(this, this, mHandler);
    }

    private void onResumeImpl() {
        InfoCache.setCurrent(this, this, mHandler);
    }

    /**
     * 清除Handler中所有的回调和消息
     */
    protected void removeHandlerCallbacks() {
        // A null token removes every pending callback and message. mHandler is created in
        // onCreatePreImpl, so this needs onCreate to have run.
        mHandler.removeCallbacksAndMessages(null);
    }

    @UiThread
    public void utilShowTips(@StringRes int stringId) {
        utilShowTips(getResources().getString(stringId));
    }

    @UiThread
    public void utilShowTips(String stringContent) {
        // Cancelling the previous toast first means a rapid series of tips shows only the latest
        // one.
        if(mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, stringContent, Toast.LENGTH_LONG);
        mToast.show();
    }

    @UiThread
    public void utilCancelTips() {
        if(mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
