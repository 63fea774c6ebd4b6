/*
 * Shows text or a custom view as a TYPE_TOAST window added directly through the WindowManager, and
 * removes it after a chosen number of milliseconds. makeText builds an instance holding the
 * application context and preset window parameters. Setters change the text, duration, animation
 * or view, and show() inflates a default text view if none was set, adds it across the top of the
 * screen and posts a timed removal on a Handler.
 */
package com.youku.shamigui.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.youku.shamigui.R;

public class CustomToast
{

	/** Show the view or text notification for a long period of time. */
	public static final int LENGTH_LONG = 3500;
	/** Show the view or text notification for a short period of time. */
	public static final int LENGTH_SHORT = 2000;

	private Handler mHandler;
	private Context mContext;

	private WindowManager.LayoutParams mWindowParams;
	private WindowManager mWindowManager;
	private View toastView;

	private int animStyleId = android.R.style.Animation_Toast;
	/**
	 * Milliseconds before removal, passed straight to postDelayed; 0 schedules removal with no
	 * delay, and LENGTH_LONG keeps the view for 3.5 s.
	 */
	private int duration = 0;
	private String mToastContent = "";

	private CustomToast(Context context)
	{
		final Context appContext = context.getApplicationContext();
		// Falls back to the given context when getApplicationContext() returns null.
		mContext = appContext != null ? appContext : context;
		mWindowManager = (WindowManager) mContext.getSystemService(
				Context.WINDOW_SERVICE);
		init();
	}

	@SuppressLint("InflateParams")
	private View getDefaultToastView()
	{
		// Inflating with a null parent ignores the root's XML layout params; the window params
		// size the view instead.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.toast_custom, null);
		// The layout must contain a TextView with id android.R.id.text1, or setText fails on a
		// null view.
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(mToastContent);
		textView.setGravity(Gravity.TOP
				| Gravity.FILL_HORIZONTAL);
		textView.setFocusable(false);
		textView.setClickable(false);
		textView.setFocusableInTouchMode(false);
		return view;
	}

	private void init()
	{
		mWindowParams = new WindowManager.LayoutParams();
		// Not focusable and not touchable, so key and touch input go to the windows beneath; the
		// screen stays on while the toast shows.
		mWindowParams.flags = 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		mWindowParams.alpha = 1f;
		mWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
		mWindowParams.format = PixelFormat.TRANSPARENT;
		mWindowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		
		mWindowParams.packageName = mContext.getPackageName();
		mWindowParams.windowAnimations = animStyleId;
		mWindowParams.y = 0;
	}

	public static CustomToast makeText(Context context, int resId, int duration)
	{
		CustomToast toast = new CustomToast(context);
		toast.setDuration(duration);
		toast.setContent(context.getString(resId));
		return toast;
	}

	public static CustomToast makeText(Context context, String text, int duration)
	{
		CustomToast toast = new CustomToast(context);
		toast.setDuration(duration);
		toast.setContent(text);
		return toast;
	}

	public void removeView()
	{
		// Only acts while the view has a parent, and also drops the pending timed removal so it
		// cannot fire later.
		if (toastView != null && toastView.getParent() != null)
		{
			mWindowManager.removeView(toastView);
			mHandler.removeCallbacks(timerRunnable);
		}
	}

	private final Runnable timerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			removeView();
		}
	};

	public CustomToast setAnimation(int animStyle)
	{
		animStyleId = animStyle;
		mWindowParams.windowAnimations = animStyleId;
		return this;
	}

	public CustomToast setContent(String text)
	{
		mToastContent = text;
		return this;
	}

	public CustomToast setDuration(int duration)
	{
		this.duration = duration;
		return this;
	}

	public CustomToast setView(View view)
	{
		this.toastView = view;
		return this;
	}

	public void show()
	{
		// Removing first lets show() run again on the same instance without adding a view that is
		// already attached.
		removeView();
		if (toastView == null)
		{
			toastView = getDefaultToastView();
		}
		// Resolves the relative gravity against the view's layout direction before the window is
		// added.
		mWindowParams.gravity = GravityCompat.getAbsoluteGravity(
				Gravity.TOP | Gravity.FILL_HORIZONTAL,
				ViewCompat.getLayoutDirection(toastView));
		removeView();
		mWindowManager.addView(toastView, mWindowParams);

		if (mHandler == null)
		{
			// new Handler() binds to the calling thread's Looper, so show() needs a thread with
			// one, and the removal runs on that thread.
			mHandler = new Handler();
		}
		mHandler.postDelayed(timerRunnable, duration);
	}

}
