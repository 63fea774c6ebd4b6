/*
 * Runs a field of rising images: a timer-driven AnimateController moves every active item, moves
 * items that leave the top into a recycle pool, and allocates new ones from that pool or by
 * creating views. setParameters must come first, since every other step reads the
 * CommentParameters fields; init then fills the page with mTotalItems items at random heights, and
 * begin starts the ticks. mItems holds the animating views and mItemsRecycler the parked ones.
 * Views are never removed from the layout, only hidden and reused. Each allocation gets a new,
 * increasing index from mItemsCounter.
 */
package com.youku.shamigui.view.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.youku.shamigui.ui.util.helper.AutoFitHelper;
import com.youku.shamigui.ui.util.task.TimerTask;

import java.util.LinkedList;
import java.util.ListIterator;

public class CommentListView extends FrameLayout implements CommentItemView.OnStatusChangListener {
    // 存放所有正在执行动画的item
    private LinkedList<CommentItemView> mItems = null;
    // 回收利用的item
    private LinkedList<CommentItemView> mItemsRecycler = null;
    // 应用的上下文
    private Context mApplicationContext = null;
    // 参数信息
    private CommentParameters mCommentParameters = null;
    // 制作一个动画控制器
    public AnimateController mAnimateController = new AnimateController();

    /**
     * 构造函数
     * @param context
     */
    public CommentListView(Context context) {
        super(context);
        initView(context);
    }
    public CommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    public CommentListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 初始化视图
     * @param context
     */
    private void initView(Context context) {
        // The context is kept so Allocate can build more item views later.
        mApplicationContext = context;
        mItems = new LinkedList<>();
        mItemsRecycler = new LinkedList<>();
    }

    /**
     * 设置参数
     * @param commentParameters
     * @return
     */
    public CommentListView setParameters(CommentParameters commentParameters) {
        mCommentParameters = commentParameters;
        // The parameters get a reference back to this view.
        mCommentParameters.setListView(this);
        return this;
    }

    /**
     * 初始化动画位置
     */
    public void init() {
        // Items are created with fullscreen true, so each starts at a random height across the
        // page, and with timestamp 0, so their elapsed time is the timer's clock value.
        int j = (int) mCommentParameters.mTotalItems;
        for (int i=0; i<j; ++i) {
            mAnimateController.generateOne(true, 0, true);
        }
    }

    /**
     * 启动动画
     */
    public void begin() {
        mAnimateController.begin(100, 20);
    }

    /**
     * 取消动画
     */
    public void cancel() {
        mAnimateController.cancel();
    }

    /**
     * 当此项动画完成，超出屏幕后调用
     *
     * @param item
     */
    @Override
    public void onFinished(CommentItemView item) {
    }

    /**
     * 暂停
     */
    public void pause() {
        mAnimateController.pause();
    }

    /**
     * 恢复运行
     */
    public void resume() {
        mAnimateController.resume();
    }

    /**
     *  刷新背景
     */
    private void refreshBackground(CommentItemView itemView) {
        // 刷新背景
        int index = (int)(Math.random() * mCommentParameters.mDrawableReses.length);
        // Guards the case where the product rounds up to the array length; a non-empty array is
        // needed before any item is allocated.
        if (index >= mCommentParameters.mDrawableReses.length) {
            index = mCommentParameters.mDrawableReses.length - 1;
        }
        // A new image and alpha are chosen when a view is first created and again each time it is
        // recycled, so reused views look different.
        itemView.setImageResource(mCommentParameters.mDrawableReses[index]);
        // 刷新透明度
        itemView.setAlpha((float)(mCommentParameters.mMinAlpha + Math.random() * (mCommentParameters.mMaxAlpha - mCommentParameters.mMinAlpha)));
    }

    /**
     * 分配一个CommentItemView
     * @return CommentItemView
     */
    private CommentItemView Allocate() {
        CommentItemView itemView = null;
        // 从回收站中
        ListIterator<CommentItemView> listIterator = mItemsRecycler.listIterator();
        // Reuses the oldest parked view first; the recycled view already had clear and a new
        // background in Recycle.
        if (listIterator != null && listIterator.hasNext()) {
            itemView = listIterator.next();
            listIterator.remove();
        }
        // Only new views need the listener and adding to the layout; a recycled view is already a
        // child with the listener set.
        if (null == itemView) {
            itemView = new CommentItemView(mApplicationContext);
            itemView.hide();
            itemView.setOnStatusChangeListener(this);
            refreshBackground(itemView);
            addView(itemView);
        }
        // 同时设置编号
        mItems.add(itemView);
        // A non-negative index makes doAnimate move the view again after clear set it to -1.
        itemView.setIndex(mItemsCounter++);
        return itemView;
    }
    private int mItemsCounter = 0;

    /**
     * 回收
     * @param itemView
     * @return CommentListView
     */
    private CommentListView Recycle(CommentItemView itemView) {
        // Gives the next reuse a new image and alpha; clear then sets index -1 so the parked view
        // stops animating, hidden until reuse.
        refreshBackground(itemView);
        mItemsRecycler.add(itemView);
        itemView.clear();
        itemView.hide();
        return this;
    }

    /**
     * 动画控制类
     */
    public class AnimateController extends TimerTask {

        /**
         * 第一次执行标记
         */
        private boolean isFirstTime = true;
        /**
         * 上次生成的时间点
         */
        private float lastGenerateTimestamp = 0;

        public float getSecond() {
            long timestamp = getTime();
            // Converts the timer's millisecond value to seconds; e.g. 2345 ms gives 2 + 345 /
            // 1000.0f = 2.345.
            return timestamp / 1000 + timestamp%1000 / 1000.0f;
        }

        /**
         * 执行
         */
        @Override
        public void execute() {
            animate(getSecond());
            if (isFirstTime) {
                isFirstTime = false;
            }
        }

        /**
         * 动画执行
         */
        private void animate(float timestamp) {
            CommentItemView itemView = null;
            // 动画执行
            ListIterator<CommentItemView> listIterator = mItems.listIterator();
            if (listIterator != null) {
                while(listIterator.hasNext()) {
                    itemView = listIterator.next();
                    if (itemView != null) {
                        itemView.doAnimate(timestamp);
                        // Recycling is done here, by checking the position after the move, rather
                        // than in onFinished, which is empty.
                        if (itemView.isOverscroll()) {
                            listIterator.remove();
                            // 回收
                            Recycle(itemView);
                        }
                    }
                }
            }

            boolean requireGenerate = false;
            // On the first tick the generation clock starts at the current time, so no spawn
            // happens until a full mRate interval has passed.
            if (lastGenerateTimestamp == 0) {
                lastGenerateTimestamp = timestamp;
            }
            if (lastGenerateTimestamp != 0) {
                // With mRate 0.5 and the last spawn at 2.0 s, a tick at 2.4 s spawns nothing and a
                // tick at 2.5 s spawns one item and resets the clock.
                if (timestamp >= lastGenerateTimestamp + mCommentParameters.mRate) {
                    lastGenerateTimestamp = timestamp;
                    requireGenerate = true;
                }
            }

            if (mCommentParameters.mRate != 0) {
                // 生成
                if (requireGenerate) {
                    mAnimateController.generateOne(false, timestamp, false);
                }
            } else {
                // 生成一轮
                int j = mItemsRecycler.size();
                // The pool size is read once; each generateOne takes one view from the pool, so
                // this loop empties it and the item count stays constant.
                for (int i=0; i < j; ++i) {
                    mAnimateController.generateOne(false, timestamp, false);
                }
            }
        }

        /**
         * 生成
         * @param fullscreen 是否在全屏刷新
         * @param timestamp 时间戳
         * @param visible 初始是否可见
         */
        private void generateOne(boolean fullscreen, float timestamp, boolean visible) {
            // 生成随机的参数
            float height = (float)(mCommentParameters.mMinHeight + Math.random() * (mCommentParameters.mMaxHeight - mCommentParameters.mMinHeight) + 0.5f);
            // Items are square; height already carries a +0.5 offset and is left as a float.
            float width  = height;
            float x = 0;
            if (mCommentParameters.mChannels <= 0) {
                // Random centre between mMinX and mMaxX, shifted by half the width so x is the
                // left edge.
                x = mCommentParameters.mMinX + (float)(Math.random() * (mCommentParameters.mMaxX - mCommentParameters.mMinX)) - (width * 0.5f);
            } else {
                // The screen width is split into equal channels, and x is the left edge of the
                // chosen channel.
                int channelWidth = AutoFitHelper.sScreenWidthInPixel / mCommentParameters.mChannels;
                // Draws from one channel fewer than exist; the skip below then maps the draw
                // around mLastIndex so the same channel is not used twice in a row.
                int channelIndex = (int)(Math.random() * (mCommentParameters.mChannels - 1));
                if (channelIndex >= mCommentParameters.mChannels - 1) {
                    channelIndex = mCommentParameters.mChannels - 2;
                }
                // 避开上一次使用的通道
                if (channelIndex >= mLastIndex) {
                    ++channelIndex;
                }
                // E.g. 4 channels and a last channel of 1: draws 0, 1 and 2 become channels 0, 2
                // and 3.
                mLastIndex = channelIndex;
                x = channelWidth * channelIndex;
            }
            // Only used for the initial fill; timed spawns reset y to 0 below so they enter from
            // the bottom edge.
            float y = (float)(mCommentParameters.mTotalHeight * Math.random());
            float time = (float)(mCommentParameters.mMinTime + (Math.random() * (mCommentParameters.mMaxTime - mCommentParameters.mMinTime)));
            // The distance from just below the bottom to fully past the top is mTotalHeight +
            // height, so an item spawned at y 0 takes exactly time seconds to cross; e.g. 1000 +
            // 50 px over 5 s gives 210 px/s.
            float speed = (mCommentParameters.mTotalHeight + height) / time;

            if (!fullscreen) {
                y = 0;
            }

            CommentItemView itemView = Allocate();
            if (itemView != null) {
                itemView.initItem(x, y, width, height, mCommentParameters.mTotalHeight, speed, timestamp);
                if (visible) {
                    itemView.show();
                } else {
                    itemView.hide();
                }
            }
        }
        /**
         * Channel used by the previous channel-mode spawn, starting at channel 0.
         */
        private int mLastIndex = 0;
    }
}
