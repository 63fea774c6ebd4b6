/*
 * A FrameLayout that shows one child at a time by toggling visibility, keeping hidden children in
 * layout as INVISIBLE rather than GONE.
 */
package com.youku.shamigui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FlipperLayout extends FrameLayout {

    /**
     * store last status
     * set -1 to force update
     * */
    private int m_last = -1;

    public FlipperLayout(Context context) {
        super(context);
    }

    public FlipperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Indexes at or past getChildCount are ignored. While m_last is negative, every child is
     * walked and only index i is made visible, so a negative i hides them all. Otherwise only the
     * last shown child and the new one change, and nothing happens when i equals m_last.
     */
    public void setDisplayedChild(int i) {

        if(i < getChildCount()){
            View v;

            if(m_last < 0){
                int n = getChildCount();
                for (int idx = 0; idx < n; idx++) {
                    if ((v = getChildAt(idx)) != null) {
                        if (idx != i)
                            v.setVisibility(INVISIBLE);
                        else
                            v.setVisibility(VISIBLE);
                    }
                }

            }else if (m_last != i) {
                if ((v = getChildAt(m_last)) != null) {
                    v.setVisibility(INVISIBLE);
                }

                if (i >= 0)
                    getChildAt(i).setVisibility(VISIBLE);

                m_last = i;
            }
        }
    }
}
