/*
 * Animates a stack of text lines inside a frame: each added string appears at the bottom slot,
 * fades in, then shrinks, recolours and slides up into a list of lines at the top, and once that
 * top list grows past the limit its lines shift up one slot and the first is hidden. addContent
 * allocates an invisible MarqueeItemView and, on its first call, starts a MarqueeAnimate timer
 * whose execute does all the work per tick. Each tick it decides whether the next item may start,
 * triggers moves by numeric status, then applies timestamped interpolation per status. Counters
 * shared by the view and the timer track how far the queue has got, and pushEnd lets execute
 * report onFinished and stop once every item is fully shown.
 */
package com.youku.shamigui.view.marquee;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youku.shamigui.ui.util.task.TimerTask;

import java.util.Iterator;
import java.util.LinkedList;

public class MarqueeListView extends FrameLayout {

    // paramter
    private static Interpolator sLinearInterpolator = new LinearInterpolator();
    private static Interpolator sAccelerateInterpolator = new AccelerateInterpolator(2);
    /**
     * Receives the show, shown and finished callbacks from execute; while null they are skipped.
     */
    private MarqueeListView.OnMarqueeListener mOnMarqueeListener = null;
    private Context mApplicationContext = null;
    /**
     * Read afresh on every tick, so edits through getMarqueeParameters or a call to
     * setMarqueeParameters affect an animation already running.
     */
    private MarqueeParameters mMarqueeParameters = new MarqueeParameters();
    /**
     * Created by the first addContent call and kept after cancel, so later addContent calls never
     * create a second timer.
     */
    private MarqueeAnimate mMarqueeAnimate = null;
    // views
    private TextView mLineHeightMax = null;
    /**
     * Two invisible children whose text sizes follow textSizeMin and textSizeMax; only initViews
     * and setMarqueeParameters touch them.
     */
    private TextView mLineHeightMin = null;

    // data
    private LinkedList<MarqueeItemView> mItems = new LinkedList<MarqueeItemView>();
    /**
     * Items sit in mItems in allocation order, so an item's index equals its list position and
     * execute can get items by the counters; Recycle nulls that slot and queues the item here.
     */
    private LinkedList<MarqueeItemView> mItemsRecycle = new LinkedList<MarqueeItemView>();
    private int mItemsCount = 0;
    private int mItemsCountLast = 0;    // items started showing
    private int mItemsCountShown = 0;   // items fully shown
    /**
     * mItemsTopList minus mItemsTopListShown is the list position of the first visible top-list
     * line, since lines leave the top list only from its front.
     */
    private int mItemsTopList = 0;      // items moved to the top list
    private int mItemsTopListShown = 0; // items currently in the top list
    /**
     * Set by pushEnd; until then the finish check in execute never passes.
     */
    private boolean mHasEnd = false;

    /**
     * Pins val to [min, max]; execute uses it to keep phase progress in 0..1, e.g. 600 elapsed of
     * a 500 phase gives 1.2, clamped to 1.
     */
    public static float clamp(float val, float min, float max) {
        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }
        return val;
    }

    /**
     * Blends each ARGB channel linearly from color0 at percent 0 to color1 at 1, then truncates;
     * e.g. 0x00000000 to 0xFF000000 at 0.5 gives alpha 127 (127.5 cut down).
     */
    public static int interpolateColor(int color0, int color1, float percent) {
        float background_alpha = Color.alpha(color0);
        float background_red = Color.red(color0);
        float background_green = Color.green(color0);
        float background_blue = Color.blue(color0);

        float foreground_alpha = Color.alpha(color1);
        float foreground_red = Color.red(color1);
        float foreground_green = Color.green(color1);
        float foreground_blue = Color.blue(color1);

        float delta_alpha = foreground_alpha * percent + background_alpha * (1.0f - percent);
        float delta_red = foreground_red * percent + background_red * (1.0f - percent);
        float delta_green = foreground_green * percent + background_green * (1.0f - percent);
        float delta_blue = foreground_blue * percent + background_blue * (1.0f - percent);

        return Color.argb((int) delta_alpha, (int) delta_red, (int) delta_green, (int) delta_blue);
    }

    /**
     * Linear blend from n to m, rounded half up for non-negative results; e.g. n 20, m 12, percent
     * 0.3 gives 14 + 3.6 + 0.5 = 18.1, so 18.
     */
    public static int interpolateSize(int n, int m, float percent) {
        return (int) (n * (1.0F - percent) + m * percent + 0.5F);
    }

    public MarqueeListView(Context context) {
        super(context);
        initViews(context);
    }

    public MarqueeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MarqueeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public MarqueeListView setOnMarqueeListener(MarqueeListView.OnMarqueeListener listener) {
        this.mOnMarqueeListener = listener;
        return this;
    }

    /**
     * Adds the two invisible TextViews before any item, so they come first in the frame's child
     * order.
     */
    private void initViews(Context context) {
        mApplicationContext = context;
        mLineHeightMin = new TextView(mApplicationContext);
        mLineHeightMax = new TextView(mApplicationContext);
        this.addView(mLineHeightMin);
        this.addView(mLineHeightMax);
        mLineHeightMin.setVisibility(View.INVISIBLE);
        mLineHeightMax.setVisibility(View.INVISIBLE);
        mLineHeightMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMarqueeParameters.textSizeMin);
        mLineHeightMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMarqueeParameters.textSizeMax);
    }

    /**
     * Queues a line: the item is added invisible and stays so until execute sees it enter status
     * 1. The handler is used only on the first call, when the timer is created and begun; later
     * handlers are ignored.
     */
    public MarqueeListView addContent(String content, Handler handler) {
        if (mMarqueeAnimate == null) {
            mMarqueeAnimate = new MarqueeAnimate();
            mMarqueeAnimate.mHandler = handler;
            mMarqueeAnimate.begin(0, 20);
        }
        MarqueeItemView item = Allocate();
        if (item != null) {
            item.setVisibility(INVISIBLE);
            item.setText(content);
            item.setGravity(mMarqueeParameters.textGravity);
        }
        return this;
    }

    /**
     * Closes the input; execute then calls onFinished and cancels itself on the first tick where
     * every allocated item has reached the shown state.
     */
    public MarqueeListView pushEnd() {
        mHasEnd = true;
        return this;
    }

    /**
     * Stops the timer if one was created; since the object is kept, addContent afterwards still
     * adds items but does not restart the animation.
     */
    public MarqueeListView cancel() {
        if (null != mMarqueeAnimate) {
            mMarqueeAnimate.cancel();
        }
        return this;
    }

    public MarqueeParameters getMarqueeParameters() {
        return mMarqueeParameters;
    }

    /**
     * Replaces the whole parameter object and resizes the hidden TextViews to the new min and max
     * sizes.
     */
    public MarqueeListView setMarqueeParameters(MarqueeParameters marqueeParameters) {
        this.mMarqueeParameters = marqueeParameters;
        mLineHeightMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMarqueeParameters.textSizeMin);
        mLineHeightMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMarqueeParameters.textSizeMax);
        return this;
    }

    /**
     * Called from execute: onNewItemShow on the first tick an item is in status 1, onNewItemShown
     * when its fade-in completes, onFinished once after pushEnd when all items are shown; index is
     * the allocation index.
     */
    public interface OnMarqueeListener {
        void onFinished();

        void onNewItemShow(int index);

        void onNewItemShown(int index);
    }

    /**
     * Counts every allocated item, including ones not yet started or shown.
     */
    public int getCount() {
        return mItemsCount;
    }

    /**
     * Takes the first recycled item if there is one, else creates one, then gives it index
     * mItemsCount, appends it to mItems and to the frame, and applies the bottom padding from the
     * parameters.
     */
    private MarqueeItemView Allocate() {
        MarqueeItemView item = mItemsRecycle.peekFirst();
        item = null == item ? new MarqueeItemView(mApplicationContext) : item;
        if (null != item) {
            item.setSize(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            item.setIndex(mItemsCount);
            item.setParent(this);
            mItems.add(item);
            mItemsCount++;
            this.addView(item);
            item.setPadding(0, 0, 0, mMarqueeParameters.textPaddingBottom);
        }
        return item;
    }

    /**
     * Clears the item's slot instead of removing it, so later items keep positions equal to their
     * indexes.
     */
    private void Recycle(MarqueeItemView item) {
        mItems.set(item.getIndex(), null);
        mItemsRecycle.add(item);
    }

    /**
     * Each execute runs its stages in order: finish check, gate for the next item, trigger the
     * last item's move, start a top-list shift, then animate every item by its status.
     * isMovingTopList keeps a second shift from starting until the running one has hidden its
     * first line.
     */
    private class MarqueeAnimate extends TimerTask {
        private boolean isMovingTopList = false;

        @Override
        public void execute() {
            MarqueeListView.OnMarqueeListener onMarqueeListener = MarqueeListView.this.mOnMarqueeListener;
            // Finishing needs closed input and every allocated item past its fade-in; items still
            // sliding do not delay it.
            if (mHasEnd && mItemsCount == mItemsCountShown) {
                if (null != onMarqueeListener) {
                    onMarqueeListener.onFinished();
                }
                this.cancel();
                return;
            }
            boolean hasNewItem = false;
            boolean hasItemsShown = true;
            boolean couldShownNewItem = false;
            boolean shouldMoveLastShownItem = false;
            boolean shouldMoveTopList = false;
            int parentHeight = MarqueeListView.this.getHeight();
            int itemsLimit = mMarqueeParameters.limit;
            int textSizeMax = mMarqueeParameters.textSizeMax;
            int textSizeMin = mMarqueeParameters.textSizeMin;
            int textMarginTop = mMarqueeParameters.textMarginTop;
            int textMarginBottom = mMarqueeParameters.textMarginBottom;
            int textMarginLeft = mMarqueeParameters.textMarginLeft;
            int textMarginRight = mMarqueeParameters.textMarginRight;
            MarqueeItemView item = null;
            // init loop condition vars
            {
                int idx;
                // check if has new item
                {
                    // New content exists when more items were allocated than have been started.
                    if (mItemsCount > mItemsCountLast) {
                        hasNewItem = true;
                    }
                }
                // check if top list to be moved
                {
                    // Once more lines sit in the top list than the limit allows, the top list must
                    // shift and no new item may start this tick.
                    if (mItemsTopListShown > itemsLimit) {
                        shouldMoveTopList = true;
                    }
                }
                // check if items can be shown
                {
                    // Scans only started items; if any is still in status 1 (fading in), the next
                    // one must wait, so only one line fades in at a time.
                    idx = 0;
                    Iterator<MarqueeItemView> iterator = mItems.iterator();
                    while (iterator.hasNext()) {
                        item = iterator.next();
                        if (idx >= mItemsCountLast) {
                            break;
                        }
                        int status = item.getStatus();
                        if (status == 1) {
                            hasItemsShown = false;
                            break;
                        }
                        idx++;
                    }
                }
            }
            if (hasNewItem && hasItemsShown && !shouldMoveTopList) {
                // With a started item, the next may start only once the last one has risen two
                // max-size lines above the bottom; e.g. defaults give a line of 20 + 10 + 10 = 40,
                // so with height 400 the last item's top must reach 320, while it starts at 360.
                if (mItemsCountLast > 0) {
                    MarqueeItemView lastItem = mItems.get(mItemsCountLast - 1);
                    if (lastItem.getTop() <= parentHeight
                            - (mMarqueeParameters.textSizeMax
                            + mMarqueeParameters.textMarginTop
                            + mMarqueeParameters.textMarginBottom
                            + mMarqueeParameters.textPaddingTop
                            + mMarqueeParameters.textPaddingBottom) * 2) {
                        couldShownNewItem = true;
                    } else {
                        couldShownNewItem = false;
                    }
                    shouldMoveLastShownItem = true;
                } else {
                    // The very first item starts at once and has no earlier item to push up.
                    couldShownNewItem = true;
                    shouldMoveLastShownItem = false;
                }
            }
            // check if last shown item move to top
            {
                // Only a last item in status 2 (fully shown) is told to goMove; the gap test above
                // passes once its top has risen far enough.
                if (shouldMoveLastShownItem) {
                    MarqueeItemView lastItem = mItems.get(mItemsCountLast - 1);
                    if (lastItem.mStatus == 2) {
                        lastItem.goMove();
                    }
                }
            }
            // check if has new item could be shown
            {
                if (couldShownNewItem) {
                    // mItemsCountLast is the position of the next unstarted item; advancing it
                    // marks that item started before the animation loop below sees it.
                    MarqueeItemView newItem = mItems.get(mItemsCountLast);
                    newItem.goShow();
                    mItemsCountLast++;
                }
            }
            // check if mItemsTopList should move
            {
                // Lines idx0 to idx1 - 1 are the visible top list; each gets goMoveTop with the
                // per-tick speed last recorded by the newest top-list line, and the flag blocks
                // re-entry until the shift ends.
                if (shouldMoveTopList && !isMovingTopList) {
                    isMovingTopList = true;
                    int idx0 = mItemsTopList - mItemsTopListShown; // first item of the top list
                    int idx1 = mItemsTopList; // end of the top list
                    int idx = 0;
                    item = mItems.get(mItemsTopList - 1);
                    int lastSpeed = item.speed;
                    Iterator<MarqueeItemView> iterator = mItems.iterator();
                    while (iterator.hasNext()) {
                        item = iterator.next();
                        if (idx >= idx0 && idx < idx1) {
                            item.goMoveTop(lastSpeed);
                        } else if (idx >= idx1) {
                            break;
                        }
                        idx++;
                    }
                }
            }
            {
                int idx = 0;
                // One timestamp per tick is shared by all items, so items that change state in the
                // same tick start their phases together.
                long timestamp = this.getTime();
                boolean exitTopMove = false;
                Iterator<MarqueeItemView> iterator = mItems.iterator();
                while (iterator.hasNext()) {
                    item = iterator.next();
                    // Entry actions run once, on the first tick an item is seen with a new status,
                    // and record that phase's start time.
                    if (item.mStatus != item.mLastStatus) {
                        item.mLastStatus = item.mStatus;
                        switch (item.mStatus) {
                            // Entering show: visible at full size, placed at the bottom slot,
                            // which is parent height minus one max-size line (400 - 40 = 360 with
                            // defaults).
                            case 1: // show
                            {
                                item.timestamp = timestamp;
                                item.setVisibility(View.VISIBLE);
                                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMax);
                                item.setTopMargin(parentHeight
                                        - (textSizeMax
                                        + textMarginTop
                                        + textMarginBottom
                                        + mMarqueeParameters.textPaddingTop
                                        + mMarqueeParameters.textPaddingBottom));
                                if (null != onMarqueeListener) {
                                    onMarqueeListener.onNewItemShow(item.getIndex());
                                }
                            }
                            break;
                            // Entering move repeats the bottom-slot placement so the slide starts
                            // from there.
                            case 3: // move
                            {
                                item.timestamp = timestamp;
                                item.setVisibility(View.VISIBLE);
                                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMax);
                                item.setTopMargin(parentHeight
                                        - (textSizeMax
                                        + textMarginTop
                                        + textMarginBottom
                                        + mMarqueeParameters.textPaddingTop
                                        + mMarqueeParameters.textPaddingBottom));
                            }
                            break;
                            case 5: // move top
                            {
                                item.timestamp = timestamp;
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    switch (item.mStatus) {
                        case 1: // show
                        {
                            // Fade-in progress; with contentShow 500 and 250 elapsed, percent is
                            // 0.5.
                            float percent = (float) (timestamp - item.timestamp) / mMarqueeParameters.contentShow;
                            percent = MarqueeListView.clamp(percent, 0, 1);
                            item.setTextColor(MarqueeListView.interpolateColor(mMarqueeParameters.textColorBase,
                                    mMarqueeParameters.textColorShow, percent));
                            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMax);
                            if (percent >= 1) {
                                // Reaching status 2 counts the item as fully shown, which the
                                // finish check and the last-item move read.
                                item.mStatus = 2; // shown
                                mItemsCountShown++;
                                if (null != onMarqueeListener) {
                                    onMarqueeListener.onNewItemShown(item.getIndex());
                                }
                            }
                        }
                        break;
                        case 3: // move
                        {
                            float percent = (float) (timestamp - item.timestamp) / mMarqueeParameters.contentMove;
                            percent = MarqueeListView.clamp(percent, 0, 1);
                            item.setTextColor(MarqueeListView.interpolateColor(mMarqueeParameters.textColorShow,
                                    mMarqueeParameters.textColorMove, percent));
                            item.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    MarqueeListView.interpolateSize(textSizeMax, textSizeMin, percent));

                            int top = MarqueeListView.interpolateSize(parentHeight
                                            - (textSizeMax
                                            + textMarginTop
                                            + textMarginBottom
                                            + mMarqueeParameters.textPaddingTop
                                            + mMarqueeParameters.textPaddingBottom),
                                    mItemsTopListShown
                                            * (textSizeMin
                                            + textMarginTop
                                            + textMarginBottom
                                            + mMarqueeParameters.textPaddingTop
                                            + mMarqueeParameters.textPaddingBottom), percent);
                            // speed keeps how many pixels the item rose this tick; the top-list
                            // shift passes the newest line's value to goMoveTop.
                            item.speed = item.getTop() - top;
                            item.setTopMargin(top);
                            if (percent >= 1) {
                                // Status 4 means resting in the top list; both counters grow, so
                                // the next mover targets the slot below.
                                item.mStatus = 4;
                                mItemsTopList++;
                                mItemsTopListShown++;
                            }
                        }
                        break;
                        case 5: // move top
                        {
                            // Time to move one small line at the average rate of the move phase,
                            // which covers parent height minus one large line minus limit small
                            // lines in contentMove; the arithmetic is integer, e.g. limit 3 gives
                            // 32 * 500 / (400 - 40 - 96) = 16000 / 264 = 60, and a zero divisor
                            // throws ArithmeticException.
                            float timerequire = (textSizeMin
                                    + textMarginTop
                                    + textMarginBottom
                                    + mMarqueeParameters.textPaddingTop
                                    + mMarqueeParameters.textPaddingBottom)
                                    * mMarqueeParameters.contentMove
                                    / (parentHeight
                                    - (textSizeMax
                                    + textMarginTop
                                    + textMarginBottom
                                    + mMarqueeParameters.textPaddingTop
                                    + mMarqueeParameters.textPaddingBottom)
                                    - (textSizeMin
                                    + textMarginTop
                                    + textMarginBottom
                                    + mMarqueeParameters.textPaddingTop
                                    + mMarqueeParameters.textPaddingBottom)
                                    * itemsLimit);
                            float percent = (float) (timestamp - item.timestamp) / timerequire;
                            percent = MarqueeListView.clamp(percent, 0, 1);
                            // idx0 is this line's slot in the visible top list (0 for the first)
                            // and idx1 the slot above, so each line rises by exactly one small
                            // line.
                            int idx0 = idx - (mItemsTopList - mItemsTopListShown);
                            int idx1 = idx0 - 1;
                            int top = MarqueeListView.interpolateSize((textSizeMin
                                            + textMarginTop
                                            + textMarginBottom
                                            + mMarqueeParameters.textPaddingTop
                                            + mMarqueeParameters.textPaddingBottom)
                                            * idx0,
                                    (textSizeMin
                                            + textMarginTop
                                            + textMarginBottom
                                            + mMarqueeParameters.textPaddingTop
                                            + mMarqueeParameters.textPaddingBottom)
                                            * idx1, percent);
                            item.setTopMargin(top);
                            if (percent >= 1) {
                                item.mStatus = 4;
                                // The first line moves to slot -1, above the view, so it is hidden
                                // and marks the end of this shift.
                                if (idx1 == -1) {
                                    item.setVisibility(INVISIBLE);
                                    exitTopMove = true;
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    idx++;
                }
                // One line has left the top list; clearing the flag lets a further shift start on
                // a later tick if the count still exceeds the limit.
                if (exitTopMove) {
                    mItemsTopListShown--;
                    isMovingTopList = false;
                }
            }
        }
    }

}
