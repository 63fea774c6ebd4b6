/*
 * A SwipeRefreshLayout subclass that adds nothing, giving the two constructors used from code and
 * from XML layouts.
 */
package com.youku.shamigui.ui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class CompatSwipeRefreshLayout extends SwipeRefreshLayout {

    public CompatSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CompatSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
