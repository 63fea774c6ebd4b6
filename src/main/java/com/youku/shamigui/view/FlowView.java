/*
 * A floating overlay that shows either a plain tip or a prompt with two buttons, and can shake
 * sideways. showTips and showSelect hide the whole view, swap which layer is visible, fill in text
 * and show it again; hide clears the callbacks and hides the view. Clicks on the root and the tip
 * window go through two fixed listeners that forward to callback fields, so each show can swap
 * handlers without re-registering. The shaker is a TimerTask that moves the root's left margin;
 * shake creates it and freeze drops it.
 */
package com.youku.shamigui.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.youku.shamigui.R;
import com.youku.shamigui.ui.util.helper.ViewHelper;
import com.youku.shamigui.ui.util.task.Task;
import com.youku.shamigui.ui.util.task.TimerTask;
import com.youku.shamigui.view.interfaces.IOnFinishedListener;

public class FlowView extends FrameLayout {

    private Context mApplicationContext = null;
    private View mRootView = null;
    private View mRootFlowTips = null;

    private View mLayerTipsOnly = null;
    private android.widget.TextView mCtrlTipsOnly_Tips = null;

    private View mLayerSelect = null;
    private android.widget.TextView mCtrlSelect_Tips = null;
    private android.widget.TextView mCtrlSelect_ButtonLeft = null;
    private android.widget.TextView mCtrlSelect_ButtonRight = null;

    /**
     * Both are registered once in initView and read the callback fields below at click time, so a
     * change to those fields takes effect on the next click.
     */
    private OnClickListener mRootOnClickListener = null;
    private OnClickListener mWindowOnClickListener = null;

    private OnClickListener mRootOnClickCallback = null;
    private OnClickListener mWindowOnClickCallback = null;

    private AnimateShaker mAnimateShaker = null;
    private Task mTipsTimer = null;

    public FlowView(Context context) {
        super(context);
        initView(context);
    }

    public FlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context ctx) {
        mApplicationContext = ctx;
        mRootView = LayoutInflater.from(ctx).inflate(R.layout.layout_flow_tips, this);

        mRootFlowTips = findViewById(R.id.gs_flowtips);

        mLayerTipsOnly = findViewById(R.id.gs_flowtips_tipsonly);
        // The tips-only layer is itself the TextView, so gs_flowtips_tipsonly must be a TextView
        // in the layout or this cast fails.
        mCtrlTipsOnly_Tips = (android.widget.TextView)mLayerTipsOnly;
        mLayerTipsOnly.setVisibility(View.INVISIBLE);

        mLayerSelect = findViewById(R.id.gs_flowtips_select);
        mCtrlSelect_Tips = (android.widget.TextView)findViewById(R.id.gs_flowtips_select_words);
        mCtrlSelect_ButtonLeft = (android.widget.TextView)findViewById(R.id.gs_flowtips_select_button_left);
        mCtrlSelect_ButtonRight = (android.widget.TextView)findViewById(R.id.gs_flowtips_select_button_right);
        mLayerSelect.setVisibility(View.INVISIBLE);

        mRootOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickListener listener = mRootOnClickCallback;
                if (listener != null)
                    listener.onClick(v);
            }
        };
        mWindowOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickListener listener = mWindowOnClickCallback;
                if (listener != null)
                    listener.onClick(v);
            }
        };

        // inflate with a parent returns the parent, so mRootView is this FlowView itself; the
        // inner gs_flowtips view gets the window listener.
        mRootView.setOnClickListener(mRootOnClickListener);
        mRootFlowTips.setOnClickListener(mWindowOnClickListener);

        setVisibility(INVISIBLE);
    }

    public void showTips(@StringRes int resId) {
        showTips(getContext().getResources().getString(resId));
    }

    public void showTips(@StringRes int resId, int msKeep, IOnFinishedListener callback) {
        showTips(getContext().getResources().getString(resId), msKeep, callback);
    }

    public void showTips(String tips) {
        showTips(tips, 0, null);
    }

    /**
     * Clears both click callbacks so a tip does not keep the handlers of an earlier selection. The
     * layers are switched while the whole view is hidden. When msKeep is 0 or less, the tip stays
     * until hide or another show; another show also drops an earlier tip's timer.
     */
    public void showTips(final String tips, final int msKeep, final IOnFinishedListener callback) {
        if(mTipsTimer != null) mTipsTimer.cancel();
        mRootOnClickCallback = null;
        mWindowOnClickCallback = null;

        setVisibility(INVISIBLE);

        mLayerTipsOnly.setVisibility(INVISIBLE);
        mLayerSelect.setVisibility(INVISIBLE);
        mCtrlTipsOnly_Tips.setText(tips);
        mLayerTipsOnly.setVisibility(VISIBLE);
        setVisibility(VISIBLE);

        if(msKeep >  0) {
            // Scheduled with beginDelay(msKeep); when it runs, it hides the view and then passes
            // this FlowView to callback.
            mTipsTimer = new Task() {
                @Override
                public void execute() {
                    hide();
                    IOnFinishedListener listener = callback;
                    if(listener != null)
                        listener.onFinished(FlowView.this);
                }
            }.beginDelay(msKeep);
        }
    }

    /**
     * The buttons get callbackLeft and callbackRight directly as their own listeners, while
     * callbackRoot and callbackWindow are stored for the forwarding listeners. An earlier tip's
     * timer is cancelled first, as in showTips.
     */
    public void showSelect(String tips, String selectLeft, String selectRight, OnClickListener callbackLeft, OnClickListener callbackRight, OnClickListener callbackRoot, OnClickListener callbackWindow) {
        if(mTipsTimer != null) mTipsTimer.cancel();
        mRootOnClickCallback = callbackRoot;
        mWindowOnClickCallback = callbackWindow;

        setVisibility(INVISIBLE);

        mLayerTipsOnly.setVisibility(INVISIBLE);
        mLayerSelect.setVisibility(INVISIBLE);
        mCtrlSelect_Tips.setText(tips);
        mCtrlSelect_ButtonLeft.setText(selectLeft);
        mCtrlSelect_ButtonLeft.setOnClickListener(callbackLeft);
        mCtrlSelect_ButtonRight.setText(selectRight);
        mCtrlSelect_ButtonRight.setOnClickListener(callbackRight);
        mLayerSelect.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /**
     * Leaves mTipsTimer alone; only the next show call cancels it.
     */
    public void hide() {
        mRootOnClickCallback = null;
        mWindowOnClickCallback = null;
        setVisibility(INVISIBLE);
    }

    /**
     * Builds the shaker on first use with 2% of the width as amplitude, 2 swings and a duration of
     * 300 as measured by getTime(); while one exists, it is reused.
     */
    public void shake() {
        if(mAnimateShaker == null)
            mAnimateShaker = new AnimateShaker(0.02f, 2, 300);
        if(mAnimateShaker != null)
            mAnimateShaker.begin(100, 20);
    }

    /**
     * Cancelling resets the left margin through AnimateShaker.cancel, and nulling the field makes
     * the next shake measure the width afresh.
     */
    public void freeze() {
        if(mAnimateShaker != null) {
            mAnimateShaker.cancel();
            mAnimateShaker = null;
        }
    }

    private class AnimateShaker extends TimerTask {
        private float mShakeRange = 0;
        private float mShakeOffset = -1;
        private float mShakeTimes = 2;
        private float mShakeTime = 500;
        private float mShakeDistTime = 0;
        public AnimateShaker(float shakeRange, int shakeTimes, int shakeTime) {
            mShakeRange = shakeRange;
            mShakeTimes = shakeTimes;
            mShakeTime = shakeTime;
        }
        @Override
        public void execute() {
            View v = mRootView;
            if(v != null) {
                // Computed once per shaker from the width at its first run; for example, a width
                // of 500 gives 10 px.
                if(mShakeOffset < 0) {
                    mShakeOffset = mShakeRange * v.getWidth();
                }
                float st = getTime();
                // Each of the mShakeTimes periods maps to one full sine turn. With duration 300
                // and 2 swings the period is 150. At st 112.5 the angle is 270 and sin is -1, so
                // with a 10 px amplitude the offset is (int)(-19.5) = -19; at angle 90 it is
                // (int)(0.5) = 0. The margin thus swings between about twice the amplitude to the
                // left and 0.
                if(st < mShakeTime) {
                    float times = (int) (st / (mShakeTime / mShakeTimes));
                    st = st - mShakeTime * times / mShakeTimes;
                    float angle = st / (mShakeTime / mShakeTimes) * 360;
                    float t = getTime();
                    double sh = Math.sin(Math.PI / 180 * angle);
                    int offset = (int)(sh * mShakeOffset + 0.5 - mShakeOffset);
                    ViewHelper.Frame.setLeftMargin(v, offset);
                } else {
                    // Past the duration, the shaker stops itself through freeze.
                    freeze();
                }
            }
        }
        /**
         * Resetting the margin here means both stop paths, timed or through freeze, put the view
         * back in place.
         */
        @Override
        public Task cancel() {
            super.cancel();
            View v = mRootView;
            if(v != null) {
                ViewHelper.Frame.setLeftMargin(v, 0);
            }
            return this;
        }
    }
}
