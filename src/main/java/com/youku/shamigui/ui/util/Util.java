/*
 * Static helpers for app storage paths, screen size in pixels, MD5 hex strings and video
 * thumbnails.
 */
package com.youku.shamigui.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Directories are returned with a trailing "/", so callers append file names directly.
 */
public class Util {
    public static int TASK_BEGIN_DELAY = 100;

    public static String getExternalCacheDir(Context context) {
        return context.getExternalCacheDir().getAbsolutePath() + "/";
    }

    public static String getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    public static String getMD5Str(String str) {
        try {
            StringBuilder sb = new StringBuilder();
            // The digest is taken over UTF-8 bytes, so the result does not depend on the
            // platform's default charset.
            for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
                // %02x writes each signed byte as two lowercase hex digits, e.g. -1 as ff and 10
                // as 0a, giving 32 characters in all.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected to happen.
            throw new RuntimeException(e);
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The video's frame scaled to width by height; a blank bitmap when no frame can be read.
     */
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            // With no frame a transparent bitmap of the asked size is returned instead of null.
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // extractThumbnail scales and centre-crops to exactly width by height, and
        // OPTIONS_RECYCLE_INPUT recycles the full frame afterwards.
        return ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
