/*
 * Shows the camera preview and records it to an mp4 file. The surface callbacks own the camera: it
 * opens when the surface is created and is released when the surface is destroyed, after any
 * recording has stopped. record unlocks the camera for a new MediaRecorder, starts it and starts a
 * once-a-second tick on the main thread. stop, called by the tick, by the surface or by the
 * caller, releases the recorder and locks the camera again so the preview goes on.
 */
package com.youku.shamigui;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.youku.shamigui.ui.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Camera preview that records an mp4 into the external cache dir. Seconds begun are counted on
 * the main thread (1 from the start, 2 once a second has passed); when the limit has passed
 * recording stops and the listener is told.
 */
public class MovieRecorderView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * 1024 * 1024 is 1,048,576 bits per second.
     */
    public static int BIG_BIT_RATE = 1024 * 1024;
    private Camera mCamera = null;
    private MediaRecorder mMediaRecorder = null;
    private File mRecordFile = null;
    private int mTimeCount = 0;
    private int mRecordMaxTime = 0;
    private OnRecordFinishListener mOnRecordFinishListener = null;
    private Handler mHandler = new Handler();
    /**
     * With maxSeconds 3, the first run at record time makes the count 1, runs a second apart make
     * it 2 and 3 and reschedule, and the run about three seconds in makes it 4, which passes the
     * limit, so recording stops and the listener gets 4.
     */
    private Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTimeCount++;
            if (mTimeCount <= mRecordMaxTime) {
                mHandler.postDelayed(this, 1000);
                return;
            }
            // Stopping first finishes the file and locks the camera again before the listener sees
            // the result.
            stop();
            if (mOnRecordFinishListener != null) {
                mOnRecordFinishListener.onRecordFinish(mRecordFile.getAbsolutePath(), mRecordFile, mTimeCount);
            }
        }
    };

    public interface OnRecordFinishListener {
        void onRecordFinish(String path, File recordFile, int time);
    }

    public MovieRecorderView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public MovieRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recording has to end before the camera it uses is released.
        stop();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void openCamera() {
        // Both surfaceCreated and record call this, so a second call must do nothing.
        if (mCamera != null) {
            return;
        }
        mCamera = Camera.open();
        // A 90 degree preview rotation, matching the orientation hint given to the recorder.
        mCamera.setDisplayOrientation(90);
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    /**
     * Records at most maxSeconds of width by height video at bitRate.
     */
    public void record(int maxSeconds, int width, int height, int bitRate, OnRecordFinishListener listener) {
        mRecordMaxTime = maxSeconds;
        mOnRecordFinishListener = listener;
        mTimeCount = 0;
        // Util returns the cache directory with a trailing slash, so the name is just the current
        // time in milliseconds plus .mp4.
        mRecordFile = new File(Util.getExternalCacheDir(getContext()) + System.currentTimeMillis() + ".mp4");
        openCamera();
        // The camera must be unlocked before setCamera so the recorder can use it; stop locks it
        // again.
        mCamera.unlock();
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setPreviewDisplay(getHolder().getSurface());
        // MediaRecorder needs the sources before the output format, the size and encoders after
        // the format, and prepare after the output file, so this order must be kept.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoSize(width, height);
        mMediaRecorder.setVideoEncodingBitRate(bitRate);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOrientationHint(90);
        mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // post rather than postDelayed, so the first tick counts the first second at once.
        mHandler.post(mTick);
    }

    /**
     * Ends a recording, if one runs, and keeps the camera for the preview.
     */
    public void stop() {
        // Removing the tick first keeps it from reporting after a stop made elsewhere.
        mHandler.removeCallbacks(mTick);
        if (mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded yet
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
        // Takes the camera back from the recorder so the preview and a later record can use it.
        mCamera.lock();
    }

    public int getTimeCount() {
        return mTimeCount;
    }

    public File getmRecordFile() {
        return mRecordFile;
    }
}
