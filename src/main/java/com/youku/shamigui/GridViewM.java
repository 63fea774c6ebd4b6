package com.youku.shamigui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewM extends GridView {

    public GridViewM(Context context) {
        super(context);
    }

    public GridViewM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
