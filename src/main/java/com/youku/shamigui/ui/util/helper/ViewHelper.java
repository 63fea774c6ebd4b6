/*
 * Sets a view's size and its FrameLayout margins by changing its layout params and setting them
 * back on the view, which makes it lay out again.
 */
package com.youku.shamigui.ui.util.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Layout size and FrameLayout margins of a view; a view with no layout params gets FrameLayout ones.
 */
public class ViewHelper {

    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view with no params gets new FrameLayout ones; the width and height below are set in
        // both cases.
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
        }
        lp.width = width;
        lp.height = height;
        // Setting the params back, even the same object, is what makes the change take effect.
        view.setLayoutParams(lp);
    }

    public static class Frame {

        public static void setLeftMargin(View view, int left) {
            FrameLayout.LayoutParams lp = params(view);
            lp.leftMargin = left;
            view.setLayoutParams(lp);
        }

        public static void setTopMargin(View view, int top) {
            FrameLayout.LayoutParams lp = params(view);
            lp.topMargin = top;
            view.setLayoutParams(lp);
        }

        public static void setLeftTopMargin(View view, int left, int top) {
            FrameLayout.LayoutParams lp = params(view);
            lp.leftMargin = left;
            lp.topMargin = top;
            view.setLayoutParams(lp);
        }

        private static FrameLayout.LayoutParams params(View view) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                return (FrameLayout.LayoutParams) lp;
            }
            // Params of another kind are copied into FrameLayout ones keeping only width and
            // height, so margins can be set without a ClassCastException; with none, both sides
            // wrap content.
            return lp == null ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new FrameLayout.LayoutParams(lp);
        }
    }
}
