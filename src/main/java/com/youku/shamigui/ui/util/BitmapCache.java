/*
 * Renders text, or an end card with a logo and two text tags, into ARGB bitmaps that a caller
 * places at x and y. The builders lay out text through layout, which gives null for null text, and
 * card, which draws a rounded background with the text centred on it. Sizes in base units are
 * multiplied by width / baseWidth. save writes the bitmap as PNG and release recycles it.
 */
package com.youku.shamigui.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Text drawn into a bitmap, placed at (x, y) by its user. Sizes given against a base width are
 * scaled by width / baseWidth. Null text draws nothing.
 */
public class BitmapCache {
    public Bitmap bitmap = null;
    public float x = 0;
    public float y = 0;

    /**
     * A box maxWidth wide (base units) holding the text, centred, margin inside left and right
     * and padding above and below, on a rounded background.
     */
    public static BitmapCache buildSubtitle(int baseWidth, int width, int height, String text, float fontSize, float margin,
                                            int maxWidth, int fontColor, float padding, float rounder, int backgroundColor) {
        // With baseWidth 720 and width 1080 the scale is 1.5, so maxWidth 400 makes a 600 pixel
        // box and margin 20 leaves 540 for the text.
        float scale = width / (float) baseWidth;
        int w = Math.round(maxWidth * scale);
        StaticLayout layout = layout(text, fontSize * scale, fontColor, (int) (w - 2 * margin * scale));
        // The height is the laid-out text plus padding above and below; with no text only the
        // padding counts.
        int h = Math.round((layout == null ? 0 : layout.getHeight()) + 2 * padding * scale);
        return card(w, h, rounder * scale, backgroundColor, layout);
    }

    /**
     * The box fills width by height less margin on each side, at (margin, margin).
     */
    public static BitmapCache buildFill(String text, float width, float height, float margin, float padding, float fontSize,
                                        int fontColor, float rounder, int backgroundColor) {
        int w = (int) (width - 2 * margin);
        BitmapCache cache = card(w, (int) (height - 2 * margin), rounder, backgroundColor,
                layout(text, fontSize, fontColor, (int) (w - 2 * padding)));
        cache.x = margin;
        cache.y = margin;
        return cache;
    }

    /**
     * The end card, width by height: the logo (logoWidth by logoHeight, centred, at logoTop), and
     * below it at top the description on leftColor beside the director on rightColor.
     */
    public static BitmapCache buildDirector2(int baseWidth, int width, int height, int backgroundColor, int leftColor,
                                             int rightColor, String desc, String director, int top, int descSize,
                                             int directorSize, int padding, Bitmap logo, int logoTop, int logoWidth,
                                             int logoHeight) {
        float s = width / (float) baseWidth;
        BitmapCache cache = new BitmapCache();
        cache.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cache.bitmap);
        canvas.drawColor(backgroundColor);
        if (logo != null) {
            canvas.drawBitmap(logo, null, new RectF((width - logoWidth * s) / 2, logoTop * s,
                    (width + logoWidth * s) / 2, (logoTop + logoHeight) * s), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        // Each tag is laid out at most the card's width, so a line wraps only when it is longer
        // than the card.
        StaticLayout left = layout(desc, descSize * s, Color.WHITE, width);
        StaticLayout right = layout(director, directorSize * s, Color.WHITE, width);
        float pad = padding * s;
        // The starting x centres the pair: with width 1080 and tags 300 and 200 wide, x is 290,
        // the left tag covers 290 to 590 and the right one 590 to 790.
        float x = (width - tagWidth(left, pad) - tagWidth(right, pad)) / 2;
        // tag returns its right edge, so the right tag starts where the left one ends; a null tag
        // takes no width.
        x = tag(canvas, left, x, top * s, pad, leftColor);
        tag(canvas, right, x, top * s, pad, rightColor);
        return cache;
    }

    private static float tagWidth(StaticLayout text, float pad) {
        return text == null ? 0 : text.getWidth() + 2 * pad;
    }

    private static float tag(Canvas canvas, StaticLayout text, float left, float top, float pad, int color) {
        if (text == null) {
            return left;
        }
        float right = left + tagWidth(text, pad);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The background is the text height plus half a pad above and below, while its width gets
        // a full pad on each side.
        canvas.drawRect(left, top, right, top + text.getHeight() + pad, paint);
        canvas.save();
        canvas.translate(left + pad, top + pad / 2);
        text.draw(canvas);
        canvas.restore();
        return right;
    }

    private static StaticLayout layout(String text, float fontSize, int fontColor, int width) {
        if (text == null) {
            return null;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        paint.setColor(fontColor);
        // The width is the text's natural single-line width capped at the limit, so short text
        // gets a tight box and long text wraps; it is at least 1 so a non-positive limit still
        // gives a usable width.
        int w = Math.max(1, Math.min(width, (int) Math.ceil(Layout.getDesiredWidth(text, paint))));
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, w)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
    }

    private static BitmapCache card(int width, int height, float rounder, int backgroundColor, StaticLayout text) {
        BitmapCache cache = new BitmapCache();
        // At least 1 by 1, since Bitmap.createBitmap throws on a zero or negative size; with no
        // text the bitmap stays fully transparent, with no background.
        cache.bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        if (text == null) {
            return cache;
        }
        Canvas canvas = new Canvas(cache.bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(new RectF(0, 0, width, height), rounder, rounder, paint);
        // Centres the text block: a 540 wide layout in a 600 wide card starts 30 pixels in.
        canvas.translate((width - text.getWidth()) / 2f, (height - text.getHeight()) / 2f);
        text.draw(canvas);
        return cache;
    }

    /**
     * Writes the bitmap as PNG at path, making dir first.
     */
    public void save(String dir, String path) {
        // If the directory cannot be made, opening the stream throws and the exception is only
        // printed.
        new File(dir).mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycling frees the pixels; clearing the field makes a second release do nothing.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
