/*
 * A FrameLayout whose size and position come from AutoFitAttrs. At construction it parses the XML
 * attributes with MATCH_PARENT defaults, registers itself with the current BaseActivity and sets
 * layout params. onMeasure then forces any positive width or height. requestAutoFit, called by the
 * activity, applies x and y as left and top margins.
 */
package com.youku.shamigui.view.userdraw;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.youku.shamigui.ui.util.helper.InfoCache;
import com.youku.shamigui.ui.util.helper.ViewHelper;

/**
 * 自适应的FrameLayout，可以指定宽度、高度、x方向和y方向
 * 宽度和高度在测量时生效，x方向和y方向在调用requestAutoFit时通过margin设置
 */
public class AutoFitFrameLayout extends FrameLayout implements IAutoFit {
    private Context mApplicationContext = null;
    private AutoFitAttrs mAutoFitAttrs = null;



    public AutoFitFrameLayout(Context context) {
        super(context);
        initView(context, null);
    }

    public AutoFitFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public AutoFitFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoFitFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        mApplicationContext = context;
        mAutoFitAttrs = new AutoFitAttrs()
                .setDefaultWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setDefaultHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .parseAttrs(context, attrs)
                .initAttrs();
        // Registration depends on InfoCache.sCurrentActivity, which BaseActivity sets before
        // inflating layouts. A view built outside a BaseActivity is not registered, and gets no
        // margins unless requestAutoFit is called on it directly.
        registerAutoFit();
        // When the view is inflated as a child, the parent's addView replaces these params with
        // ones generated from the XML, so onMeasure is what actually enforces the size.
        this.setLayoutParams(new ViewGroup.LayoutParams((int)mAutoFitAttrs.afWidth, (int)mAutoFitAttrs.afHeight));

    }

    /**
     *  在新建的view注册到父activity的参数自适应列表中
     */
    private void registerAutoFit() {
        if(InfoCache.sCurrentActivity != null && InfoCache.sCurrentActivity instanceof BaseActivity) {
            BaseActivity currentActivity = (BaseActivity) InfoCache.sCurrentActivity;
            currentActivity.registerAutoFit(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        // A converted size of 0 or less, such as -1 (the value of MATCH_PARENT), keeps the
        // parent's size and mode. A positive one, e.g. 300, becomes EXACTLY 300 whatever the
        // parent asked for.
        if((int) mAutoFitAttrs.afWidth > 0) {
            widthSize = (int) mAutoFitAttrs.afWidth;
            widthMode = View.MeasureSpec.EXACTLY;
        }
        if((int) mAutoFitAttrs.afHeight > 0) {
            heightSize = (int) mAutoFitAttrs.afHeight;
            heightMode = View.MeasureSpec.EXACTLY;
        }
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthSize, widthMode), View.MeasureSpec.makeMeasureSpec(heightSize, heightMode));
    }

    /**
     * 根据设置的x和y，调整左边距和上边距
     */
    @Override
    public void requestAutoFit() {
        // Only coordinates present in the XML are applied; an absent afX or afY leaves that margin
        // as the layout set it.
        if(mAutoFitAttrs.hasY) {
            ViewHelper.Frame.setTopMargin(this, (int) mAutoFitAttrs.afY);
        }
        if(mAutoFitAttrs.hasX) {
            ViewHelper.Frame.setLeftMargin(this, (int) mAutoFitAttrs.afX);
        }
    }
}
