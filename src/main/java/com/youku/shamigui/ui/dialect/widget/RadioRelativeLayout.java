/*
 * Makes a RelativeLayout act as one checkable option. The checked flag lives in a field, reaches
 * drawables through state_checked and is reported to a single listener; toggle only ever checks,
 * so only setChecked(false) clears it.
 */
package com.youku.shamigui.ui.dialect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A checkable RelativeLayout; like a radio button, toggle only checks it. Each change is
 * reported to the listener with this view's id and shown through the checked drawable state.
 */
public class RadioRelativeLayout extends RelativeLayout implements ICheckBase {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean mChecked = false;
    private ICheckedChangedListener mListener = null;

    public RadioRelativeLayout(Context context) {
        super(context);
    }

    public RadioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setCheckedChangedListener(ICheckedChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current state again returns early, so the listener hears only real changes
        // and a listener that sets the same state gets no repeat call.
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        // Rebuilds the drawable state so a background with a state_checked selector redraws.
        refreshDrawableState();
        if (mListener != null) {
            mListener.onCheckedChanged(this, getId(), checked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        if (!mChecked) {
            setChecked(true);
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is asked for so mergeDrawableStates has room for state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
