/*
 * Fills a FrameLayout with floating images that rise from the bottom of the screen to the top
 * while spinning, all driven by one repeating ValueAnimator held in Allocator. Each AnimView gets
 * a random start phase, a random horizontal position and a random image. On every tick, Allocator
 * passes the animator's current play time to every view, which adds its own offset, wraps the
 * result into the cycle and maps it to a vertical position and a rotation. Pausing saves each
 * view's wrapped time as its new offset and cancels the animator, so the restarted animator
 * continues each view from where it stopped.
 */
package com.youku.shamigui.ui.base;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youku.shamigui.R;
import com.youku.shamigui.ui.util.Util;

import java.util.LinkedList;
import java.util.Random;

public class BaseBackgroundAnimator extends FrameLayout {
    /**
     * Seeded from the clock and shared by every AnimView for its start phase, x position and image
     * choice.
     */
    private Random m_rand = null;
    private Allocator m_aloc = null;

    private int m_screen_width = 0;
    private int m_gadgets_count = 20;

    public BaseBackgroundAnimator(Context context) {
        super(context);
        initView(context);
    }

    public BaseBackgroundAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BaseBackgroundAnimator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void onPause() {
        m_aloc.pause();
    }
    public void onResume() {
        m_aloc.resume();
    }

    private void initView(Context context) {
        // One 48-second cycle, used both as the shared animator's duration and as the period each
        // view wraps its time into.
        long duration = 48 * 1000;

        m_aloc = new Allocator(duration);
        m_rand = new Random(System.currentTimeMillis());
        m_screen_width = Util.getScreenWidth(getContext());

        // Every view is sized to this drawable's intrinsic size, whichever image refresh later
        // picks.
        Drawable d = getResources().getDrawable(R.drawable.o);
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        for (int i = 0; i < m_gadgets_count; ++ i) {
            // alloc adds the view as a child, refresh picks its image, and initAnimator places it.
            AnimView view = m_aloc.alloc(getContext(), w,h)
                    .refresh();
                    view.initAnimator(duration, Util.getScreenWidth(getContext()), Util.getScreenHeight(getContext()), w, h);
        }
    }

    class AnimView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
        private int m_parent_width = 0, m_parent_height = 0, m_view_width = 0, m_view_height = 0;
        private Matrix m_matrix = new Matrix();
        /**
         * m_basepercent is the random start phase in [0, 1); m_playtime is that phase in ms, added
         * to the shared play time; m_playtime_last is the last wrapped time.
         */
        float m_basepercent = 0;
        long m_playtime = 0;
        long m_playtime_last = 0;
        long m_duration = 0;
        private @DrawableRes int[] m_drawables = new int[] {R.drawable.o, R.drawable.ooo, R.drawable.oooo, R.drawable.ooooo, R.drawable.oooooo, R.drawable.ooooooo};

        public AnimView(Context context) {
            super(context);
            initView(context);
        }

        public AnimView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        public AnimView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initView(context);
        }

        private void initView(Context context) {
        }

        public AnimView initAnimator(long duration, int pw, int ph, int w, int h) {
            m_parent_width = pw;
            m_parent_height = ph;
            m_view_width = w;
            m_view_height = h;

            m_basepercent = m_rand.nextFloat();
            m_duration = duration;
            m_playtime = (long) (duration * m_basepercent);
            setPlayTime(0);

            float xp = m_rand.nextFloat();
            // Keeps the view inside the width; for example pw 1080, w 80 and xp 0.5 give x 500.
            int x = (int) ((pw - w) * xp);
            Log.e("Background", "x : " + String.valueOf(xp));
            setTranslationX(x);
            // The MATRIX scale type is what lets the rotation set through setImageMatrix take
            // effect.
            setScaleType(ScaleType.MATRIX);
            return this;
        }

        public AnimView pause() {
            // The cancelled animator restarts at play time 0, so the last wrapped time as the new
            // offset resumes each view in place.
            m_playtime = m_playtime_last;
            return this;
        }
        public void setPlayTime(long ltime) {
            long t = ltime + m_playtime;
            // Folds t into one cycle; for example duration 48000, offset 12000 and play time 40000
            // give 52000, then 4000, so percent is about 0.083.
            while (t > m_duration) {
                t -= m_duration;
            }
            m_playtime_last = t;
            onAnimationUpdate(((float)m_playtime_last) / (float)m_duration);
        }
        public AnimView resume() {
            return this;
        }

        public AnimView refresh() {
            // nextFloat lies in [0, 1), so times 6 the index is 0 to 5 and always in range.
            setImageResource(m_drawables[(int) (m_rand.nextFloat() * m_drawables.length)]);
            return this;
        }

        public void onAnimationUpdate(float percent) {
            while (percent > 1) {
                percent -= 1;
            }

            // Percent 0 rests the view's bottom on the screen's bottom edge and percent 1 puts it
            // just above the top; the rotation makes two full turns per cycle, for example 60
            // degrees at 0.083.
            setTranslationY((int)(m_parent_height * (1 - percent) + 0.5f) - m_view_height);
            m_matrix.setRotate(360 * percent * 2, m_view_width / 2.0f, m_view_height / 2.0f);
            setImageMatrix(m_matrix);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            float percent = valueAnimator.getAnimatedFraction();
            onAnimationUpdate(percent);
        }
    }

    class Allocator implements ValueAnimator.AnimatorUpdateListener {
        /**
         * m_list is the pool of free views that alloc reuses first; m_total holds every view
         * created, and ticks and pause walk it.
         */
        LinkedList<AnimView> m_list = new LinkedList<>();
        LinkedList<AnimView> m_total = new LinkedList<>();
        private ValueAnimator m_animator = null;

        public Allocator(long duration) {
            m_animator = new ValueAnimator();
            // Repeats forever; only its play time is read, never the animated value.
            m_animator.setFloatValues(0, 1);
            m_animator.setDuration(duration);
            m_animator.setRepeatCount(ValueAnimator.INFINITE);
            m_animator.addUpdateListener(this);
        }

        public AnimView alloc(Context context, int w, int h) {
            AnimView ret = m_list.pollFirst();
            if (ret == null) {
                ret = new AnimView(context);
                m_total.push(ret);
                LayoutParams params = new LayoutParams(w, h);
                addView(ret, params);
            }
            return ret;
        }
        public void free(AnimView view) {
            m_list.push(view);
        }

        public void pause() {
            final int n = m_total.size();
            for (int i = 0; i < n; ++ i) {
                AnimView item = m_total.get(i);
                item.pause();
            }
            m_animator.cancel();
        }
        public void resume() {
            m_animator.start();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            final int n = m_total.size();
            for (int i = 0; i < n; ++ i) {
                AnimView item = m_total.get(i);
                // Each view gets the same shared time and applies its own offset.
                item.setPlayTime(valueAnimator.getCurrentPlayTime());
            }
        }
    }
}
