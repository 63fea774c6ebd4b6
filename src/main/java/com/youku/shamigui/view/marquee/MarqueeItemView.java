package com.youku.shamigui.view.marquee;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youku.shamigui.ui.util.helper.ViewHelper;

/**
 * One line of MarqueeListView. The list's timer reads and advances mStatus (see its status codes);
 * the go* methods request the next phase.
 */
public class MarqueeItemView extends TextView {
    public int mStatus = 0;
    public int mLastStatus = 0;
    public int speed = 0;
    public long timestamp = 0;
    private int mIndex = 0;
    private MarqueeListView mParent = null;

    public MarqueeItemView(Context context) {
        super(context);
    }

    public void setSize(int width, int height) {
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setParent(MarqueeListView parent) {
        mParent = parent;
    }

    public int getStatus() {
        return mStatus;
    }

    public void goShow() {
        mStatus = 1;
    }

    public void goMove() {
        mStatus = 3;
    }

    /**
     * lastSpeed is the pace the scroll starts at.
     */
    public void goMoveTop(int lastSpeed) {
        speed = lastSpeed;
        mStatus = 5;
    }

    public void setTopMargin(int top) {
        ViewHelper.Frame.setTopMargin(this, top);
    }
}
