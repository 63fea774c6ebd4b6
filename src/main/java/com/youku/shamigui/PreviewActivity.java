/*
 * Plays a freshly produced video in a 16:9 view, lets the user save a copy to the public camera
 * folder, and shares it to one of four social targets. The intent extras supply the video,
 * subtitle and snapshot paths plus the actor names; getIntentData reads them and builds the share
 * text, and onCreate then starts playback. The play button's visibility doubles as the paused
 * state for the touch and click handlers. Sharing first uploads the video and snapshot through
 * UploadDialog, whose success callback stores the image and page URLs in fields, sets misUpload
 * and calls ShareVideoAndSnapshot; later shares reuse those fields.
 */
package com.youku.shamigui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.share.Share;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.ui.util.task.Task;
import com.youku.shamigui.view.userdraw.BaseActivity;
import com.youku.shamigui.view.userdraw.BaseBackground;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreviewActivity extends BaseActivity {

	private Context mApplicationContext = null;	
	private BaseBackground mBackground = null;	
	
	private VideoViewM mvideoviewm;
	private ImageButton btn_play;
	private TextView mtextview_savefile;
	private TextView mtextview_again;
	
	/**
	 * Captured in onPause so that onResume can seek back and restart only a video that was
	 * actually running.
	 */
	private int mcurrentPosition = 0;
	private boolean isPlaying = false;
	
	/**
	 * True once an upload has produced the share URLs; getIntentData and initViews clear it, so
	 * each new video is uploaded before its first share.
	 */
	private boolean misUpload = false;
	private String mSearchWords = null;
	private String mVideoDirector = null;
	private String mVideoOutputDir = null;
	private String mVideoOutput = null;
	private String mVideoSubtitleOutput = null;
	private String mVideoSnapOutput = null;
	private String[] mVideoActors = null;
	
	private String mShareTitle = "#啥米鬼#";	
	private static final String SHARE_TEXT = "上演最新大剧[点开查看全文]";
	private String mShareText = SHARE_TEXT;
	/**
	 * Defaults used until an upload succeeds; the image URL then becomes the uploaded snapshot
	 * path and the page URL a page built from the returned vid.
	 */
	private String mShareImageUrl = "www.baidu.com";	
	private String mSharePageUrl = "www.baidu.com";
	
	/**
	 * Holds up to three actor names joined by makeShareActors and placed before SHARE_TEXT; it
	 * stays empty when the intent carries no actor array.
	 */
	private String mShareActors = "";
	
	/**
	 * View id of the share button last pressed, which ShareVideoAndSnapshot uses to pick the
	 * target; the initial 0 matches no case, so nothing is shared.
	 */
	private int mSharebuttonId = 0;
	
	/**
	 * Each extra is looked up under a key taken from string resources, so the sender must use the
	 * same resource strings. Without extras all paths stay null and the share text keeps its
	 * default.
	 */
	private void getIntentData() {
		Intent intent = this.getIntent();
		
		Bundle bundle = intent.getExtras();		
		if (bundle != null) {
			
			mSearchWords = bundle.getString(getResources().getString(R.string.data_name_intput_words));
			mVideoDirector = bundle.getString(getResources().getString(R.string.data_name_intput_director));
					
			mVideoOutputDir = bundle.getString(getResources().getString(R.string.data_name_output_video_dir));
			mVideoOutput = bundle.getString(getResources().getString(R.string.data_name_output_video));
			mVideoSubtitleOutput = bundle.getString(getResources().getString(R.string.data_name_output_video_subtitle));
			mVideoSnapOutput = bundle.getString(getResources().getString(R.string.data_name_output_video_snap));
			
			mVideoActors = bundle.getStringArray(getResources().getString(R.string.data_name_output_video_actors));
			
			// Must run before the share text is built, since it fills mShareActors.
			makeShareActors();
			
			mShareText = mShareActors + SHARE_TEXT;
		}
		
		Log.e("PreviewActivity", "SearchWords : \"" + mSearchWords + "\" ; VideoDirector : \"" + mVideoDirector + "\" ; ");
		Log.e("PreviewActivity", "VideoOutput : \"" + mVideoOutput + "\" ;");
		Log.e("PreviewActivity", "VideoSubtitleOutput : \"" + mVideoSubtitleOutput + "\" ;");
		Log.e("PreviewActivity", "VideoSnapOutput : \"" + mVideoSnapOutput + "\" ;");
		Log.e("PreviewActivity", "VideoActors[" + (mVideoActors == null ? "0" : String.valueOf(mVideoActors.length)) + "];");
		
		misUpload = false;
	}
	
	/**
	 * Joins at most the first three actors, adding the 、 separator only between names: {A, B, C,
	 * D} gives A、B、C, and an empty array gives an empty string. A null array leaves the previous
	 * value in place.
	 */
	private void makeShareActors() {
		if (mVideoActors != null) {
			String tmpShareActors = "";
			
			int maxActors = 3;
			int actorCount = mVideoActors.length;
			
			for (int i = 0; i < maxActors && i < actorCount; ++i) {
				if (tmpShareActors.length() > 0) {
					tmpShareActors += "、";
				}
				
				tmpShareActors += mVideoActors[i];
			}
			
			mShareActors = tmpShareActors;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replacing the stored intent lets getIntentData, which reads getIntent(), see the new
		// extras; it also clears misUpload.
		this.setIntent(intent);
		
		getIntentData();
	}
	
	private void initViews(Context context) {
		mApplicationContext = context;
		setMainView(R.layout.activity_preview);	
		setBackgroundView(mBackground = new BaseBackground(this));	

		mvideoviewm = (VideoViewM) this.findViewById(R.id.activitypreview_videoviewm);
		
		// The view fills the display width and takes a 16:9 height by integer division, so a width
		// of 1080 gives 1080 * 9 / 16 = 607.
		Display display = this.getWindowManager().getDefaultDisplay();
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mvideoviewm.getLayoutParams();
		layoutParams.width = display.getWidth();
		layoutParams.height = layoutParams.width * 9 / 16;
		mvideoviewm.setLayoutParams(layoutParams);
		
		mvideoviewm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp) {
				btn_play.setVisibility(View.VISIBLE);
			}
		});
		
		// A touch down toggles playback using btn_play's visibility as the state: hidden means
		// playing, so the tap pauses and shows the button; otherwise it resumes and hides it.
		// Returning true consumes the whole gesture.
		mvideoviewm.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (btn_play.getVisibility() != View.VISIBLE) {
						mvideoviewm.pause();
						btn_play.setVisibility(View.VISIBLE);
					} else {
						mvideoviewm.start();
						btn_play.setVisibility(View.GONE);
					}					
				}
				return true;	
			}
		});

		// The listeners above read btn_play only when events arrive, which happens after this
		// assignment.
		btn_play = (ImageButton) this.findViewById(R.id.activitypreview_button_play);
		mtextview_savefile = (TextView) this.findViewById(R.id.activitypreview_textview_savefile);
		mtextview_again = (TextView) this.findViewById(R.id.activitypreview_textview_again);
		
		btn_play.setOnClickListener(click);
		mtextview_savefile.setOnClickListener(click);
		mtextview_again.setOnClickListener(click);
		
		misUpload = false;
		// All four share images go to the same click listener, which tells them apart by view id.
		ImageView bt_QQ = (ImageView) this.findViewById(R.id.ShareToQQ);
		bt_QQ.setOnClickListener(click);
		ImageView bt_SinaWeibo = (ImageView) this.findViewById(R.id.ShareToSinaWeibo);
		bt_SinaWeibo.setOnClickListener(click);
		ImageView bt_Weixin = (ImageView) this.findViewById(R.id.ShareToWeixin);
		bt_Weixin.setOnClickListener(click);
		ImageView bt_WeixinPengyouquan = (ImageView) this.findViewById(R.id.ShareToWeixinPengyouquan);
		bt_WeixinPengyouquan.setOnClickListener(click);
		
		// Hidden at start because onCreate begins playback right away.
		btn_play.setVisibility(View.GONE);
		
	}	
	
	/**
	 * Starts the background animation after Util.TASK_BEGIN_DELAY rather than inside onCreate; the
	 * null check keeps the task from failing if mBackground is unset.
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("PreviewActivity", "onCreate();");
		
		super.onCreate(savedInstanceState);		
		// getIntentData must precede setVideoPath, which needs mVideoOutput; initViews runs first
		// so that the save label and video view exist before they are configured below.
		initViews(this);
		getIntentData();
		initDelay();	
		
		// The save label starts clickable and white; a save attempt later greys and disables it.
		mtextview_savefile.setText(R.string.preview_savingfile);
		mtextview_savefile.setClickable(true);
		mtextview_savefile.setTextColor(getResources().getColor(R.color.colorWhite));
		
		mvideoviewm.setVideoPath(mVideoOutput);
		mvideoviewm.start();

	}	
	
	@Override
	protected void onDestroy() {
		Log.e("PreviewActivity", "onDestroy();");
		
		onDestroyImpl();	
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Log.e("PreviewActivity", "onPause();");
		
		MobclickAgent.onPause(this);	
		if (mBackground != null) {
			mBackground.pause();
		}
		
		// The position and playing state are read before pause so they reflect what the user left;
		// onResume relies on them.
		mcurrentPosition = mvideoviewm.getCurrentPosition();
		isPlaying = mvideoviewm.isPlaying();
		mvideoviewm.pause();
		super.onPause();		
	}

	@Override
	protected void onResume() {
		Log.e("PreviewActivity", "onResume();");
		
		super.onResume();
		MobclickAgent.onResume(this);					
		if (mBackground != null) {
			mBackground.resume();
		}

		// Playback restarts, at the saved position, only if the video was playing when the activity
		// paused.
		if(isPlaying){
			mvideoviewm.seekTo(mcurrentPosition);
			mvideoviewm.start();
		}
	}

	@Override
	protected void onStop() {
		Log.e("PreviewActivity", "onStop();");
		super.onStop();	
	}
	
	private void onDestroyImpl() {
		// Stops the background work before super.onDestroy tears the activity down.
		if (mBackground != null) {
			mBackground.cancel();
		}
	}
	
	/**
	 * Shared by the play button, the save and again labels and the four share images, dispatching
	 * on the view id.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.activitypreview_button_play:
				btn_play.setVisibility(View.GONE);
				mvideoviewm.start();
				break;
			case R.id.activitypreview_textview_savefile:
				// The copy is named from the current time with the yyyyMMddHHmmss pattern, giving
				// a 14-digit name plus .mp4 inside DCIM/Camera of public storage, so saves made in
				// different seconds get different names.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss"); 
				Date curDate = new Date(System.currentTimeMillis());    
				String videodst = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()+ "/Camera/"+formatter.format(curDate)+ ".mp4";
				
				if(Savefile(mVideoOutput , videodst)){
					mtextview_savefile.setText(R.string.preview_savedfile);
				}
				else{
					mtextview_savefile.setText(R.string.preview_notsavedfile);
				}
				// Whatever the outcome, one attempt disables and greys the label, so further taps
				// do nothing until onCreate resets it.
				mtextview_savefile.setClickable(false);
				mtextview_savefile.setTextColor(getResources().getColor(R.color.colorEditTextHint));
				
				break;
			case R.id.activitypreview_textview_again:
				PreviewActivity.this.finish();
				break;
				
			case R.id.ShareToWeixin:
			case R.id.ShareToWeixinPengyouquan:
			case R.id.ShareToQQ:
			case R.id.ShareToSinaWeibo:
				// The id is stored because the share itself runs later, from the upload callback
				// or from the else branch below.
				mSharebuttonId = v.getId();
				mvideoviewm.pause();	
				btn_play.setVisibility(View.VISIBLE);
				// Upload happens only once per video. Later shares reuse the stored vid and image
				// URLs. showDialog does not wait for the upload: the share follows in OnSuccess, and
				// a cancelled upload shares nothing.
				if (misUpload == false) {				
					final UploadDialog tmpUpload = new UploadDialog(mApplicationContext);
					tmpUpload.SetPath(mVideoOutput, mVideoSnapOutput, new ActivityPreview.DialogListener() {
						public void OnSuccess() {
							misUpload = true;
							mShareImageUrl = tmpUpload.GetPicPath();
							mSharePageUrl = "http://share.example/h5?vid=" + tmpUpload.GetVid();
							ShareVideoAndSnapshot();
						}
						public void OnFailed() {}
					});
					
					DialogResult result = tmpUpload.showDialog();					
					// An OK result sets the same fields that the success callback fills.
					if (result == DialogResult.OK) {	
						misUpload = true;
						
						String VideoID = tmpUpload.GetVid();
						mShareImageUrl = tmpUpload.GetPicPath();
						mSharePageUrl = "http://share.example/h5?vid=" + VideoID;
						
					} else if (result == DialogResult.CANCEL) {		
						
					}
				}
				else ShareVideoAndSnapshot();
				break;				
			}		
		}	
	};
	
	/**
	 * Copies srcfile to dstfile in 1444-byte chunks and returns true when dstfile exists
	 * afterwards. An existing destination counts as success without copying, a missing source
	 * copies nothing and returns false, and any exception during the copy returns false.
	 */
	public boolean Savefile(String srcfile,String dstfile){
		try {
			File oldfile = new File(srcfile);
			File newfile = new File(dstfile);
			
			if(newfile.exists()){
				return true;
			}
			else if (oldfile.exists()) { //文件存在时
				
				try (InputStream inStream = new FileInputStream(srcfile); //读入原文件			
					FileOutputStream outStream = new FileOutputStream(dstfile)) {
					byte[] buffer = new byte[1444];
					int byteread = 0;
					int bytesum = 0; 				
					while ( (byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread; //字节数 文件大小
						outStream.write(buffer, 0, byteread);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错"); 
			e.printStackTrace(); 
			return false;
		}
		
		// After a copy, a media scanner broadcast for the new file lets gallery apps list it
		// without waiting for a full rescan.
		File newfile = new File(dstfile);
		if (newfile.exists()) {
			Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    Uri localUri = Uri.fromFile(newfile);
		    localIntent.setData(localUri);
		    mApplicationContext.sendBroadcast(localIntent);
		} else {
			return false;
		}	
		return true;
	}

	/**
	 * Records a Share analytics event, then passes the title, text, image URL and page URL to
	 * Share.share with the type that matches the pressed button.
	 */
	public void ShareVideoAndSnapshot() {
		MobclickAgent.onEvent(mApplicationContext, "Share");
		switch (mSharebuttonId) {			
		case R.id.ShareToWeixin:
			Share.share(Share.SHARE_TYPE.SHARE_WEIXIN, this, mShareTitle, mShareText, mShareImageUrl, mSharePageUrl);
			break;		
		case R.id.ShareToWeixinPengyouquan:
			Share.share(Share.SHARE_TYPE.SHARE_WEIXIN_PENGYOUQUAN, this, mShareTitle, mShareText, mShareImageUrl, mSharePageUrl);
			break;
		case R.id.ShareToQQ:
			Share.share(Share.SHARE_TYPE.SHARE_QQ, this, mShareTitle, mShareText, mShareImageUrl, mSharePageUrl);
			break;
		case R.id.ShareToSinaWeibo:
			Share.share(Share.SHARE_TYPE.SHARE_SINA_WEIBO, this, mShareTitle, mShareText, mShareImageUrl, mSharePageUrl);
			break;
		default:
			break;
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
	}	
    
	/**
	 * getApplicationInfo throws NameNotFoundException when the package is unknown, so reaching
	 * flag = true means it was found; MATCH_UNINSTALLED_PACKAGES also counts packages uninstalled
	 * with their data kept.
	 */
	public boolean IsInstallApp(Context context, String packagename) {
		boolean flag;
        try {
        	PackageManager packageManager = context.getPackageManager();
        	packageManager.getApplicationInfo(packagename, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        	flag = true;
        }
        catch (PackageManager.NameNotFoundException notfoundexception) {
        	notfoundexception.printStackTrace();
        	flag = false;
        }
        return flag;
    }
}
