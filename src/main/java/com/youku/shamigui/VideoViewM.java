package com.youku.shamigui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that keeps the MediaPlayer it was prepared with, so callers can set its volume.
 * Callers call onPrepared from their OnPreparedListener; mediaPlayer is null until then.
 */
public class VideoViewM extends VideoView {
    public MediaPlayer mediaPlayer = null;

    public VideoViewM(Context context) {
        super(context);
    }

    public VideoViewM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
    }
}
