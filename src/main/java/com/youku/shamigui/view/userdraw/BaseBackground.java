/*
 * A FrameLayout with a drawable background and a CommentListView child, configured with fixed
 * parameters scaled from the screen size. begin, cancel, pause and resume only forward to the list
 * view and return this for chaining.
 */
package com.youku.shamigui.view.userdraw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.youku.shamigui.R;
import com.youku.shamigui.ui.util.helper.AutoFitHelper;
import com.youku.shamigui.view.comment.CommentListView;
import com.youku.shamigui.view.comment.CommentParameters;

public class BaseBackground extends FrameLayout {
    private boolean useMiniMode = false;
    private Context mApplicationContext = null;
    public CommentListView mListView = null;
    private CommentParameters mParameters = null;

    public BaseBackground(Context context) {
        super(context);
        this.initView(context);
    }

    public BaseBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public BaseBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView(context);
    }


    private void initView(Context context) {
        mApplicationContext = context;
        this.setBackgroundResource(R.drawable.base_background);
        // The list view is built with the stored context; its parameters are applied and init is
        // called before the constructor returns.
        addView(mListView = new CommentListView(mApplicationContext));

        mParameters = new CommentParameters();

        // Sizes are relative to the screen. With sScreenWidthInPixel at 1080, integer division
        // gives min 98 and max 154, and the x range below becomes 77 to 1003, half of max in from
        // each edge. The screen sizes are read at construction, so they must hold values before
        // this view is built.
        int total = 6;
        int min = AutoFitHelper.sScreenWidthInPixel / 11;
        int max = AutoFitHelper.sScreenWidthInPixel / 7;
        int mintime = 12;
        int maxtime = 12;
        float minalpha = 1f;
        float maxalpha = 1f;
        float rate = 2f;
        int channels = 4;
        // Min and max are equal for both time and alpha, so those two ranges act as fixed values.
        mParameters.setTotalItems(total)
                .setRangeHeight(min, max)
                .setRangeTime(mintime, maxtime)
                .setRate(rate)
                .setRangeX(max/2, AutoFitHelper.sScreenWidthInPixel - max/2)
                .setTotalSize(AutoFitHelper.sScreenWidthInPixel, AutoFitHelper.sScreenHeightInPixel)
                .setBackground(new int[] {R.drawable.flow_icon_huojian,
                        R.drawable.flow_icon_plane,
                        R.drawable.flow_icon_shamigui,
                        R.drawable.flow_icon_star
                })
                .setRangeAlpha(minalpha, maxalpha)
                .setChannels(channels);
        mListView.setParameters(mParameters);
        mListView.init();
    }

    /**
     *  开始启动动画
     */
    public BaseBackground begin() {
        mListView.begin();
        return this;
    }

    /**
     *  取消弹幕动画
     */
    public BaseBackground cancel() {
        mListView.cancel();
        return this;
    }

    /**
     *  暂停（切换app的全局暂停）弹幕动画
     */
    public BaseBackground pause() {
        mListView.pause();
        return this;
    }

    /**
     * 与pause对应,恢复暂停的动画
     */
    public BaseBackground resume() {
        mListView.resume();
        return this;
    }
}
