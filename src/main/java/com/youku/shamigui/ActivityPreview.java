/*
 * Plays a finished clip with timed image subtitles drawn over it, and lets the user save the clip
 * to the camera folder or share it. Sharing is a chain of steps. First the clip is transcoded
 * through TranscodeUnit, then uploaded through UploadDialog, then a line record is created or
 * updated on the server, and finally the resulting page URL goes to Share or to a
 * forward-to-square request. The steps communicate through fields: misRencode, misUpload,
 * mSharebuttonId, the share URLs and mitemInfo. onCreate must run initViews before getIntentData,
 * and mPlayMsgHandler carries the subtitle timer, the network tasks and the error timeout.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.share.Share;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.util.ERRContainer;
import com.youku.shamigui.ui.util.StreamInfo;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.ui.util.task.Task;
import com.youku.shamigui.ui.widget.SharedPreference;
import com.youku.shamigui.util.URLContainer;
import com.youku.shamigui.view.interfaces.IOnFinishedListener;
import com.youku.shamigui.view.userdraw.BaseActivity;
import com.youku.shamigui.view.userdraw.BaseBackground;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives transcode results through onSuccess and onFailure, which drive the upload step of
 * sharing.
 */
public class ActivityPreview extends BaseActivity implements TranscodeUnit.TranscodeProcessCallback{
	private Context mApplicationContext = null; 
	private BaseBackground mBackground = null;
	private BaseApplication mbaseapplication;
	private VideoViewM mvideoviewm;
	private ImageButton btn_play;
	private TextView mtextview_savefile;
	private TextView mtextview_again ;
	/**
	 * Position and play state captured in onPause; onResume uses them to continue playback where
	 * it stopped.
	 */
	private int mcurrentPosition = 0;
	private boolean isPlaying = false;
	/**
	 * Becomes true once the upload has produced a video id. While false, a share tap uploads again
	 * instead of contacting the server.
	 */
	private boolean misUpload = false;
	/**
	 * Read from the "ShareLines" preference and sent as the "ifopen" form field, as the text
	 * "true" or "false".
	 */
	private Boolean misopen = false;
	private String muserheaderurl = "";
	//=========================================================================
	private String mSearchWords = null;
	private String mVideoDirector = "匿名";
	private String mVideoOutputDir = null;
	private String mVideoOutput = null;
	private StreamInfo mstreamInfo = null;
	
	private String mVideoSubtitleOutput = null;
	private String mVideoSnapOutput = null;
	private String[] mVideoActors = null;
	//分享Title
	private String mShareTitle = "#快射#";
	//分享Text
	private String mShareText = "上演最新大剧[点开查看全文]";
	//分享PictureUrl
	private String mShareImageUrl = "www.baidu.com";
	//分享PageUrl
	private String mSharePageUrl = "www.baidu.com";	
	//演员列表
	private String mShareActors = "";	
	//视频地址
	private String mShareVideoUrl = "";	
	//线路id
	private String mLineid = "";
		
	/**
	 * Created by StartTimer and set to null by StopTimer. The network tasks and the error timeout
	 * also post onto it.
	 */
	public Handler mPlayMsgHandler = null;
	private Runnable mRunnable = null;
	//按钮Id
	private int mSharebuttonId = 0;	
//转码命令
	private String mVideoRencodecommand = null;
	/**
	 * Set to null again in both onSuccess and onFailure.
	 */
	private TranscodeUnit mRencodeUnit = null;
	
	//保存表情
	List<StreamInfo.StreamSentence> 	mListsubtitle = new ArrayList<StreamInfo.StreamSentence>();
	/**
	 * Replaced by the parsed server reply. Its line_id builds the share page URL and is the target
	 * of the square forward.
	 */
	ItemListInfo.ItemInfo mitemInfo = new ItemListInfo.ItemInfo();
	
	//按钮监听器
    private View.OnClickListener click = new View.OnClickListener() {
		@Override
		
		public void onClick(View v) {
			// Every button on the screen shares this one listener, and the view id selects the
			// action.
			switch (v.getId()) {
			case R.id.activitypreview_textview_savefile://保存文档
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				Date curDate = new Date(System.currentTimeMillis());
				// The name is the current time in 14 digits (yyyyMMddHHmmss) plus ".mp4", placed
				// under DCIM/Camera.
				String videodst = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera/" + formatter.format(curDate) + ".mp4";
				// Savefile also reports success when the destination already exists.
				if(Savefile(mVideoOutput, videodst))
					mtextview_savefile.setText(R.string.preview_savedfile);
				else
					mtextview_savefile.setText(R.string.preview_notsavedfile);
				// Disabled after one attempt, whether or not the copy succeeded.
				mtextview_savefile.setClickable(false);
				mtextview_savefile.setTextColor(getResources().getColor(R.color.colorGrey));
				break;
			case R.id.activitypreview_textview_again:
				finish();
				break;
			case R.id.activitypreview_button_play:
				btn_play.setVisibility(View.GONE);
				mvideoviewm.start();
				// StartTimer does not read its two arguments; it always restarts subtitle polling
				// from time zero.
				StartTimer(0,0);
				break;
			case R.id.ShareToWeixin:
			case R.id.ShareToWeixinPengyouquan:			
			case R.id.ShareToQQ:
			case R.id.ShareToSinaWeibo:
				// Remembered so that ShareVideoAndSnapshot can choose the target once the
				// asynchronous upload and server steps finish.
				mSharebuttonId = v.getId();				
				mvideoviewm.pause();
				btn_play.setVisibility(View.VISIBLE);
				// On the first share tap nothing is transcoded yet. Transcoding starts here, and
				// onSuccess later gives the dialog the upload paths.
				if(!misRencode) {
					mRencodeUnit = new TranscodeUnit();
					mRencodeUnit.setCallback(getApplicationContext(), ActivityPreview.this);
					mRencodeUnit.StartTranscode(mVideoRencodecommand,mVideoSubtitleOutput);
					mresult = muploaddialog.showDialog();
					muploaddialog.setGravity(Gravity.CENTER);					
				}else {
					if(!misUpload) {
						mresult = muploaddialog.showDialog();
						// On OK the video URL is URLContainer.URL_QINIU plus the dialog's video id
						// plus ".mp4"; for example, id "abc" ends in "abc.mp4".
						if(mresult == DialogResult.OK) {
							//显示为上传成功
							misUpload = true;
							String VideoID = muploaddialog.GetVid();
							mShareImageUrl = muploaddialog.GetPicPath(); 
							//视频地址
							mShareVideoUrl = URLContainer.URL_QINIU + VideoID + ".mp4";
						}else if(mresult == DialogResult.CANCEL) {							
						}
					}
					// Only an uploaded video is shared, with the URLs of that upload. Until then the
					// upload starts again, and its listener shares once it succeeds.
					if(misUpload)
						ShareVideoToLine();//(更新到服务器)
					else
						onSuccess(null);
				}
				break;
			case R.id.ShareToSquare:
				mSharebuttonId = v.getId();				
				mvideoviewm.pause();
				btn_play.setVisibility(View.VISIBLE);
				// Sharing to the square needs a login. Without one the user is sent to the login
				// screen and this tap shares nothing.
				if(!mbaseapplication.gisLogin) {//没有登录
					runOnUiThread(new Runnable() {  
					    public void run() {  
							Toast.makeText(getApplicationContext(),"请登录先", Toast.LENGTH_SHORT).show();
					    }  
					}); 
					startActivity(new Intent(ActivityPreview.this, ActivityLogin.class));
				}else {
					if(!misRencode) {
						mRencodeUnit = new TranscodeUnit();
						mRencodeUnit.setCallback(getApplicationContext(), ActivityPreview.this);
						mRencodeUnit.StartTranscode(mVideoRencodecommand,mVideoSubtitleOutput);
						mresult = muploaddialog.showDialog();
						muploaddialog.setGravity(Gravity.CENTER);					
					}else {
						if(!misUpload) {
							mresult = muploaddialog.showDialog();
							if(mresult == DialogResult.OK) {
								//显示为上传成功
								misUpload = true;
								String VideoID = muploaddialog.GetVid();
								mShareImageUrl = muploaddialog.GetPicPath(); 
								//视频地址
								mShareVideoUrl = URLContainer.URL_QINIU + VideoID + ".mp4";
							}else if(mresult == DialogResult.CANCEL) {							
							}
						}
						// Same upload-then-share sequence as the other share targets, reached only
						// after the login check.
						if(misUpload)
							ShareVideoToLine();//(更新到服务器)
						else
							onSuccess(null);
					}	
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Joins at most the first three actor names with "、". For example, ["A","B","C","D"] gives
	 * "A、B、C". A null array leaves mShareActors unchanged, and an empty array gives "".
	 */
	private void makeShareActors() {
		if (mVideoActors != null) {
			String tmpShareActors = "";
			for (int i = 0, j = 3, k = mVideoActors.length; i < j && i < k; ++i) {
				if (tmpShareActors.length() > 0) {
					tmpShareActors += "、";
				}
				tmpShareActors += mVideoActors[i];
			}
			mShareActors = tmpShareActors;
		}
	}
	/**
	 * Set from the input-type extra. It stays false when there are no extras or the value is
	 * neither of the two known strings.
	 */
	private boolean bcansharetosquare;//是否能上传到广场
//获取Intent传递的值
	private void getIntentData() {
		// Called from onCreate and from onNewIntent, so it must read from whichever Intent
		// getIntent currently returns.
		Intent intent = getIntent();        
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
        	// Each extra is looked up under a key taken from string resources, not under a
        	// literal.
        	mSearchWords = bundle.getString(getResources().getString(R.string.data_name_intput_words));
        	mVideoDirector = bundle.getString(getResources().getString(R.string.data_name_intput_director));
        	mVideoDirector = "匿名";
        	mVideoOutputDir = bundle.getString(getResources().getString(R.string.data_name_output_video_dir));
        	mVideoOutput = bundle.getString(getResources().getString(R.string.data_name_output_video));
        	mVideoSubtitleOutput = bundle.getString(getResources().getString(R.string.data_name_output_video_subtitle));
        	mVideoSnapOutput = bundle.getString(getResources().getString(R.string.data_name_output_video_snap));
        	mVideoActors = bundle.getStringArray(getResources().getString(R.string.data_name_output_video_actors));
        	mVideoRencodecommand = bundle.getString(getResources().getString(R.string.rencode_command));
        	mLineid = bundle.getString(getResources().getString(R.string.lineid));
        	//转换
        	List<StreamInfo.StreamSentence> resultList = (List<StreamInfo.StreamSentence>) getIntent().getSerializableExtra("subtitlelist");
        	//转换
        	for (StreamInfo.StreamSentence s : resultList) {
        		// Appends to mListsubtitle, so a later call through onNewIntent adds to the
        		// entries already there.
        		mListsubtitle.add(s);
        	}
        	makeShareActors();
        	// The share text always comes from URLContainer.homesharetxt, replacing the field's
        	// initial value.
        	mShareText = URLContainer.homesharetxt;
        	
        }
		Log.e("PreviewActivity", 
				"SearchWords : \"" + mSearchWords + "\" ; " +
				"VideoDirector : \"" + mVideoDirector + "\" ; ");
		Log.e("PreviewActivity", 
				 "VideoOutput : \"" + mVideoOutput + "\" ;");
		Log.e("PreviewActivity", 
				 "VideoSubtitleOutput : \"" + mVideoSubtitleOutput + "\" ;");
		Log.e("PreviewActivity", 
				"VideoSnapOutput : \"" + mVideoSnapOutput + "\" ;");
		Log.e("PreviewActivity", 
				"VideoActors[" + (mVideoActors == null ? "0" : String.valueOf(mVideoActors.length)) + "];");
		// The current value serves as the default when the preference is absent.
		misopen = SharedPreference.getBoolean("ShareLines", misopen);
		// A new intent means a new clip, so any earlier upload no longer counts.
		misUpload = false;
		Log.e("ActivityPreview", "misRencode = false");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntentData would still read the Intent the activity was first
		// started with.
		setIntent(intent);
		getIntentData();
	}
	//初始化
	private boolean misRencode;
	/**
	 * Must run before getIntentData because it creates muploaddialog and sets the context that
	 * Savefile uses for its broadcast.
	 */
	private void initViews(Context context) {
		mApplicationContext = context;
		muploaddialog = new UploadDialog(mApplicationContext);
        //接受Intent传递数据
		Intent intent = getIntent();        
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
        	String sharetosquare = bundle.getString(getResources().getString(R.string.data_name_intput_type));
        	if(sharetosquare.equals("cannotsharetosquare"))
    			bcansharetosquare = false;
        	else if(sharetosquare.equals("cansharetosquare"))
    			bcansharetosquare = true;
        }

		// The layout must be set before any findViewById below.
		setMainView(R.layout.activity_preview);
		setBackgroundView(mBackground = new BaseBackground(this));
		mvideoviewm = (VideoViewM) findViewById(R.id.activitypreview_videoviewm);
		Display d = getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
		FrameLayout.LayoutParams layout= (FrameLayout.LayoutParams)
				mvideoviewm.getLayoutParams();
		layout.width = d.getWidth();
		// Keeps a 16:9 frame from the screen width using integer division; for example, width 1080
		// gives 1080*9/16 = 607.
		layout.height = layout.width*9/16;
		mvideoviewm.setLayoutParams(layout);
		mvideoviewm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Playback end only brings back the play button. The subtitle timer stops by
				// itself once it passes the last subtitle.
				btn_play.setVisibility(View.VISIBLE);
			}
		});
		mvideoviewm.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Each touch-down toggles play and pause, using the play button's visibility as
				// the state. Returning true consumes the event.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(btn_play.getVisibility() != View.VISIBLE) {
						mvideoviewm.pause();
						btn_play.setVisibility(View.VISIBLE);
					}else {
						mvideoviewm.start();
						btn_play.setVisibility(View.GONE);
					}
				}
				
				return true;
			}
		});
		btn_play = (ImageButton) findViewById(R.id.activitypreview_button_play);
		mtextview_savefile = (TextView) findViewById(R.id.activitypreview_textview_savefile);
		mtextview_again = (TextView) findViewById(R.id.activitypreview_textview_again);
		btn_play.setOnClickListener(click);
		mtextview_savefile.setOnClickListener(click);
		mtextview_again.setOnClickListener(click);
		//按钮绑定
		misUpload = false;
		misRencode = false;
		Log.e("ActivityPreview", "misRencode = false");
		ImageView bt_QQ = (ImageView)findViewById(R.id.ShareToQQ);
		bt_QQ.setOnClickListener(click);
		ImageView bt_SinaWeibo = (ImageView)findViewById(R.id.ShareToSinaWeibo);
		bt_SinaWeibo.setOnClickListener(click);	
		ImageView bt_Weixin = (ImageView)findViewById(R.id.ShareToWeixin);
		bt_Weixin.setOnClickListener(click);
		ImageView bt_WeixinPengyouquan = (ImageView)findViewById(R.id.ShareToWeixinPengyouquan);
		bt_WeixinPengyouquan.setOnClickListener(click);
		ImageView bt_Square = (ImageView)findViewById(R.id.ShareToSquare);
		bt_Square.setOnClickListener(click);
		TextView tx_Square = (TextView)findViewById(R.id.ShareToSquareTextview);
		// The square button and its label show only when the caller allowed sharing to the square.
		if(bcansharetosquare) {
			bt_Square.setVisibility(View.VISIBLE);
			tx_Square.setVisibility(View.VISIBLE);			
		}
		else {
			bt_Square.setVisibility(View.GONE);
			tx_Square.setVisibility(View.GONE);
		}
		
		//设置初始不可见
		btn_play.setVisibility(View.GONE);
		//播放完成出现按钮，点击就播放
		//点击视频界面就停止和播放
	}
	
	/**
	 * Starts the background animation after Util.TASK_BEGIN_DELAY instead of during onCreate.
	 */
	private void initDelay() {
		new Task() {
			
			@Override
			public void execute() {
				if (mBackground != null) {
					mBackground.begin();
				}
			}
		}.beginDelay(Util.TASK_BEGIN_DELAY);
	}
	
	/**
	 * Called on every timer tick with the playback position; its body is empty.
	 */
	public void onUpdateSubtitle(final int percent, int currentPosition, int duration) {
	}
	/**
	 * Removes the pending tick and drops the handler, so the next StartTimer builds a fresh one.
	 */
	public void StopTimer(){
		if(mPlayMsgHandler != null) {
			mPlayMsgHandler.removeCallbacks(mRunnable); 
			mPlayMsgHandler = null;
		}
	}
	  /**
	   * Decodes an image file from a local path. It returns null when the file cannot be opened or
	   * when decoding fails.
	   */
	  public static Bitmap getLoacalBitmap(String url) {
		    Bitmap bitmap=null;
		    try {
		         FileInputStream fis = new FileInputStream(url);
		         bitmap = BitmapFactory.decodeStream(fis);
		         fis.close();
		    } catch (IOException e) {
		         e.printStackTrace();
		    }
		    return bitmap;
		
		  }
	private IOnFinishedListener mOnErrorTimeOut = null;
	public void StartTimer(long left, int number) {
		// Stops any running timer first, so only one tick chain is ever posted.
		StopTimer();
		if(mPlayMsgHandler != null) {
			mPlayMsgHandler= null;
		}
		mPlayMsgHandler = new Handler();
		mRunnable = new Runnable() {
			// Time in seconds that is compared against the subtitle timestamps. It is 0 on the
			// first tick and afterwards lags one tick behind the player.
			double cutime = 0;
			ImageView imageview = (ImageView)findViewById(R.id.videoview_subtitle);
			@Override
			public void run() {
				int postion = mvideoviewm.getCurrentPosition();
				onUpdateSubtitle(0, postion, 0);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				boolean shown = false;
				int length = mListsubtitle.size();
				for(int i =0;i < length;i++) {
					double start = mListsubtitle.get(i).timestamp_start;
					double end = mListsubtitle.get(i).timestamp_end;
					// Subtitle intervals are half-open, [start, end). When intervals overlap, the
					// last matching entry in the list is the one left visible.
					if(cutime >= start && cutime < end) {						
						// The bitmap is decoded again from disk on each tick while its subtitle is
						// active.
						Bitmap bitmap = getLoacalBitmap(mListsubtitle.get(i).image_local);
						if(bitmap != null) {
							imageview.setImageBitmap(bitmap);
							Display d = getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
							int output_width = getResources().getDimensionPixelSize(R.dimen.output_video_width);
							int output_height = getResources().getDimensionPixelSize(R.dimen.output_video_height);
							int width = d.getWidth();
							int subtitle_width = bitmap.getWidth();
							int subtitle_height = bitmap.getHeight();
							// Only the ratio of screen width to output width is applied, to both
							// axes, so the image keeps its proportions. For example, 1080 / 720
							// gives a scale of 1.5.
							float scale_x = (float)width / output_width;
							imageview.setScaleX(scale_x);
							imageview.setScaleY(scale_x);							
							shown = true;
						}
					}
				}
				// Outside every subtitle's time the image goes.
				if(!shown)
					imageview.setImageDrawable(null);
				// Polling stops once the time passes the last subtitle's end. With an empty list
				// this test is false, so polling continues.
				if(length > 0 && cutime > mListsubtitle.get(length - 1).timestamp_end) {
					// 字幕已全部显示，停止刷新
				}else {
					// 播放位置(毫秒)提前100毫秒，换算为秒
					cutime = postion + 100.0;
					// For example, position 2400 ms gives (2400 + 100) / 1000 = 2.5 s, which is
					// used on the next tick.
					cutime /= 1000.0;
					mPlayMsgHandler.postDelayed(this, 100);
				}
			}
		};

		// Runs the first tick right away; each later tick reposts itself every 100 ms.
		mPlayMsgHandler.post(mRunnable);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("PreviewActivity", "onCreate();");
		super.onCreate(savedInstanceState);		
		// initViews creates the upload dialog and reads the square flag. getIntentData then
		// supplies mVideoOutput, which setVideoPath needs below.
		initViews(this);
		getIntentData();
		initDelay();
		mbaseapplication = (BaseApplication) getApplication();
		mvideoviewm.setVideoPath(mVideoOutput);
		mvideoviewm.start();
		StartTimer(0,0);
	}
	
	@Override
	protected void onDestroy() {
		Log.e("PreviewActivity", "onDestroy();");
		// Removes the pending subtitle tick so it cannot run against a destroyed activity.
		if(mPlayMsgHandler != null) mPlayMsgHandler.removeCallbacks(mRunnable);
		onDestroyImpl();
		super.onDestroy();
	}
	
	@Override
    protected void onPause() {
		Log.e("PreviewActivity", "onPause();");
		// Saved before the video is paused below; once paused, isPlaying would report false.
		mcurrentPosition = mvideoviewm.getCurrentPosition();
		isPlaying = mvideoviewm.isPlaying();
		
        super.onPause();
        MobclickAgent.onPause(this);
        
		if (mBackground != null) {
			mBackground.pause();
		}
		mvideoviewm.pause();
    }
	
	@Override
    protected void onResume() {
		Log.e("PreviewActivity", "onResume();");
		super.onResume();
        MobclickAgent.onResume(this);
		if (mBackground != null) {
			mBackground.resume();
		}
		// Playback resumes only if it was running when the activity paused.
		if(isPlaying) {
			mvideoviewm.seekTo(mcurrentPosition);
			mvideoviewm.start();
		}
    }
	
	@Override
    protected void onStop() {
		Log.e("PreviewActivity", "onStop();");
		super.onStop();
    }
	
	/**
	 * Shared by onDestroy and the error timeout, which both stop the background.
	 */
	private void onDestroyImpl() {
		if (mBackground != null) {
			mBackground.cancel();
		}
	}
	
	//转码接口
	@Override
	public void SendTranscodingPercent(float fpercent) {
	}
	/**
	 * Called by TranscodeUnit on success and directly, with null, from the share handlers to arm
	 * the upload again. It gives the dialog the transcoded video and snapshot paths.
	 */
	@Override
	public void onSuccess(final String message) {
		//转码成功
		misRencode = true;
		mRencodeUnit = null;
		if(!misUpload) {
			// When the upload succeeds, the listener stores the video id and picture path,
			// registers the line on the server and closes the dialog. When it fails, the listener
			// only closes the dialog.
			muploaddialog.SetPath(mVideoSubtitleOutput, mVideoSnapOutput, new DialogListener() {
				
				@Override
				public void OnSuccess() {
					//显示为上传成功
					misUpload = true;
					String VideoID = muploaddialog.GetVid();
					mShareImageUrl = muploaddialog.GetPicPath(); 
					//视频地址
					mShareVideoUrl = URLContainer.URL_QINIU + VideoID + ".mp4";
					ShareVideoToLine();
					muploaddialog.dismiss();
				}
				
				@Override
				public void OnFailed() {
					//显示为上传失败
					muploaddialog.dismiss();
				}
			});
			
		}		
	}
	/**
	 * misRencode stays false, so the next share tap starts transcoding again.
	 */
	@Override
	public void onFailure(String message) {
		// 转码失败
		mRencodeUnit = null;
	}
	//封装Dialog
    DialogResult mresult;
    /**
     * Callback used by UploadDialog to report how an upload finished.
     */
    public interface DialogListener{
    	public void OnSuccess();
    	public void OnFailed();
    }
    UploadDialog muploaddialog;
    //保存文件
	public boolean Savefile(String srcfile, String dstfile)
	{
		// Copies srcfile to dstfile and returns true only if dstfile exists afterwards.
		boolean result = true;
		try {
			int bytesum = 0; 
			int byteread = 0; 
			File oldfile = new File(srcfile);
			File newfile = new File(dstfile);
			// An existing destination returns true at once, with no copy and no media scan.
			if(newfile.exists())
			{
				return true;
			}
			// A missing source skips the copy, so the existence check below returns false.
			if (oldfile.exists()) {
				try (InputStream inStream = new FileInputStream(srcfile);
					FileOutputStream fs = new FileOutputStream(dstfile)) { 
					// Copies in 1444-byte chunks. The try-with-resources block closes both
					// streams, even when an exception occurs.
					byte[] buffer = new byte[1444]; 
					while ((byteread = inStream.read(buffer)) != -1) { 
						bytesum += byteread; 
						fs.write(buffer, 0, byteread); 
					}
				}
			}
		} 
		catch (Exception e) 
		{ 
			System.out.println("复制单个文件操作出错"); 
			e.printStackTrace(); 
			// Any exception during the copy makes the method return false.
			return false;
		} 
		File newfile = new File(dstfile);
		if(newfile.exists())
		{
			// The media scanner broadcast makes the new file show up in the gallery.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);   
	        Uri uri = Uri.fromFile(newfile);  
	        intent.setData(uri);
	        mApplicationContext.sendBroadcast(intent);
	        result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}
	/**
	 * Returns 0 when the reply parses as JSON and ERRContainer.ERROR_SHARETOLINES_FAIL when it
	 * does not.
	 */
	private int onRequestLineListSuccess(String data) {
		int err = 0;
		try {
			final JSONObject root = new JSONObject(data);
			mitemInfo = ItemListInfo.ParseLinesItem(root);
		}catch (JSONException e) {
			err = ERRContainer.ERROR_SHARETOLINES_FAIL;
		}
		return err;
	}
	//错误处理线程
	private void gotoErrorImpl(int error) {
		Log.e("ActivityPreview", "gotoError : " + error);
		// Every error code reaches the default branch. The first error schedules onDestroyImpl and
		// finish after 3000 ms, and later errors schedule nothing because the listener already
		// exists.
		switch (error) {
		default:{
			if (mOnErrorTimeOut == null) {
				mOnErrorTimeOut = new IOnFinishedListener() {
					
					@Override
					public void onFinished(Object object) {
						onDestroyImpl();
						finish();
					}
				};
				
				mPlayMsgHandler.postDelayed(new Runnable() {
					public void run() {
						mOnErrorTimeOut.onFinished(null);
					}
				}, 3000);
			}
			break;
		}
		}
	}
	private void gotoError(int error) {
		final int errid = error;
		final Task task = new Task() {
			
			@Override
			public void execute() {
				gotoErrorImpl(errid);
			}
		};
		
		// Runs the error handling as a task on mPlayMsgHandler rather than on the network
		// callback's thread.
		task.setHandler(mPlayMsgHandler).beginDelay(Util.TASK_BEGIN_DELAY);
	}
//////////////////////////////上传到广场
	private int onRequestSquareSuccess(String data) {		
		// Always returns 0, so every successful square response is treated as a successful share.
		return 0;
	}
	private void ShareUGCToSquareRequest(final String keyword) {		
		final Task task = new Task() {
			
			@Override
			public void execute() {
				final Callback callback = new Callback() {
					
					@Override
					public void onFailure(Request request, IOException e) {
						// Any network failure is reported as error -500.
						gotoError(-500);
					}
					
					@Override
					public void onResponse(Response response) throws IOException {
						if (!response.isSuccessful()) {
							gotoError(-500);
						}else {
							int err = onRequestSquareSuccess(response.body().string());
							if(err == 0) {
								runOnUiThread(new Runnable() {  
								    public void run() {  
										Toast.makeText(getApplicationContext(),"分享成功", Toast.LENGTH_SHORT).show();
								    }  
								}); 
								//跳转到广场页面
								Intent intent = new Intent(ActivityPreview.this, MainActivity.class);  
								// The fragmentid extra 2 tells MainActivity which fragment to
								// open.
								intent.putExtra("fragmentid", 2);
								startActivity(intent);  
							}else {
								gotoError(err);
							}
						}
					}
				};
				
				// Sends no form body; the request carries the login token in an Authorization
				// header of the form "Token " plus the token.
				URLContainer.RequestDataWithHeader(URLContainer.URL_SHAMIGUI_SQUARE + "lines/" + keyword + "/forward/?to=square",null, "Authorization", "Token "+mbaseapplication.gghosthand,callback);
			}
		};
				
		task.setHandler(mPlayMsgHandler).beginDelay(Util.TASK_BEGIN_DELAY);
	}
//////////////////////////////上传到服务器
	private void ShareUGCToLineRequest(final String director, final String code, final String picurl, final String videourl, final String isopen) {
		final Task task = new Task() {
			
			@Override
			public void execute() {
				final Callback callback = new Callback() {
					
					@Override
					public void onFailure(Request request, IOException e) {
						gotoError(-500);
					}
					
					@Override
					public void onResponse(Response response) throws IOException {
						if (!response.isSuccessful()) {
							gotoError(-500);
						}else {
							int err = onRequestLineListSuccess(response.body().string());
							if(err == 0) {
							// The share page URL is built from the line_id the server returned,
							// and the share then goes to the remembered target.
							mSharePageUrl = "http://share.example/index/share-mixture?lines=" + mitemInfo.line_id;//相当于直播间地址
								ShareVideoAndSnapshot();
							}else {
								gotoError(err);
							}
						}
					}
				};
				//创建新對象
				final RequestBody formBody = new FormEncodingBuilder()
					.add("code", code)//房间号
					.add("ifopen", isopen)
					.add("title", code)//标题
					.add("video_addr", videourl)
					.add("picture_addr", picurl)
					.build();
			    ///2:update
				if(mLineid != null && mLineid.length() > 0) {
					// A line id from the intent updates that line, and no id creates a new one.
					// Logged-in users send the full URL with their token; other users send a
					// relative path with no header.
					if(mbaseapplication.gisLogin)
						URLContainer.UpdateRequestDataWithHeader(URLContainer.URL_SHAMIGUI_SQUARE + "lines/" + mLineid + "/",formBody, "Authorization", "Token "+mbaseapplication.gghosthand,callback);
					else
						URLContainer.UpdateRequestData("lines/" + mLineid, formBody, callback);
				}else {
				////2:creat.	
					if(mbaseapplication.gisLogin)
						URLContainer.RequestDataWithHeader(URLContainer.URL_SHAMIGUI_SQUARE + "lines/" ,formBody, "Authorization", "Token "+mbaseapplication.gghosthand,callback);
					else
						URLContainer.RequestData("lines/" ,formBody, callback);
				}
				
			}
		};
				
		task.setHandler(mPlayMsgHandler).beginDelay(Util.TASK_BEGIN_DELAY);
	}
    ////////////////////////////////////////
	public static String URLEncoder(String s) {
		// Returns "" for null or blank input, and otherwise the UTF-8 form encoding; for example,
		// "a b" becomes "a+b".
		if (s == null || s.trim().length() == 0) {
			return "";
		}
		String result = "";
		try {
			result = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		} catch (NullPointerException ignore) {
		}
		return result;
	}
	
	public void ShareVideoToLine() {
		// 上传到服务器
		final Random random = new Random(System.currentTimeMillis());
		// 发送请求
		mVideoDirector = mbaseapplication.gusername;
		muserheaderurl = mbaseapplication.guserheaderurl;
		// The search words are sent as the line code and, in the request form, also as its title.
		ShareUGCToLineRequest(mVideoDirector, mSearchWords, mShareImageUrl, mShareVideoUrl, misopen.toString());
	}
	public void ShareVideoAndSnapshot() {
		// Any id other than these five buttons does nothing.
		switch (mSharebuttonId) {
		case R.id.ShareToWeixin:
			Share.share(
					Share.SHARE_TYPE.SHARE_WEIXIN, this, mShareTitle,
					mShareText, mShareImageUrl, mSharePageUrl);
			MobclickAgent.onEvent(getApplicationContext(), "share_weixin");
			break;
		case R.id.ShareToWeixinPengyouquan:
			Share.share(
					Share.SHARE_TYPE.SHARE_WEIXIN_PENGYOUQUAN, this,
					mShareTitle, mShareText, mShareImageUrl,
					mSharePageUrl);
			MobclickAgent.onEvent(getApplicationContext(), "share_pyq");
			break;
		case R.id.ShareToQQ:
			
			Share.share(
					Share.SHARE_TYPE.SHARE_QQ, this, mShareTitle,
					mShareText, mShareImageUrl, mSharePageUrl);
			
			MobclickAgent.onEvent(getApplicationContext(), "share_qq");
			break;
		case R.id.ShareToSinaWeibo:
			Share.share(
					Share.SHARE_TYPE.SHARE_SINA_WEIBO, this,
					mShareTitle, mShareText, mShareImageUrl,
					mSharePageUrl);
			MobclickAgent.onEvent(getApplicationContext(), "share_weibo");
			break;
		case R.id.ShareToSquare:
			// The square target does not use Share; it forwards the newly registered line to the
			// square on the server.
			ShareUGCToSquareRequest(mitemInfo.line_id.toString());
			break;
		}

	}
	/**
	 * Only passes the result on to the superclass.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {      
        super.onActivityResult(requestCode, resultCode, data);  
    }  
}
