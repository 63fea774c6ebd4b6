/*
 * An ImageView whose content is built off-screen by compositing two bitmaps. setSize records the
 * bitmap size and applies it to the layout parameters. setText then draws a background bitmap and
 * a mask bitmap of that size and merges them with an XOR transfer mode.
 */
package com.youku.shamigui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MaskView extends ImageView {
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;
    private int mColorBackground = 0;


    public MaskView(Context context) {
        super(context);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Existing layout params are changed in place, so their subclass type is kept; a plain
     * ViewGroup.LayoutParams is created only when the view has none.
     */
    public MaskView setSize(int width, int height) {
        mBitmapWidth = width;
        mBitmapHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        if(params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
        return this;
    }

    public MaskView setBackround(int color) {
        mColorBackground = color;
        return this;
    }

    public MaskView setText(String text, int fontSize, int fontColor) {

        // createBitmap throws IllegalArgumentException for a zero width or height, which is what
        // the fields hold until setSize runs.
        Bitmap bitmapBkg = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasBkg = new Canvas(bitmapBkg);
        Paint paintBkg = new Paint();
        paintBkg.setColor(Color.RED);
        paintBkg.setTextSize(20);
        canvasBkg.drawText("hello world", 0, 50, paintBkg);

        Bitmap bitmapMsk = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasMsk = new Canvas(bitmapMsk);
        Paint paintMsk = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintMsk.setColor(Color.BLACK);
        canvasMsk.drawCircle(50, 50, 25, paintMsk);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        // With XOR, pixels where both the background drawing and the circle are opaque become
        // clear, while each shape alone keeps its own pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        Bitmap bitmapOut = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasOut = new Canvas(bitmapOut);
        canvasOut.drawBitmap(bitmapBkg, 0, 0, null);
        canvasOut.drawBitmap(bitmapMsk, 0, 0, paint);

        setImageBitmap(bitmapOut);

        // The output is a separate bitmap held by the ImageView, so the two inputs can be recycled
        // once they are drawn into it.
        if (!bitmapBkg.isRecycled())  bitmapBkg.recycle();
        if (!bitmapMsk.isRecycled())  bitmapMsk.recycle();

        return this;

    }


}
