/*
 * Caches the screen's pixel size, density and dpi in static fields, and converts between dip,
 * pixels and design-width coordinates using those fields. Both public init methods go through
 * initScreenSizeInPixelImpl2, which reads DisplayMetrics from the activity's default display. The
 * other paths read the size from the Display first but end in the same metrics read, which
 * overwrites width and height. The conversion methods use the fields as they stand, so calling
 * them before init uses density 1.0 and width 0.
 */
package com.youku.shamigui.ui.util.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class AutoFitHelper 
{
	public static int sScreenWidthInPixel = 0;
	public static int sScreenHeightInPixel = 0;
	
	/**
	 * Defaults to 1.0 so that dip2pixel and pixel2dip stay defined before init; zero here would
	 * make pixel2dip divide by zero.
	 */
	public static float sScreenDensity = 1.0f;
	public static int sScreenDensityDpi = 1;
	public static float sScreenXDpi = 0.0f;
	public static float sScreenYDpi = 0.0f;

	/**
	 * Takes the activity from InfoCache, so InfoCache.setCurrent must run first; a null activity
	 * throws NullPointerException, since nothing here catches it.
	 */
	public static void initAutoFitHelper()
	{
		initScreenSizeInPixelImpl2(InfoCache.sCurrentActivity);
	}
	
	public static void initAutoFitHelper(Activity activity)
	{
		initScreenSizeInPixelImpl2(activity);
	}
	
	//method 0: get width, height from window manager. 
	@SuppressWarnings({ "deprecation" })
	private static void initScreenSizeInPixelImpl0(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		initScreenSizeInPixelImpl_fromDisplay(display);
	}

	//method 1: get width, height from system's window service. 
	@SuppressWarnings({ "deprecation" })
	private static void initScreenSizeInPixelImpl1(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		initScreenSizeInPixelImpl_fromDisplay(display);
	}
	
	//method 2: get width, height from DisplayMetrics impl.
	@SuppressWarnings({ "deprecation" })
	private static void initScreenSizeInPixelImpl2(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		initDisplayMetricsImpl_fromDisplay(display);
	}
	
	private static void initScreenSizeInPixelImpl_fromDisplay(Display display)
	{
		// HONEYCOMB_MR2 is API 13, where Display.getSize first appears; older versions fall back
		// to the deprecated getWidth and getHeight.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) 
		{
			initScreenSizeInPixelImpl_fromDisplay_pre13(display);
		}
		else
		{
			initScreenSizeInPixelImpl_fromDisplay_post13(display);
		}
	}
	
	@SuppressWarnings({ "deprecation" })
	private static void initScreenSizeInPixelImpl_fromDisplay_pre13(Display display)
	{
		sScreenWidthInPixel = display.getWidth();
		sScreenHeightInPixel = display.getHeight();
		// The metrics read replaces the width and height just stored with DisplayMetrics
		// widthPixels and heightPixels.
		initDisplayMetricsImpl_fromDisplay(display);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static void initScreenSizeInPixelImpl_fromDisplay_post13(Display display)
	{
		Point size = new Point();
		display.getSize(size);
		sScreenWidthInPixel = size.x;
		sScreenHeightInPixel = size.y;
		initDisplayMetricsImpl_fromDisplay(display);
	}
	
	private static void initDisplayMetricsImpl_fromDisplay(Display display)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		sScreenWidthInPixel = metrics.widthPixels;
		sScreenHeightInPixel = metrics.heightPixels;
		sScreenDensity=metrics.density;
		sScreenDensityDpi=metrics.densityDpi;
		sScreenXDpi=metrics.xdpi;
		sScreenYDpi=metrics.ydpi;
	}
	
	public static int dip2pixel(float dip)
	{
		// Rounds by adding 0.5 before truncation: density 2.0 and 10 dip give 20.5, which becomes
		// 20; density 1.5 and 3 dip give 5.0, which becomes 5.
		return (int) (sScreenDensity * dip + 0.5f);
	}
	
	public static int pixel2dip(float pixel)
	{
		// Same rounding in reverse: 45 pixels at density 1.5 give 30.5, truncated to 30.
		return (int) (pixel/sScreenDensity+0.5f);
	}
	
	/**
	 * Scales sx from a layout designed sw pixels wide to the real screen width. On a 1080-wide
	 * screen, sw 720 and sx 100 give (108000 + 0.5) / 720 = 150.0007, cast to 150; the 0.5 is
	 * added before the division, so it shifts the result by only 0.5/sw.
	 */
	public static int getDistanceX(float sw, float sx)
	{
		return (int)((sScreenWidthInPixel*sx+0.5f)/sw);
	}
	
	/**
	 * Scales sy by the screen width over sw, the same ratio getDistanceX uses, so X and Y
	 * distances share one scale factor.
	 */
	public static int getDistanceY(float sw, float sy)
	{
		return (int)((sScreenWidthInPixel*sy+0.5f)/sw);
	}
}
