/*
 * Draws a white rectangle from the left edge across the given fraction of the width and the full
 * height; setProgress clamps the value and asks for a redraw.
 */
package com.youku.shamigui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar filled from the left to the fraction (0..1) last given to setProgress.
 */
public class ProgressView extends View {
    private float mProgress = 0;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        // Clamping keeps the bar inside the view: 1.5 fills it and -0.2 empties it.
        mProgress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, getWidth() * mProgress, getHeight(), mPaint);
    }
}
