/*
 * Holds the mutable timing, size, spacing, colour, gravity and limit settings that MarqueeListView
 * reads on every tick; each setter returns this for chaining.
 */
package com.youku.shamigui.view.marquee;

import android.view.Gravity;

public class MarqueeParameters {

    /**
     * show and move durations
     */
    public int contentShow = 500;
    /**
     * Durations of the fade-in and slide phases, in the units of the timer's getTime; the top-list
     * shift time is derived from contentMove.
     */
    public int contentMove = 500;

    /**
     * text size in pixels
     */
    public int textSizeMin = 12;
    /**
     * A line's height is text size plus top and bottom margin and padding; the max size sets the
     * bottom slot, the min size the top-list slots.
     */
    public int textSizeMax = 20;

    /**
     * text margin in pixels
     */
    public int textMarginTop = 10;
    public int textMarginBottom = 10;
    public int textMarginLeft = 10;
    public int textMarginRight = 10;

    /**
     * text colors
     */
    public int textColorBase = 0x00000000;
    /**
     * Fade-in blends base to show; the slide blends show to move.
     */
    public int textColorShow = 0xFF000000;
    public int textColorMove = 0xFF000000;
    public int textColorHide = 0x00000000;
    /**
     * text padding in pixels
     */
    public int textPaddingTop = 0;
    public int textPaddingRight = 0;
    /**
     * Bottom padding is also set on each item's view when it is allocated.
     */
    public int textPaddingBottom = 0;
    public int textPaddingLeft = 0;
    /**
     * text gravity
     */
    public int textGravity = Gravity.LEFT;
    /**
     * item count in the top list beyond which the top list moves up
     */
    public int limit = -1;

    public MarqueeParameters setContentTime(int contentShow, int contentMove) {
        this.contentShow = contentShow;
        this.contentMove = contentMove;
        return this;
    }

    public MarqueeParameters setTextSize(int textSizeMin, int textSizeMax) {
        this.textSizeMin = textSizeMin;
        this.textSizeMax = textSizeMax;
        return this;
    }

    public MarqueeParameters setTextMargin(int textMarginLeft, int textMarginTop, int textMarginRight, int textMarginBottom) {
        this.textMarginLeft = textMarginLeft;
        this.textMarginTop = textMarginTop;
        this.textMarginRight = textMarginRight;
        this.textMarginBottom = textMarginBottom;
        return this;
    }

    public MarqueeParameters setTextColor(int colorBase, int colorShow, int colorMove, int colorHide) {
        this.textColorBase = colorBase;
        this.textColorShow = colorShow;
        this.textColorMove = colorMove;
        this.textColorHide = colorHide;
        return this;
    }

    public MarqueeParameters setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public MarqueeParameters setTextGravity(int textGravity) {
        this.textGravity = textGravity;
        return this;
    }

    /**
     * Arguments go left, top, right, bottom, the same order as View.setPadding.
     */
    public MarqueeParameters setPadding(int left, int top, int right, int bottom) {
        this.textPaddingTop = top;
        this.textPaddingRight = right;
        this.textPaddingBottom = bottom;
        this.textPaddingLeft = left;
        return this;
    }

}
