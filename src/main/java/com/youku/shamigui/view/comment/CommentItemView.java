/*
 * Keeps one floating image's motion state and places the view by its left and top margins, using a
 * y that counts upward from the bottom edge of a page of mTotalHeight px. initItem must run before
 * doAnimate, which sets mCurrentY = mY + (t - mTimeStamp) * mSpeedY on each tick. When the item
 * has risen fully past the top, doAnimate reports it to the listener once per tick and stops
 * moving it. clear resets the index to -1, which makes doAnimate a no-op until setIndex gives a
 * non-negative index again.
 */
package com.youku.shamigui.view.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.youku.shamigui.ui.util.helper.ViewHelper;

public class CommentItemView extends ImageView {
    // 时间点
    private float mTimeStamp = 0;
    // 原点
    private float mX = 0;
    private float mY = 0;
    // 尺寸
    private float mWidth = 0;
    private float mHeight = 0;
    // 总高度
    private float mTotalHeight = 0;
    // y轴的移动速度, 单位为px/s
    private float mSpeedY = 0;
    // 当前的坐标
    private float mCurrentY = 0;
    // 是否可见
    private boolean mVisible = false;
    /**
     * -1 means the item is parked; doAnimate only moves items whose index is zero or more.
     */
    private int mIndex = -1;

    /**
     * 构造函数
     * @param context
     */
    public CommentItemView(Context context) {
        super(context);
    }
    public CommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CommentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置编号
     */
    public CommentItemView setIndex(int index) {
        mIndex = index;
        return this;
    }

    /**
     * 获取编号
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * 清理
     */
    public void clear() {
        // mVisible and the listener are left as they are, so a cleared view keeps its current
        // visibility until hide or show is called.
        mIndex = -1;
        mX       = 0;
        mY       = 0;
        mWidth   = 0;
        mHeight  = 0;
        mTotalHeight = 0;
        mSpeedY  = 0;
        mCurrentY = 0;
        mTimeStamp = 0;
    }

    /**
     * 初始化
     * @param x      横坐标, 单位为px
     * @param y      起始纵坐标, 表示此单元的左上角纵坐标, 单位为px
     * @param width  宽, 单位为px
     * @param height 高, 单位为px
     * @param totalHeight 页面的总高度, 单位为px
     * @param speedY 纵坐标上的运动速率, 单位为px/s
     * @param timeStamp 起始时间点, 单位为s
     */
    public CommentItemView initItem(float x, float y, float width, float height, float totalHeight, float speedY, float timeStamp) {
        mX = x;
        mY = y;
        mCurrentY = y;
        mWidth = width;
        mHeight = height;
        mTotalHeight = totalHeight;
        mSpeedY = speedY;
        mTimeStamp = timeStamp;
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative sizes, e.g.
        // a width of 40.6 becomes 41.
        ViewHelper.setSize(this, (int)(mWidth + 0.5f), (int)(mHeight + 0.5f));
        // The top margin is the distance from the page top, so mCurrentY is flipped: with
        // mTotalHeight 1000 and y 0 the top margin is 1000 and the item sits just below the bottom
        // edge.
        ViewHelper.Frame.setLeftTopMargin(this, (int)(mX + 0.5f), (int) (mTotalHeight - mCurrentY + 0.5f));
        return this;
    }

    /**
     * 重设起始时间点
     * @param timeStamp 相对位移的起始时间点, 单位为s
     */
    public CommentItemView setTimestamp(float timeStamp) {
        mTimeStamp = timeStamp;
        return this;
    }

    /**
     * 检测是否已经超出屏幕范围
     * @return boolean
     */
    public boolean isOverscroll()
    {
        // True once the top margin mTotalHeight - mCurrentY is at or below -mHeight, i.e. the
        // whole item is above the top edge; e.g. total 1000 and height 50 give a limit of 1050.
        return mCurrentY >= mTotalHeight + mHeight;
    }

    /**
     * 由隐藏到显示
     */
    public CommentItemView show() {
        // The flag skips repeated setVisibility calls when the state does not change, since
        // doAnimate calls show on every tick.
        if (!mVisible) {
            mVisible = true;
            this.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * 由显示到隐藏
     */
    public CommentItemView hide() {
        if (mVisible) {
            mVisible = false;
            this.setVisibility(View.INVISIBLE);
        }
        return this;
    }

    /**
     * 执行动画
     * @param timeStamp
     */
    public CommentItemView doAnimate(float timeStamp)
    {
        if (mIndex >= 0) {
            show();
            // Position is computed from elapsed time, not accumulated per tick, so missed ticks do
            // not cause drift; e.g. mY 0, start 2 s, speed 210 px/s, at 4.5 s mCurrentY is 525.
            mCurrentY = mY + (timeStamp - mTimeStamp) * mSpeedY;
            // 检测越界
            if (isOverscroll()) {
                // The margin is not updated on this branch, so the view stays at its last in-range
                // position until the caller recycles it.
                if (mOnStatusChangListener != null) {
                    mOnStatusChangListener.onFinished(this);
                }
            } else {
                ViewHelper.Frame.setLeftTopMargin(this, (int)(mX + 0.5f), (int)(mTotalHeight - mCurrentY + 0.5f));
            }
        }
        return this;
    }

    private OnStatusChangListener mOnStatusChangListener = null;

    /**
     * 设置状态变化监听器
     * @param onListener
     * @return
     */
    public CommentItemView setOnStatusChangeListener(OnStatusChangListener onListener) {
        mOnStatusChangListener = onListener;
        return this;
    }

    /**
     * 状态变化监听器
     */
    public interface OnStatusChangListener {
        /**
         * 当此项动画完成, 超出屏幕后调用
         * @param item
         */
        void onFinished(CommentItemView item);
    }
}
