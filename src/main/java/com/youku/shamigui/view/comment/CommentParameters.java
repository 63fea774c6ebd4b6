/*
 * Holds the settings CommentListView reads directly as public fields: item count, page size, size
 * and timing ranges, spawn interval, alpha range, channel count and the image resources. Setters
 * return this so calls can be chained, and nothing checks that a minimum is below its maximum.
 * Each random value is drawn as min + random * (max - min).
 */
package com.youku.shamigui.view.comment;

import android.support.annotation.DrawableRes;

public class CommentParameters {
    public CommentListView mListView = null;
    /**
     * Stored as a float but used as a whole-number count when init fills the page.
     */
    public float mTotalItems = 0;
    public float mTotalWidth = 0;
    /**
     * Page height in px; used as the vertical travel range and as the source of the initial random
     * y.
     */
    public float mTotalHeight = 0;
    public float mMinHeight = 0;
    public float mMaxHeight = 0;
    /**
     * Range in seconds for how long a spawned item takes to cross from the bottom edge to fully
     * past the top.
     */
    public float mMinTime = 0;
    public float mMaxTime = 0;
    /**
     * Range for an item's horizontal centre, used only when mChannels is zero or less.
     */
    public float mMinX = 0;
    public float mMaxX = 0;
    public float mRate = 0;
    public float mMinAlpha = 0;
    public float mMaxAlpha = 1.0f;
    /**
     * Zero or less places items anywhere in mMinX..mMaxX; a positive value places them in equal
     * screen-width slots, so consecutive spawns avoid the same slot.
     */
    public int mChannels = 0;
    /**
     * Must hold at least one drawable id before any item is created, because a random entry is
     * picked for each new or recycled view.
     */
    @DrawableRes
    public int[] mDrawableReses = null;

    public CommentParameters() {
    }

    /**
     * Sets only the ranges and rate; size, item count, images and channels need their own setters.
     */
    public CommentParameters(int minHeight, int maxHeight, int minTime, int maxTime, int minX, int maxX, float rate) {
        this.setRangeHeight(minHeight, maxHeight);
        this.setRangeTime(minTime, maxTime);
        this.setRangeX(minX, maxX);
        this.setRate(rate);
    }

    /**
     * 设置通道数
     * @param channels
     * @return CommentParameters
     */
    public CommentParameters setChannels(int channels) {
        mChannels = channels;
        return this;
    }

    /**
     * 设置透明度范围
     * @param minAlpha
     * @param maxAlpha
     * @return
     */
    public CommentParameters setRangeAlpha(float minAlpha, float maxAlpha) {
        mMinAlpha = minAlpha;
        mMaxAlpha = maxAlpha;
        return this;
    }

    /**
     * 设置背景
     * @param drawableReses
     * @return
     */
    public CommentParameters setBackground(@DrawableRes int[] drawableReses) {
        mDrawableReses = drawableReses;
        return this;
    }

    /**
     * 设置弹幕总数
     */
    public CommentParameters setTotalItems(int totalItems) {
        mTotalItems = totalItems;
        return this;
    }

    /**
     * 设置总的尺寸
     * @param totalWidth 总宽
     * @param totalHeight 总高
     */
    public CommentParameters setTotalSize(int totalWidth, int totalHeight) {
        mTotalWidth = totalWidth;
        mTotalHeight = totalHeight;
        return this;
    }

    /**
     * 设置高度范围
     * @param minHeight 最小高度
     * @param maxHeight 最大高度
     */
    public CommentParameters setRangeHeight(int minHeight, int maxHeight) {
        mMinHeight = minHeight;
        mMaxHeight = maxHeight;
        return this;
    }

    /**
     * 设置时间范围
     * @param minTime 最小时间
     * @param maxTime 最大时间
     */
    public CommentParameters setRangeTime(float minTime, float maxTime) {
        mMinTime = minTime;
        mMaxTime = maxTime;
        return this;
    }

    /**
     * 设置横坐标的范围
     * @param minX 最小横坐标
     * @param maxX 最大横坐标
     */
    public CommentParameters setRangeX(int minX, int maxX) {
        mMinX = minX;
        mMaxX = maxX;
        return this;
    }

    /**
     * 设置生成新项的时间间隔，单位为s，0表示每次都补足所有已回收的项
     * @param rate
     */
    public CommentParameters setRate(float rate) {
        mRate = rate;
        return this;
    }

    /**
     * 设置列表视图
     * @param listView
     * @return CommentParameters
     */
    public CommentParameters setListView(CommentListView listView) {
        // Called by CommentListView.setParameters, so the parameters point back to the view that
        // uses them.
        mListView = listView;
        return this;
    }
}
