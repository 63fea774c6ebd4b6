/*
 * An abstract FrameLayout whose constructors all store the context and then hand off to onInitView
 * for subclass setup.
 */
package com.youku.shamigui.view.userdraw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 所有Layer junior class 的 base class.
 */
public abstract class BaseLayer extends FrameLayout {

    protected Context mApplicationContext = null;


    public BaseLayer(Context context) {
        super(context);
        initView(context);
    }


    public BaseLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    public BaseLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mApplicationContext = context;
        // onInitView runs inside the superclass constructor, before subclass field initializers,
        // so a subclass must not rely on its own fields there.
        onInitView(mApplicationContext);
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void onInitView(Context context);

}
