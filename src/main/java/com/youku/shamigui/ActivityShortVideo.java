/*
 * Records a short clip while the shoot button is held and returns it to the caller. A long press
 * starts MovieRecorderView recording and only then installs a touch listener whose release stops
 * it. A release after more than one second, or the recorder's own finish callback, leads to
 * finishActivity, which saves a thumbnail next to the video and sets RESULT_OK with the video path
 * and, if saved, the thumbnail path. Shorter clips are deleted and the screen closes without a
 * result, and isFinish blocks the result path once instance state has been saved.
 */
package com.youku.shamigui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.youku.shamigui.ui.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityShortVideo extends ActionBarActivity {
    //视频录制-----------------------------------------------------
    private MovieRecorderView mRecorderView;
    // 录制按钮，长按录制
    private Button mShootBtn;
    /**
     * False between onSaveInstanceState and the next onResume, when finishActivity must do
     * nothing.
     */
    private boolean isFinish = true;
    /**
     * True from the long press until the recorder reports it finished; the touch listener ignores
     * events while it is false.
     */
    private boolean isStart = false;
    /**
     * Created during construction on the main thread, so the message sent from the record-finish
     * callback runs finishActivity there; the message value is ignored.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            finishActivity();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortvideo);
        mRecorderView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
        mShootBtn = (Button) findViewById(R.id.shoot_button);
        //长按录像事件
        mShootBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isStart = true;
                mRecorderView.record(8,
                        640, 480, MovieRecorderView.BIG_BIT_RATE,
                        new MovieRecorderView.OnRecordFinishListener() {
                            @Override
                            public void onRecordFinish(String path, File recordFile, int time) {
                                isStart = false;
                               handler.sendEmptyMessage(1);
                            }
                        });
                // Installed only after a long press, so plain taps never stop a recording;
                // returning true consumes every touch.
                mShootBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isStart) { // 长按开始录制
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP:          //长按 放开（停止录制）
                                    if (mRecorderView != null) {
                                        mRecorderView.stop();
                                        // Clips of 1 second or less are deleted, and finish() here
                                        // sets no result, so the caller gets RESULT_CANCELED.
                                        if (mRecorderView.getTimeCount() > 1)// 表示录制时间大于1s
                                            finishActivity();
                                        else {
                                            //检测录制文件是否存在，存在即删除
                                            if (mRecorderView.getmRecordFile().exists()) {
                                                mRecorderView.getmRecordFile().delete();
                                            }
                                            Toast.makeText(ActivityShortVideo.this, getString(R.string.smallTime), Toast.LENGTH_SHORT).show();
                                            finish();    //小于1秒 当时间太短结束该录制
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return true;
                    }
                });
                return true;
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        isFinish = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stops recording when state is saved and sets isFinish to false, so finishActivity
        // neither sets a result nor finishes afterwards.
        isFinish = false;
        mRecorderView.stop();
    }

    @Override
    public void onPause() {  //后台
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 录制完成回调
     */
    private void finishActivity(){
        if (isFinish) {
            if (mRecorderView != null) {
                String videoPath = mRecorderView.getmRecordFile().getAbsolutePath();
                Bitmap thumbnailBitmap = Util.getVideoThumbnail(videoPath, 640, 480);
                // Cuts the last four characters of the video path, e.g. /dir/clip.mp4 becomes
                // /dir/clip, and the thumbnail then goes to /dir/clip.jpg.
                String tempBitmapPath = videoPath.substring(0, videoPath.length() - 4) ;
                String thumbPath  = tempBitmapPath + ".jpg";
                boolean saved = saveBitmap(thumbnailBitmap, thumbPath);
                Intent intent = new Intent();
                intent.putExtra("videoPath", videoPath);
                if (saved) intent.putExtra("thumbPath", thumbPath);
                setResult(RESULT_OK, intent);
                finish();
            }else {
                finish();
            }
        }
    }
    /**
     * 存图片
     * @param getimage
     */
    public boolean saveBitmap(Bitmap getimage, String bitmapPath){
        File f = new File(bitmapPath);
        if (f.exists()) {
            f.delete();
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            boolean saved = getimage.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            return saved;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
