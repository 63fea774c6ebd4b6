/*
 * A TextView whose text size comes from AutoFitAttrs. It parses the XML attributes with
 * WRAP_CONTENT defaults, registers with the current BaseActivity and applies the width and height
 * through ViewHelper at construction. The text size is set only when requestAutoFit runs.
 */
package com.youku.shamigui.view.userdraw;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youku.shamigui.ui.util.helper.InfoCache;
import com.youku.shamigui.ui.util.helper.ViewHelper;

/**
 * 自适应的TextView，可以指定文字大小
 * 当前activity是BaseActivity时，会注册到它的自适应列表中
 */
public class AutoFitTextView extends TextView implements IAutoFit {
    private Context mApplicationContext = null;
    private AutoFitAttrs mAutoFitAttrs = null;

    public AutoFitTextView(Context context) {
        super(context);
        initView(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        mApplicationContext = context;
        mAutoFitAttrs = new AutoFitAttrs()
                .setDefaultWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setDefaultHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .parseAttrs(context, attrs)
                .initAttrs();
        // Registration needs InfoCache.sCurrentActivity to be a BaseActivity at construction time;
        // otherwise the activity never applies this view's text size.
        this.registerAutoFit();
        ViewHelper.setSize(this, (int)mAutoFitAttrs.afWidth, (int)mAutoFitAttrs.afHeight);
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
    public void requestAutoFit() {
        // COMPLEX_UNIT_PX treats afTextSize as raw pixels, so no density scaling is added here.
        // The size is applied even when the XML gave no afTextSize.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAutoFitAttrs.afTextSize);
    }
}
