/*
 * An ImageView that shows text as a rendered bitmap: BitmapCache lays the text out, and setText
 * paints it over a filled rectangle in a new bitmap of the requested size.
 */
package com.youku.shamigui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youku.shamigui.ui.util.BitmapCache;
import com.youku.shamigui.ui.util.helper.ViewHelper;

public class TextView extends ImageView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * width and height are truncated to int for the view size and the bitmap, so 99.7 becomes 99,
     * and they must stay at least 1 or createBitmap throws. The text bitmap is drawn at the
     * cache's x and y over the backgroundColor fill.
     */
    public void setText(String text, String font, float width, float height, float margin, float padding, float fontSize, int fontColor, float rounder, int backgroundColor) {

        BitmapCache cache =
            BitmapCache.buildFill(text, width, height, margin, padding, fontSize, fontColor, rounder, backgroundColor);

        ViewHelper.setSize(this, (int)width, (int)height);

        Bitmap bitmapOut = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapOut);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, paint);
        canvas.drawBitmap(cache.bitmap, cache.x, cache.y, null);

        setImageBitmap(bitmapOut);
    }
}
