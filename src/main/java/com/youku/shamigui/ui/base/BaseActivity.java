/*
 * Base activity that runs a fixed setup order in onCreate and ties an optional animated background
 * to the activity lifecycle. onCreate calls the pre-create hook, then super, then the subclass
 * view and intent hooks. The status hook is posted 20 ms later on a lazily created Handler. If the
 * layout holds a FrameLayout with id background, a BaseBackgroundAnimator is added to it. That
 * animator is started after the enter animation or 500 ms after each resume, and paused in
 * onPause. The same Handler carries every delayed step and is emptied in onDestroy.
 */
package com.youku.shamigui.ui.base;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.youku.shamigui.R;
import com.youku.shamigui.ui.widget.CustomToast;

public class BaseActivity extends AppCompatActivity {
    /**
     * Becomes true once onCreatePreImpl has returned; setFullScreen uses it to choose between
     * requesting window features before any content exists and editing the live window attributes.
     */
    private boolean base_HasOnCreatePre = false;

    private ImageLoader m_imageLoader = null;
    private Handler base_Handler = null;
    private BaseBackgroundAnimator base_background = null;
    /**
     * Set to true when the animator is created so that the first resume call actually starts it;
     * pause and resume flip it, so a repeated call in the same state does nothing.
     */
    private boolean isBackgroundAnimPaused = false;
    /**
     * Kept so onPause can remove a resume that is still waiting in the Handler.
     */
    private Runnable base_resume = null;

    protected void initWindowEnterAnim() {
    }

    protected void initWindowExitAnim() {
    };

    protected void onInitViews() {

    }

    protected void onInitIntent() {

    }

    protected void onInitStatus() {

    }

    /**
     * Posted rather than called directly, so onInitStatus runs after onCreate or onNewIntent has
     * returned. Going through getHandler here is also what makes base_Handler non-null before
     * onResume checks it.
     */
    private void delayOnStatus() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onInitStatus();
            }
        }, 20);
    }

    private void delayOnEntered() {
        onEntered();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //先做
        onCreatePreImpl(savedInstanceState);
        base_HasOnCreatePre = true;

        //再super
        super.onCreate(savedInstanceState);

        //然后创建view
        onInitViews();

        //init background animator
        initBackgroundAnimator();
        //初始化intent
        onInitIntent();
        //延迟初始化status
        delayOnStatus();

        onCreateImpl(savedInstanceState);
        initWindowEnterAnim();

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    public void finish() {
        super.finish();
        initWindowExitAnim();
    }

    //进入动画结束后
    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Starts the background once the enter transition ends. A subclass that overrides
        // onEntered without calling super leaves only the onResume post to start it.
        delayOnEntered();
    }
    protected void onEntered() {
        resumeBackgroundAnimator();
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
        // Each resume schedules the background restart 500 ms later and keeps the Runnable for
        // onPause; if the background is already running, resumeBackgroundAnimator ignores the
        // call.
        if (base_Handler != null) base_Handler.postDelayed(base_resume = new Runnable() {
            @Override
            public void run() {
                resumeBackgroundAnimator();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        // The animation is paused before super.onPause so it does not run while the activity is
        // hidden; a resume still pending from onResume is dropped.
        if (base_Handler != null) base_Handler.removeCallbacks(base_resume);
        pauseBackgroundAnimator();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (base_Handler != null) {
            // Dropping every pending message stops a delayed onInitStatus or background resume
            // from running on a destroyed activity; a later getHandler call would build a fresh
            // Handler.
            base_Handler.removeCallbacksAndMessages(null);
            base_Handler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so getIntent inside onInitIntent sees the new intent; the status
        // hook is then posted again.
        setIntent(intent);
        onInitIntent();
        delayOnStatus();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    protected void onCreatePreImpl(Bundle savedInstanceState) {//在此方法中设置全屏模式
    }

    protected void onCreateImpl(Bundle savedInstanceState) {
        initWindowEnterAnim();
    }

    protected void setFullScreen(boolean fullScreen) {
        // Before onCreatePreImpl returns, only switching full screen on is handled, through
        // requestWindowFeature, which must precede setting content; passing false at that stage
        // does nothing.
        if (base_HasOnCreatePre) {
            setFullScreen_AfterCreatePre(fullScreen);
        } else {
            if (fullScreen) {
                setFullScreen_OnCreatePre();
            }
        }
    }

    public ImageLoader getImageLoader() {
        // Caches the library singleton on first use.
        if (m_imageLoader == null) m_imageLoader = ImageLoader.getInstance();
        return m_imageLoader;
    }

    public Handler getHandler() {
        if (base_Handler == null) base_Handler = new Handler();
        return base_Handler;
    }

    public void setTips(String content) {
        CustomToast.makeText(this, content, 2000).show();
    }

    public void setTips(@StringRes int content) {
        setTips(getResources().getString(content));
    }

    private void setFullScreen_OnCreatePre() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setFullScreen_AfterCreatePre(boolean fullScreen) {
        // Sets or clears FLAG_FULLSCREEN on the current attributes, writes them back, and toggles
        // FLAG_LAYOUT_NO_LIMITS together with it.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (fullScreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private void initBackgroundAnimator() {
        // Must run after onInitViews, because the background view exists only once the subclass
        // has set its content; layouts without it, or where it is not a FrameLayout, get no
        // animator.
        View backgroundView = findViewById(R.id.background);
        if (backgroundView != null && backgroundView instanceof FrameLayout) {
            isBackgroundAnimPaused = true;
            FrameLayout frameLayout = (FrameLayout) backgroundView;
            BaseBackgroundAnimator background = new BaseBackgroundAnimator(this);
            base_background = background;
            frameLayout.addView(background);
        }
    }
    private void pauseBackgroundAnimator() {
        if (base_background != null && !isBackgroundAnimPaused) {
            isBackgroundAnimPaused = true;
            base_background.onPause();
        }
    }
    private void resumeBackgroundAnimator() {
        if (base_background != null && isBackgroundAnimPaused) {
            isBackgroundAnimPaused = false;
            base_background.onResume();
        }
    }
}
