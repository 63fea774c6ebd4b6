/*
 * Animates bursts of icons that start at a point, ease toward a random midpoint, then rise and
 * leave toward the right edge. init() must be called first: it stores the Handler, creates the
 * random source and icon lists, loads two bitmaps, and starts a 30 ms loop that updates every
 * active icon. start() computes x, y and size ranges and launches num icons, each taken from a
 * free list or created and added as a child, then pushed onto the used list. An icon that finishes
 * moves back to the free list for reuse.
 */
package com.youku.shamigui.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youku.shamigui.R;

import java.util.LinkedList;
import java.util.Random;

public class FavView extends FrameLayout
{
	public FavView(Context context)
	{
		super(context);
	}

	public FavView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FavView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	private LinkedList<IconView> m_views_free = null;
	private LinkedList<IconView> m_views_used = null;
	Random m_random = null;
	Handler m_handler = null;
	Bitmap m_bitmap_niu = null;
	Bitmap m_bitmap_b = null;

	public void init(Handler handler)
	{
		m_handler = handler;
		if (m_random == null)
		{
			// Seeded from the clock, so each instance draws a different sequence.
			m_random = new Random(System.currentTimeMillis());
		}

		if (m_views_free == null)
		{
			m_views_free = new LinkedList<FavView.IconView>();
			m_views_used = new LinkedList<FavView.IconView>();
		}

		if (m_bitmap_niu == null)
		{
			m_bitmap_niu = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.niu)).getBitmap();
			m_bitmap_b = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.b)).getBitmap();
		}

		// The loop reposts itself on m_handler with no stop, so each further init() call starts
		// another loop.
		m_animation.run();
	}

	public int getSize()
	{
		// Width of the b bitmap; it is available only after init() has loaded it.
		return m_bitmap_b.getWidth();
	}

	public FavView start(int num, long duration, int sizeMin, int sizeMax,
			int x, int y,
			int left, int top, int width, int height,
			int container_width, int container_height)
	{
		m_x = x;
		m_y = y;
		m_left = left;
		m_top = top;
		m_width = width;
		m_height = height;
		
		long now = getTimstamp();
		// Only the local height is clamped to the container; m_height keeps the value as passed.
		if (height > container_height) {
			height = container_height;
		}
		int xMin = x;
		// The x range is cut at the container edge: x 300, width 200, container 400 gives xMax =
		// 300 + 100 = 400.
		int xMax = x + (x + width > container_width ? container_width - x : width);

		int sMin = sizeMin;
		int sMax = sizeMax;

		int yMin;
		int yMax;
		// Centres a band of the given height on y, pins it to the bottom if it would pass the
		// container, or starts it at 0 when y is above half the height. Height 200, y 500,
		// container 600: 100 + 500 = 600 is not above 600, so yMin 400, yMax 600.
		if (y >= height / 2)
		{
			if (height - height / 2 + y > container_height)
			{
				yMin = container_height - height;
				yMax = container_height;
			}
			else
			{
				yMin = y - height / 2;
				yMax = y + (height - height / 2);
			}
		}
		else
		{
			yMin = 0;
			yMax = height;
		}

		int delta = 0;
		for (int i = 0; i < num; ++i)
		{
			// stagger the icons 30 ms apart
			delta = i * 30;
			// Later icons get a start time in the future; their percent stays negative, so they
			// hold the start position at alpha 0 until their time comes.
			alloc().start(
					now + delta,
					now, duration,
					x, y,
					xMin, xMax,
					yMin, yMax,
					sMin, sMax,
					container_width, container_height);
		}

		return this;
	}
	
	private long getTimstamp() {
		return System.currentTimeMillis();
	}

	private float randNext()
	{
		return m_random.nextFloat();
	}

	private IconView alloc()
	{
		// Finished icons are reused before any new view is created.
		IconView view = m_views_free.pollFirst();
		if (view == null)
		{
			view = new IconView(getContext());
			addView(view);
			// The listener must be set: onUpdate only shows an icon and returns it to the free
			// list when one is present.
			view.setListener(m_listener);
		}
		view.setAlpha(0);
		return view;
	}

	private Runnable m_animation = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				IconView view = null;
				final long timestamp = getTimstamp();
				// Walks from the end because onUpdate may remove the current icon, which shifts
				// only entries already visited. Any exception is swallowed so the loop keeps
				// reposting.
				for (int n = m_views_used.size(), i = 0; n > i; --n)
				{
					view = m_views_used.get(n - 1);
					if (view != null)
					{
						view.onUpdate(timestamp);
					}
				}
			}
			catch (Exception e) {/* don't care */}
			m_handler.postDelayed(this, 30);
		}
	};

	private IAnimListener m_listener = new IAnimListener()
	{
		@Override
		public void onStart(IconView v)
		{
		}

		@Override
		public void onFinish(IconView v)
		{
		}
	};

	interface IAnim
	{
		public void setListener(IAnimListener l);

		public void start(
				long begin,
				long timestamp, long duration,
				int x, int y,
				int xMin, int xMax, int yMin, int yMax,
				int sMin, int sMax,
				int width, int height);

		public boolean onUpdate(long timestamp);
	}

	interface IAnimListener
	{
		void onStart(IconView view);

		void onFinish(IconView view);
	}

	private int m_left;
	private int m_top;
	private int m_width;
	private int m_height;
	private int m_x;
	private int m_y;

	class IconView extends ImageView implements IAnim
	{
		private int m_x, m_xMin, m_xMax, m_xMid;
		private int m_y, m_yMin, m_yMax, m_yMid;
		private int m_s, m_sMin, m_sMax;

		private int m_container_width;
		private int m_container_height;

		public IconView(Context context)
		{
			super(context);
			init();
		}

		public IconView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init();
		}

		public IconView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			init();
		}

		private IconView init()
		{
			setScaleType(ImageView.ScaleType.FIT_XY);
			return this;
		}

		public IconView setSize(int width, int height, Bitmap b)
		{
			getLayoutParams().width = width;
			getLayoutParams().height = height;
			setImageBitmap(b);
			return this;
		}

		public long m_start = 0;
		public long m_duration = 0;
		private IAnimListener m_listener = null;

		@Override
		public void setListener(IAnimListener listener)
		{
			m_listener = listener;
		}

		@Override
		public void start(long begin, long timestamp, long duration,
				int x, int y, int xMin, int xMax, int yMin, int yMax, int sMin,
				int sMax,
				int container_width, int container_height)
		{
			m_started = false;
			m_start = begin;
			m_duration = duration;
			m_x = x;
			m_y = y;
			m_xMin = xMin;
			m_xMax = xMax;
			m_yMin = yMin;
			m_yMax = yMax;
			m_sMin = sMin;
			m_sMax = sMax;
			m_container_width = container_width;
			m_container_height = container_height;
			initAnim();
			// push adds the icon at the front of the used list.
			m_views_used.push(this);
			onUpdate(timestamp);
		}

		private void initAnim()
		{
			// Size is rounded to a value in [sMin, sMax]: sMin 40, sMax 80 and a draw of 0.5 give
			// (int) 20.5 + 40 = 60.
			m_s = (int) ((m_sMax - m_sMin) * randNext() + 0.5F) + m_sMin;

			int bweihu = 0;
			// Either bitmap is chosen with equal odds.
			if (randNext() < 0.5F)
			{
				bweihu = 1;
			}

			setSize(m_s, m_s, (bweihu == 1) ? m_bitmap_b : m_bitmap_niu);

			// The midpoint lies between 1/8 and 3/8 of the x span past xMin: xMin 100, xMax 500
			// gives 50 + 0..100 + 100, that is 150 to 250.
			m_xMid = (m_xMax - m_xMin) / 8
					+ (int) ((m_xMax - m_xMin) / 4 * randNext() + 0.5F)
					+ m_xMin;

			m_yMid = (int) ((m_yMax - m_yMin) * randNext() + 0.5F) + m_yMin;
			Log.e("FavView", "xMid : " +String.valueOf(m_xMid));
		}

		private boolean m_started = false;

		// first half: decelerate towards the mid point; second half: accelerate up and off to the right
		private void onPercent(float percent)
		{
			Interpolator interpolator_d = m_interpolator_d_10;
			Interpolator interpolator_a = m_interpolator_a_10;
			// p runs 0 to 1 over the first half; p - 1 runs 0 to 1 over the second half.
			float p = percent / 0.5f;
			if (p <= 1f)
			{
				setTranslationY(m_y + (m_yMid - m_y) * interpolator_d.getInterpolation(p));
				setTranslationX(m_x + (m_xMid - m_x) * interpolator_d.getInterpolation(p));		

			}
			else
			{
				float p2 = interpolator_a.getInterpolation(p - 1f);
				// In the second half y moves from yMid to 0. x goes from xMid to 1.5 xMid, then on
				// to the container width: xMid 200 and width 400 give 300 at p2 0.5 and 400 at p2
				// 1.
				setTranslationY(0f + (m_yMid + 0) * (1f - p2));
				if (p2 <= 0.5f) {
					setTranslationX(m_xMid * (1.0f + p2));
				} else {
					setTranslationX(m_xMid * 1.5f + (m_container_width - m_xMid * 1.5f) * (p2 - 0.5f) * 2f);
				}
			}
		}

		@Override
		public boolean onUpdate(long timestamp)
		{
			// Negative before the icon's start time and 1 or more once its duration has passed;
			// the value given to onPercent is clamped to [0, 1].
			final float percent = (float) (timestamp - m_start) / m_duration;
			boolean stop = false;
			if (percent >= 1)
			{
				stop = true;
			}

			if (m_listener != null && !m_started && percent >= 0)
			{
				m_started = true;
				setAlpha(1.0f);
				m_listener.onStart(this);
			}

			onPercent(percent < 0 ? 0 : (percent > 1 ? 1 : percent));

			// Finishing also needs the listener; the icon is hidden and moved from the used list
			// to the free list.
			if (stop && m_listener != null)
			{
				setAlpha(0);
				m_views_used.remove(this);
				m_views_free.push(this);
				m_listener.onFinish(this);
			}
			return stop;
		}
	}

	private DecelerateInterpolator m_interpolator_d_20 = new DecelerateInterpolator(2.0f);
	private DecelerateInterpolator m_interpolator_d_15 = new DecelerateInterpolator(1.5f);
	private DecelerateInterpolator m_interpolator_d_10 = new DecelerateInterpolator(1.0f);

	private AccelerateInterpolator m_interpolator_a_20 = new AccelerateInterpolator(2.0f);
	private AccelerateInterpolator m_interpolator_a_15 = new AccelerateInterpolator(1.5f);
	private AccelerateInterpolator m_interpolator_a_10 = new AccelerateInterpolator(1.0f);

}
