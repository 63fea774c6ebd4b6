package com.youku.shamigui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ViewPagerM extends ViewPager {

    public ViewPagerM(Context context) {
        super(context);
    }

    public ViewPagerM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
