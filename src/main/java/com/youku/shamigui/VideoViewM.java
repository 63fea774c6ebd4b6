package com.youku.shamigui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that keeps the MediaPlayer it was prepared with, so callers can set its volume.
 * It records the player itself when prepared, then passes the event on to a caller's
 * OnPreparedListener; mediaPlayer is null until then.
 */
public class VideoViewM extends VideoView {
    public MediaPlayer mediaPlayer = null;

    public VideoViewM(Context context) {
        super(context);
        setOnPreparedListener(null);
    }

    public VideoViewM(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(null);
    }

    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener l) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                VideoViewM.this.onPrepared(mp);
                if (l != null) l.onPrepared(mp);
            }
        });
    }
}
