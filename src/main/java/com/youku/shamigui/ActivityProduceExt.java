/*
 * Produces a video for the text the user typed, or for a snippet JSON passed in the intent, and
 * then hands the result to ActivityPreview. With typed text it posts the text to the lines
 * endpoint and builds a StreamInfo from the reply. With a snippet JSON it builds the StreamInfo
 * locally. Both paths then render subtitle and director images and download every phrase clip, and
 * transcoding starts once all downloads are done. The progress bar is split into request, download
 * and transcode shares, and the marquee list shows status lines. When the marquee reports it has
 * finished and no cancel dialog is open, the preview screen starts; errors show a tip and close
 * the screen after three seconds.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.base.BaseActivity;
import com.youku.shamigui.ui.util.BitmapCache;
import com.youku.shamigui.ui.util.ERRContainer;
import com.youku.shamigui.ui.util.RIContainer;
import com.youku.shamigui.ui.util.StreamInfo;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.ui.widget.CommonCaption;
import com.youku.shamigui.ui.widget.SharedPreference;
import com.youku.shamigui.ui.widget.WaveView;
import com.youku.shamigui.util.URLContainer;
import com.youku.shamigui.view.ProgressView;
import com.youku.shamigui.view.marquee.MarqueeListView;
import com.youku.shamigui.view.marquee.MarqueeParameters;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityProduceExt extends BaseActivity
{
	/**
	 * Delay in milliseconds before the first progress update (the request share) is shown.
	 */
	private static int TASK_BEGIN_DELAY = 100;
	
	/**
	 * The three shares add up to 1.0: the request ends at 0.05, downloads fill 0.05 to 0.90 and
	 * transcoding fills 0.90 to 1.00.
	 */
	private static float PROGRESS_HTTP_REQUEST = 0.05f;
	private static float PROGRESS_HTTP_DOWNLOAD = 0.85f;
	private static float PROGRESS_VIDEO_TRANSCODE = 0.10f;

    private BaseApplication mbaseapplication = null;

	private String mContent = null;
	private String mDirector = null;
	private String mActor = null;
	private String mJson = null;
	private String mSharetosuare;
	/**
	 * Loaded json object and files
	 */
	private int mStreamIndex = -1;
    /**
     * Filled only on the snippet path, as every phrase word joined in sentence order; used as the
     * words extra for the preview when mContent is empty.
     */
    private String mCode = "";
	private TranscodeUnit mTranscodeUnit = null;
    /**
     * Command string returned by StartCopyVideo and forwarded to the preview screen.
     */
    private String mRencodecommand=" ";
    private TranscodeUnit.TranscodeProcessCallback mTranscodeProcessCallback = null;
	private FileDownloader mFileDownloader = null;
	/**
	 * Counts download starts; its value picks which actor name the marquee shows next.
	 */
	private int mDownloadIndex = 0;
	/**
	 * confirmation dialog for cancelling production
	 */
	private CancelProduceDialog mCancelProduceDialog = null;
	private CancelProduceDialog.OnButtonClickListener mOnButtonClickListener = null;
	/**
	 * While true, the marquee's onFinished does not open the preview, so a visible cancel dialog
	 * holds the flow until the user answers it.
	 */
	private boolean m_dialogShown = false;
	/**
	 * UI Components
	 */
	private boolean m_finished = false;
	private Context mApplicationContext = null;
	private CommonCaption m_CommonCaption = null;
	private MarqueeListView mListView = null;
	private MarqueeParameters mParameters = null;
	private ProgressView mProgress = null;
	private TextView mTextView = null;
	private WaveView mLoadingView = null;
	private MarqueeListView.OnMarqueeListener mOnMarqueeListener = null;
	private CommonCaption.OnButtonListener mOnCaptionListener = null;
	
	/**
	 * Highest actor index already shown in the marquee, so each actor appears at most once.
	 */
	private int mActorIndex = -1;
	/**
	 * Stays -1 until the first transcode marquee line has been produced.
	 */
	private int mLastVideoIndex = -1;
	
	private StreamInfo mStreamInfo = null;
    /**
     * One entry per sentence with only the subtitle image path and its time range; serialized into
     * the preview intent.
     */
    private List<StreamInfo.StreamSentence> mListsubtitle = null;
	
	@Override
	protected void onInitViews() {
		super.onInitViews();
		initViews();
	}

	@Override
	protected void onInitIntent() {
		// initIntentData must run before initRequest, which reads mJson and mContent and appends
		// to the subtitle list.
		super.onInitIntent();
		initIntentData();
		initRequest();
	}

	@Override
	protected void onEntered() {
		// The wave animation was prepared in initViews and starts only once the screen has been
		// entered.
		mLoadingView.start();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private void initIntentData()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null)
		{
			// All intent keys except "json" and "jsonsnippetchecklist" come from string resources,
			// so a sender must use the same resources.
			mContent = bundle.getString(getResources().getString(R.string.data_name_intput_words));
			mDirector = bundle.getString(getResources().getString(R.string.data_name_intput_director));
			mSharetosuare = bundle.getString(getResources().getString(R.string.data_name_intput_type));
			mJson = bundle.getString("json");
			String Jsnippetchecklist = bundle.getString("jsonsnippetchecklist");
			if(Jsnippetchecklist != null)
			{
				// The snippet checklist goes only to StreamInfo's static parser; this activity
				// keeps no reference to it.
				StreamInfo.ParseSnippetlist(Jsnippetchecklist);
			}
		}
		
		mStreamIndex = 0;

		//将片段保存到这里
		// ParseSentence and onSearchSuccess append to this list, so it must exist and be empty
		// before initRequest runs. onInitIntent keeps that order.
		getListSubtitle().clear();
	}
	
	private void initRequest()
	{
		// The marquee entry pools are set up here, before doSearch takes its first line from
		// sEntriesOthers.
		RIContainer.sEntriesActors.initEntries(this);
		RIContainer.sEntriesOthers.initEntries(this);

		// There are two modes, either text search or snippet JSON. If both extras are set, or
		// neither is, no request and no download starts.
		if(mJson == null && mContent != null)
		{
			Log.e("Produce",mContent);
			doSearch(mContent, new Callback() {
				@Override
				public void onFailure(final Request request, final IOException e) {
					// OkHttp calls this on its own thread; gotoError posts to the handler itself,
					// so calling it from here is fine.
					gotoError(ERRContainer.ERROR_PRODUCE_SEARCH_REQUEST_FAIL);
				}

				@Override
				public void onResponse(final Response response) throws IOException {
					if(!response.isSuccessful()) {
						gotoError(ERRContainer.ERROR_PRODUCE_SEARCH_REQUEST_FAIL);
					}else{
						// onSearchSuccess runs on the OkHttp callback thread and does the bitmap
						// rendering and file writing there before returning 0 or an error code.
						int err=onSearchSuccess(mContent, response.body().string());
						
						//begin to download
						if(err == 0)
						{
							// Posting moves the download start onto the activity handler.
							getHandler().post(new Runnable(){
								@Override
								public void run() {
									doSourceDownload();
								}});
						}
						else
						{
							gotoError(err);
						}
					}
				}
			});
		}
		else if(mJson!=null&&mContent==null)
		{
			Log.e("Produce",mJson);

			// The snippet path builds the StreamInfo with no search text.
			setStreamInfo(StreamInfo.buildsnippet(null, mJson));
			// ParseSentence runs synchronously, so every path is set before the posted
			// doSourceDownload reads the phrases.
			ParseSentence();
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					doSourceDownload();
				}
			});

		}

	}
    //Jsnippetchecklistfragment，表示是选择片段进入本界面呢
	 void ParseSentence(){

		// Same preparation as onSearchSuccess for the snippet path. It differs in four ways:
		// subtitle text comes from each sentence's first phrase, fonts and director layout are
		// smaller, the director text colour doubles as the card colour, and it also builds mCode.
		// If the check fails, nothing is set.
		if(mStreamInfo != null && mStreamInfo.initialized() && mStreamInfo.sentences_num > 0 && mStreamInfo.sentences != null)
		{
			getHandler().postDelayed(new Runnable()
			{	
				@Override
				public void run() {
					setProgress(PROGRESS_HTTP_REQUEST);
				}
			}, TASK_BEGIN_DELAY);
			
			// Output files are named "0" inside the files dir, for example dir + "0.mp4",
			// "0.st.mp4" and "0.jpg", joined with no separator added here.
			String dir_cache = Util.getExternalCacheDir(this);
			String dir_temp = Util.getExternalFilesDir(this);
			String fullPath = null;
			String fileName = String.valueOf(0);
			fullPath = dir_temp + fileName;
			
			mStreamInfo.output.output_dir = dir_temp;
			mStreamInfo.output.output_video = fullPath + ".mp4";
			mStreamInfo.output.output_videost = fullPath + ".st.mp4";
			mStreamInfo.output.output_snap = fullPath + ".jpg";

			if(mStreamInfo.sentences_num > 0 && mStreamInfo.sentences != null)
			{
				for(StreamInfo.StreamSentence sentence : mStreamInfo.sentences)
				{
					if(sentence.phrases_num > 0 && sentence.phrases != null)
					{
						for(StreamInfo.StreamPhrase phrase : sentence.phrases)
						{
							// The clip cache name is the MD5 of video_id, so the same video always
							// maps to the same local file.
							fileName = Util.getMD5Str(phrase.video_id);
							fullPath = dir_cache + fileName;
							phrase.path_local = fullPath + ".mp4";
							mCode += phrase.word;
						}
					}
				}
				int j = mStreamInfo.sentences_num;
				for(int i=0; i<j; i++)
				{
					// Subtitle image i is cache dir + i + ".st.png", so the third sentence gets
					// "2.st.png".
					fileName = String.valueOf(i);
					fullPath = dir_cache + fileName;
					mStreamInfo.sentences[i].image_local = fullPath + ".st.png";
				}
			}
			
			fileName = String.valueOf(0);
			fullPath = mStreamInfo.output.output_dir + fileName;
			mStreamInfo.output.director_name = mDirector;
			// The director card goes to the output dir as "0.dt.png".
			mStreamInfo.output.director_image = fullPath + ".dt.png";
			
			int width = getResources().getDimensionPixelSize(R.dimen.output_video_width);
			int height = getResources().getDimensionPixelSize(R.dimen.output_video_height);
			
			int maxh = getResources().getDimensionPixelSize(R.dimen.image_subtitle_maxwidth);
			
			int color_backround = getResources().getColor(R.color.colorSubtitleBackground);
			int color_text = getResources().getColor(R.color.colorSubtitleText);

			int size = getResources().getDimensionPixelSize(R.dimen.image_subtitle_textsize);
			int margin = getResources().getDimensionPixelSize(R.dimen.image_subtitle_margin);
			int padding = getResources().getDimensionPixelSize(R.dimen.image_subtitle_padding);
			int curv = getResources().getDimensionPixelSize(R.dimen.image_subtitle_background_corner);
			
			int director_color = getResources().getColor(R.color.colorDirectorText);
			int director_color_text = getResources().getColor(R.color.colorDirectorText);
			
			int director_size = getResources().getDimensionPixelSize(R.dimen.image_director_textsize);
			int director_margin = getResources().getDimensionPixelSize(R.dimen.image_director_margin);
			int director_padding = getResources().getDimensionPixelSize(R.dimen.image_director_padding);
						
			int j = mStreamInfo.sentences_num;
			for(int i=0; i<j; i++)
			{
				// Reads phrases[0], so every sentence needs at least one phrase. For example, a
				// 5-character phrase gives 5*27+44 = 179 px before the cap.
				int wordnum=mStreamInfo.sentences[i].phrases[0].original.length();
				// subtitle width grows with the word count, capped at the video width
				BitmapCache bitmapCache = BitmapCache.buildSubtitle(
						wordnum*27+44 > width ? width : wordnum*27+44, wordnum*27+44 > width ? width : wordnum*27+44, height,
						mStreamInfo.sentences[i].phrases[0].original, 18f, 14f, wordnum*27+44 > width ? width : wordnum*27+44, color_text, 7f, 7f, color_backround
						);
				bitmapCache.save(dir_cache, mStreamInfo.sentences[i].image_local);
				// A fresh sentence object holds only the image path and timestamps, and that copy
				// is what goes into the serialized list.
				StreamInfo.StreamSentence tempsentence=new StreamInfo.StreamSentence();
				tempsentence.image_local=mStreamInfo.sentences[i].image_local;
				tempsentence.timestamp_start=mStreamInfo.sentences[i].timestamp_start;
				tempsentence.timestamp_end=mStreamInfo.sentences[i].timestamp_end;
				mListsubtitle.add(tempsentence);
				// The bitmap is released after it is saved; only the file on disk is used later.
				bitmapCache.release();
			}
			
			String actor_null = getResources().getString(R.string.produce_actor_null);
			mActor = "";
			// mActor ends up as the first phrase actor that is non-null, non-empty and not the
			// "null actor" string. If no phrase has one, it ends up as the last phrase's actor: a
			// placeholder or a null/empty value is replaced by the next phrase's actor.
			for(StreamInfo.StreamSentence sentence : mStreamInfo.sentences)
			{
				if(sentence.phrases_num > 0 && sentence.phrases != null)
				{
					for(StreamInfo.StreamPhrase phrase : sentence.phrases)
					{

						if(mActor != null && mActor.length() > 0)
						{
							if(actor_null.equals(mActor))
								mActor = phrase.actor;
						}
						else
						{
							mActor = phrase.actor;
						}
					}
				}
			}
			
			// The logo is decoded only to be drawn into the director card and is recycled right
			// after the save.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_end_logo2);
			BitmapCache bitmapCache = BitmapCache.buildDirector2(
					375,
					width,
					height,
					director_color,
					getResources().getColor(R.color.colorLeft),
					getResources().getColor(R.color.colorRight),
					getResources().getString(R.string.produce_director_desc),
					mDirector,
					123,18,18,14,
					bitmap, 55,143,51);
			bitmapCache.save(mStreamInfo.output.output_dir, mStreamInfo.output.director_image);
			bitmapCache.release();
			bitmap.recycle();
			
			// Reset so that the download completion count starts from zero for this stream.
			mStreamIndex = 0;
		}
	}
	/**
	 * Safe to call from any thread because all the work is posted. An unknown code only logs and
	 * skips the tip, but the screen still closes.
	 */
	private void gotoError(final int error){
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Log.e("ProduceActivity","gotoError : " + error);
				
				switch(error)
				{
				case ERRContainer.ERROR_PRODUCE_SEARCH_REQUEST_FAIL:
					setTips(R.string.error_produce_search_request_fail);
					break;
				case ERRContainer.ERROR_PRODUCE_SEARCH_INVALID_JSON:
					setTips(R.string.error_produce_search_invalid_json);
					break;
				case ERRContainer.ERROR_PRODUCE_SEARCH_USELESS_DATA:
					setTips(R.string.error_produce_search_useless_data);
					break;
				case ERRContainer.ERROR_PRODUCE_DOWNLOAD_FAIL:
					setTips(R.string.error_produce_download_fail);
					break;
				case ERRContainer.ERROR_PRODUCE_TRANSCODE_FAIL:
					setTips(R.string.error_produce_transcode_fail);
					break;
				}
				// Closing is delayed three seconds so the tip stays readable.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ActivityProduceExt.this.finish();
					}
				}, 3000);
			}
		});
	}

	/**
	 * Sends a form with "code" (the search text) and "ifopen" (the ShareLines preference as "true"
	 * or "false"). The call is asynchronous, so the callback runs on OkHttp's thread.
	 */
	private void doSearch(String search_string, Callback callback)
	{
		OkHttpClient client = new OkHttpClient();
		String HeaderKeyword;

		Boolean bisopen=SharedPreference.getBoolean("ShareLines",false);
		RequestBody formBody = new FormEncodingBuilder()
				.add("code", search_string)
				.add("ifopen", bisopen.toString())
				.build();


		String HeaderKey = "Authorization";
		// Built every time but attached only when gisLogin is true, giving a header of the form
		// "Token <gghosthand>".
		HeaderKeyword="Token " +mbaseapplication.gghosthand;

		Request request;
		if(mbaseapplication.gisLogin == true) {
			//已登录时请求带Token
			request = new Request.Builder().url(URLContainer.URL_SHAMIGUI_SQUARE + "lines/").header(HeaderKey, HeaderKeyword).post(formBody)
					.build();
		}else {

			request = new Request.Builder().url(URLContainer.URL_SHAMIGUI_SQUARE + "lines/").post(formBody)
					.build();
		}

		// One marquee line is added before the request goes out; mListView and mbaseapplication
		// must already be set by initViews.
		mListView.addContent(generateMarqueeItemFromRequest(mContent), getHandler());
		client.newCall(request).enqueue(callback);
	}
	
	/**
	 * The progress callback is created once and reused. A new TranscodeUnit starts only while none
	 * is held, and success or failure clears it, so only a later call can start another.
	 */
	private void doTranscode(final StreamInfo streamInfo)
	{
		if(mTranscodeProcessCallback == null)
		{
			mTranscodeProcessCallback = new TranscodeUnit.TranscodeProcessCallback(){
				@Override
				public void SendTranscodingPercent(final float fpercent) {

					getHandler().post(new Runnable() {
						@Override
						public void run() {
							// Maps the transcode fraction into the last share: 0.5 gives 0.90 +
							// 0.05 = 0.95 and shows 95. Values outside 0..1 are clamped by
							// setProgress.
							float percent=fpercent;
							setProgress(PROGRESS_HTTP_REQUEST+PROGRESS_HTTP_DOWNLOAD, PROGRESS_VIDEO_TRANSCODE, percent);

							// Only the first transcode update yields a marquee line; later ones
							// return null.
							String val = generateMarqueeItemFromTranscode(mStreamInfo, percent);
							if(val != null)
							{
								mListView.addContent(val, getHandler());
							}
						}
					});
				}

				@Override
				public void onSuccess(String log) {
					// The field is cleared on the transcoder's callback thread before the UI
					// update is posted.
					mTranscodeUnit = null;

					getHandler().post(new Runnable() {
						@Override
						public void run() {
							// Fills the bar to 1.0; pushEnd lets the marquee finish, and its
							// onFinished then opens the preview.
							setProgress(PROGRESS_HTTP_REQUEST + PROGRESS_HTTP_DOWNLOAD + PROGRESS_VIDEO_TRANSCODE);
							mListView.pushEnd();
						}
					});
				}

				@Override
				public void onFailure(String exception) {
					mTranscodeUnit = null;
					
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							gotoError(ERRContainer.ERROR_PRODUCE_TRANSCODE_FAIL);
						}
					});
				}};
		}
		
		if(mTranscodeUnit == null)
		{
			// The bar shows 0.90 while transcoding starts.
			setProgress(PROGRESS_HTTP_REQUEST + PROGRESS_HTTP_DOWNLOAD);
			Log.e("ProduceActivity","doTranscode()");
			mTranscodeUnit = new TranscodeUnit();

			mTranscodeUnit.setCallback(this, mTranscodeProcessCallback);
			mRencodecommand=mTranscodeUnit.StartCopyVideo(streamInfo);

			Intent intent = new Intent(this,ActivityPreview.class);
			intent.putExtra(getResources().getString(R.string.rencode_command),mRencodecommand);
		}
	}
	
	private void doSourceDownload()
	{
		// The downloader is created only once, so repeated posts of doSourceDownload do not
		// restart the downloads. None starts once the screen is finishing.
		if(mFileDownloader == null && !isFinishing())
		{
			// Every callback below comes from the downloader, not the activity handler, so any UI
			// work is posted.
			mFileDownloader = new FileDownloader(
					Util.getExternalCacheDir(getApplicationContext()),
					new DownloadCallback(){
						@Override
						public void onOpenFailed(DownloadFileDesc info,Exception e) {
							getHandler().post(new Runnable() {
								@Override
								public void run() {
									gotoError(ERRContainer.ERROR_PRODUCE_DOWNLOAD_FAIL);
								}
							});
						}
						
						@Override
						public void onStart(DownloadFileDesc info) {
							float findex;
							// The lock is the anonymous callback object, not the activity. findex
							// is a float so that the division below is floating point.
							synchronized(this)
							{
								findex = mDownloadIndex++;
							}
							
							getHandler().post(new Runnable() {
								@Override
								public void run() {
									// Spreads actor names across download starts with rounding:
									// with 6 phrases and 3 actors, the fourth start (findex 3)
									// gives 3/6*3+0.5 = 2.0, so index 2.
									int index = (int)(findex/mStreamInfo.phrases_num*mStreamInfo.actors_num+0.5f);
									String content = generateMarqueeItemFromDownload(mStreamInfo, index);
									if(content != null)
									{
										mListView.addContent(content, getHandler());
									}
								}
							});
						}

						@Override
						public void onProgress(DownloadFileDesc info, int TotalProgress) {
							// Per-file progress is only logged; the bar moves on finished files
							// instead.
							Log.e("ProduceActivity","onProgress : " + String.valueOf(info.Index) + ", \"" + String.valueOf(TotalProgress) + "\"");
						}
						
						@Override
						public void onFinish(DownloadFileDesc info) {
							final DownloadFileDesc fInfo = info;
							Log.e("ProduceActivity","onFinish : " + String.valueOf(fInfo.Index));
							String localPath = fInfo.AbsolutePath;
							// info.Index is used as an index into mStreamInfo.phrases, and the
							// downloader's absolute path replaces the path set earlier.
							mStreamInfo.phrases[fInfo.Index].path_local = localPath;
							
							int index;
							synchronized(this)
							{
								// With 3 of 6 files done, the bar shows 0.05 + 0.85*3/6 = 0.475,
								// which displays 47.
								index = ++mStreamIndex;
							}
							
							getHandler().post(new Runnable() {
								@Override
								public void run() {
									setProgress(PROGRESS_HTTP_REQUEST, PROGRESS_HTTP_DOWNLOAD, index, mStreamInfo.phrases_num);
								}
							});
						}
						
						@Override
						public void onComplete(ArrayList<DownloadFileDesc> result)
						{
							Log.e("ProduceActivity","onComplete : " + String.valueOf(mStreamIndex) + " / " + String.valueOf(mStreamInfo.phrases_num));
							// doTranscode is called directly from the downloader callback, not
							// posted to the handler.
							doTranscode(mStreamInfo);
						}
					});
			
			// The counter and the queue are reset before the phrase URLs are added, in phrase
			// order, and Start runs last.
			mDownloadIndex = 0;
			mFileDownloader.clear();
			int j = mStreamInfo.phrases_num;
			for(int i=0; i<j; i++)
			{
				Log.e("ProduceActivity", "url["+String.valueOf(i)+"] \"" + mStreamInfo.phrases[i].url_remote + "\"");
				mFileDownloader.AddDownloadURL(mStreamInfo.phrases[i].url_remote, "download");
			}
			mFileDownloader.Start();
		}
	}
	
	/**
	 * Returns 0 on success, INVALID_JSON when no initialized StreamInfo could be built, and
	 * USELESS_DATA when it has no sentences. Subtitles use each sentence's raw text at larger
	 * sizes, and the director card uses its own background colour.
	 */
	private int onSearchSuccess(String txt, String data)
	{
		int err = 0;
		
		setStreamInfo(StreamInfo.build(txt, data));
		if(getStreamInfo() == null || !(getStreamInfo().initialized()))
		{
			err = ERRContainer.ERROR_PRODUCE_SEARCH_INVALID_JSON;
		}
		else
		{
			if(getStreamInfo().sentences_num > 0 && getStreamInfo().sentences != null)
			{
				getHandler().postDelayed(new Runnable()
				{	
					@Override
					public void run() {
						setProgress(PROGRESS_HTTP_REQUEST);
					}
				}, TASK_BEGIN_DELAY);
				
				String dir_cache = Util.getExternalCacheDir(this);
				String dir_temp = Util.getExternalFilesDir(this);
				String fullPath = null;
				String fileName = String.valueOf(0);
				fullPath = dir_temp + fileName;
				
				getStreamInfo().output.output_dir = dir_temp;
				getStreamInfo().output.output_video = fullPath + ".mp4";
				getStreamInfo().output.output_videost = fullPath + ".st.mp4";
				getStreamInfo().output.output_snap = fullPath + ".jpg";

				if(getStreamInfo().sentences_num > 0 && getStreamInfo().sentences != null)
				{
					for(StreamInfo.StreamSentence sentence : getStreamInfo().sentences)
					{
						if(sentence.phrases_num > 0 && sentence.phrases != null)
						{
							for(StreamInfo.StreamPhrase phrase : sentence.phrases)
							{
								fileName = Util.getMD5Str(phrase.video_id);
								fullPath = dir_cache + fileName;
								phrase.path_local = fullPath + ".mp4";
							}
						}
					}
					int j = getStreamInfo().sentences_num;
					for(int i=0; i<j; i++)
					{
						fileName = String.valueOf(i);
						fullPath = dir_cache + fileName;
						getStreamInfo().sentences[i].image_local = fullPath + ".st.png";
					}
				}
				
				fileName = String.valueOf(0);
				fullPath = getStreamInfo().output.output_dir + fileName;
				getStreamInfo().output.director_name = mDirector;
				getStreamInfo().output.director_image = fullPath + ".dt.png";
				
				int width = getResources().getDimensionPixelSize(R.dimen.output_video_width);
				int height = getResources().getDimensionPixelSize(R.dimen.output_video_height);
				
				int maxh = getResources().getDimensionPixelSize(R.dimen.image_subtitle_maxwidth);
				
				int color_backround = getResources().getColor(R.color.colorSubtitleBackground);
				int color_text = getResources().getColor(R.color.colorSubtitleText);

				int size = getResources().getDimensionPixelSize(R.dimen.image_subtitle_textsize);
				int margin = getResources().getDimensionPixelSize(R.dimen.image_subtitle_margin);
				int padding = getResources().getDimensionPixelSize(R.dimen.image_subtitle_padding);
				int curv = getResources().getDimensionPixelSize(R.dimen.image_subtitle_background_corner);
				
				int director_color = getResources().getColor(R.color.colorDirectorBackground);
				int director_color_text = getResources().getColor(R.color.colorDirectorText);
				
				int director_size = getResources().getDimensionPixelSize(R.dimen.image_director_textsize);
				int director_margin = getResources().getDimensionPixelSize(R.dimen.image_director_margin);
				int director_padding = getResources().getDimensionPixelSize(R.dimen.image_director_padding);
							
				int j = getStreamInfo().sentences_num;
				for(int i=0; i<j; i++)
				{
					// For example, a 10-character sentence gives 10*27+44 = 314 px, capped at the
					// output width.
					int wordnum=getStreamInfo().sentences[i].raw.length();
					// subtitle width grows with the word count, capped at the video width
					BitmapCache bitmapCache = BitmapCache.buildSubtitle(
							wordnum*27+44 > width ? width : wordnum*27+44, wordnum*27+44 > width ? width : wordnum*27+44, height,
							getStreamInfo().sentences[i].raw, 44f, 27f, wordnum*27+44 > width ? width : wordnum*27+44, color_text, 8f, 8f, color_backround
							);
					bitmapCache.save(dir_cache, getStreamInfo().sentences[i].image_local);
					StreamInfo.StreamSentence tempsentence=new StreamInfo.StreamSentence();
					tempsentence.image_local=getStreamInfo().sentences[i].image_local;
					tempsentence.timestamp_start=getStreamInfo().sentences[i].timestamp_start;
					tempsentence.timestamp_end=getStreamInfo().sentences[i].timestamp_end;
					getListSubtitle().add(tempsentence);
					bitmapCache.release();
				}
				
				String actor_null = getResources().getString(R.string.produce_actor_null);
				mActor = "";
				for(StreamInfo.StreamSentence sentence : getStreamInfo().sentences)
				{
					if(sentence.phrases_num > 0 && sentence.phrases != null)
					{
						for(StreamInfo.StreamPhrase phrase : sentence.phrases)
						{

							if(mActor != null && mActor.length() > 0)
							{
								if(actor_null.equals(mActor))
									mActor = phrase.actor;
							}
							else
							{
								mActor = phrase.actor;
							}
						}
					}
				}
				
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_end_logo2);
				BitmapCache bitmapCache = BitmapCache.buildDirector2(
						560,
						width,
						height,
						director_color,
						getResources().getColor(R.color.colorLeft),
						getResources().getColor(R.color.colorRight),
						getResources().getString(R.string.produce_director_desc),
						mDirector,
						180,18,18,14,
						bitmap, 75,280,68);
				bitmapCache.save(getStreamInfo().output.output_dir, getStreamInfo().output.director_image);
				bitmapCache.release();
				bitmap.recycle();
			}
			else
			{
				err = ERRContainer.ERROR_PRODUCE_SEARCH_USELESS_DATA;
			}
		}
		
		return err;
	}

	private void doCancelProduceDialog()
	{
		// The dialog and its listener are built on first use and then reused for every quit
		// request.
		if(mCancelProduceDialog == null)
		{
			mCancelProduceDialog = new CancelProduceDialog(this);
			mOnButtonClickListener = new CancelProduceDialog.OnButtonClickListener()
			{
				@Override
				public void onCancel() {
					mCancelProduceDialog.dismiss();
					m_dialogShown = false;
					// If the marquee finished while the dialog was open, closing the dialog
					// continues to the preview.
					if(m_finished)
					{
						doAutoFinish();
					}
				}

				@Override
				public void onOk() {
					mCancelProduceDialog.dismiss();
					m_dialogShown = false;
					// OK aborts production; finish stops the downloader and the transcoder.
					finish();
				}
			};
			
			mCancelProduceDialog.setListener(mOnButtonClickListener);
		}
		m_dialogShown = true;
		mCancelProduceDialog.showDialogAsync();
	}
	
	private void doAutoFinish()
	{
		// Goes to the preview if the marquee has finished, otherwise closes the screen.
		if(m_finished)
			gotoActivityPreview();
		else
			finish();
	}
	
	@Override
	public void finish()
	{
		// Background work is stopped before the activity closes; gotoError, the dialog's OK and
		// gotoActivityPreview all end here.
		if(mFileDownloader != null)
			mFileDownloader.Terminate();
		if(mTranscodeUnit != null)
			mTranscodeUnit.Interrupt();
		super.finish();
	}
	
	private void onQuitButtonOnClick()
	{
		doCancelProduceDialog();
	}
	
	private void gotoActivityPreview()
	{
		Intent intent = new Intent(this,ActivityPreview.class);
		// On the snippet path mContent is null, so the joined phrase words in mCode are sent
		// instead.
		if(mContent != null && mContent.length() > 0)
			intent.putExtra(getResources().getString(R.string.data_name_intput_words), mContent);
		else
		{
			intent.putExtra(getResources().getString(R.string.data_name_intput_words), mCode);
		}
		intent.putExtra(getResources().getString(R.string.data_name_intput_director), mDirector);
		intent.putExtra(getResources().getString(R.string.data_name_output_video), mStreamInfo.output.output_video);
		intent.putExtra(getResources().getString(R.string.data_name_output_video_dir), mStreamInfo.output.output_dir);
		intent.putExtra(getResources().getString(R.string.data_name_output_video_subtitle), mStreamInfo.output.output_videost);
		intent.putExtra(getResources().getString(R.string.data_name_output_video_snap), mStreamInfo.output.output_snap);
		intent.putExtra(getResources().getString(R.string.data_name_output_video_actors), mStreamInfo.actors);
		intent.putExtra(getResources().getString(R.string.rencode_command),mRencodecommand);
		intent.putExtra(getResources().getString(R.string.lineid), mStreamInfo.lineid);
		intent.putExtra(getResources().getString(R.string.data_name_intput_type), mSharetosuare);

		//将字幕的信息传入moviepreview
		Bundle bundle=new Bundle();
		// The cast works because getListSubtitle creates an ArrayList, which is Serializable.
		bundle.putSerializable("subtitlelist",(Serializable) mListsubtitle);
		intent.putExtras(bundle);
		startActivity(intent);
		
		// This screen closes after the preview starts, which also stops any leftover downloader or
		// transcoder.
		finish();
	}
	
	private void initViews()
	{
		// Must run before onEntered and doSearch, which use the loading view, the marquee and
		// mbaseapplication set here.
		setContentView(R.layout.activity_produce);
		
		mOnMarqueeListener = new MarqueeListView.OnMarqueeListener(){
			@Override
			public void onNewItemShow(int index) {
				Log.e("ProgressController","onNewItemShow : " + index);
			}
			@Override
			public void onNewItemShown(int index) {
				Log.e("ProgressController","onNewItemShown : " + index);
			}
			
			@Override
			public void onFinished() {
				Log.e("ProgressController","onFinished");
				// Set before the check so that a dialog dismissed later can still reach the
				// preview.
				m_finished = true;
				if(!m_dialogShown)
				{
					gotoActivityPreview();
				}
			}};
			
        // Every caption button leads to the cancel confirmation instead of leaving at once.
        mOnCaptionListener = new CommonCaption.OnButtonListener() {
			@Override
			public void onReturn() {
				onQuitButtonOnClick();
			}

			@Override
			public void onCancel() {
				onQuitButtonOnClick();
			}

			@Override
			public void onFinish() {
				onQuitButtonOnClick();
			}
        };

		mApplicationContext = getApplicationContext();
        mbaseapplication = (BaseApplication)getApplication();
		m_CommonCaption = (CommonCaption) findViewById(R.id.common_caption);
		mListView = (MarqueeListView) findViewById(R.id.gs_listview);
		mProgress = (ProgressView) findViewById(R.id.gs_progress);
		mTextView = (TextView) findViewById(R.id.gs_percent);
		mLoadingView = (WaveView) findViewById(R.id.loading);
		
		m_CommonCaption.showText("", false, false).setOnButtonListener(mOnCaptionListener);
		m_CommonCaption.showCancel().setOnButtonListener(mOnCaptionListener);
		
		mParameters = mListView.getMarqueeParameters();
		mParameters.setTextSize(
				getResources().getDimensionPixelSize(R.dimen.produce_loading_text_min), 
				getResources().getDimensionPixelSize(R.dimen.produce_loading_text_max)
				).setPadding(
						0, 
						0, 
						0, 
						getResources().getDimensionPixelSize(R.dimen.produce_loading_text_bottom)
						).setTextColor(
								0xFFF07213, 0xFFF07213,
								0xFFF1AE5E, 0xFFF1AE5E
								).setTextGravity(Gravity.CENTER_HORIZONTAL).setContentTime(
										200, 200
										).setLimit(5);
		
		mListView.setMarqueeParameters(mParameters).setOnMarqueeListener(mOnMarqueeListener);
		
		mLoadingView.setPercent(0.4f);
		// The wave uses a fixed level of 0.4 and is driven by the activity handler.
		mLoadingView.prepare(getHandler());
	}
	
	private void setProgress(float percent)
	{
		mProgress.setProgress(percent);
		// The label truncates: 0.475 shows "47".
		int ipercent = (int)(percent*100);
		mTextView.setText(String.valueOf(ipercent));
	}
	
	private void setProgress(float percentBase, float percentSpace, float percent)
	{
		// Clamps the part to [0, percentSpace]; for example, base 0.9, space 0.1 and percent 1.3
		// give 0.13, clamped to 0.1, so the total is 1.0.
		float percentCurrent = percent*percentSpace;
		if(percentCurrent < 0)
			percentCurrent = 0;
		else if(percentCurrent >= percentSpace)
			percentCurrent = percentSpace;
		setProgress(percentBase + percentCurrent);
	}
	
	private void setProgress(float percentBase, float percentSpace, int num, int den)
	{
		// Float division: a positive num over a den of zero gives infinity, which is clamped to
		// the full span.
		float percentCurrent = percentSpace*((float) num/(float) den);
		if(percentCurrent < 0)
			percentCurrent = 0;
		else if(percentCurrent >= percentSpace)
			percentCurrent = percentSpace;
		setProgress(percentBase + percentCurrent);
	}

	private String generateMarqueeItemFromRequest(String search_string)
	{
		// The argument is ignored; the next entry from the general pool is returned.
		return RIContainer.sEntriesOthers.getItemByOrder();
	}
	private String generateMarqueeItemFromDownload(StreamInfo streamInfo, int actorIndex)
	{
		String s = null;
		// Returns null for indexes past the actor list or already shown. Indexes therefore only
		// increase, and a skipped index is never shown later.
		if(actorIndex >= streamInfo.actors_num)				//编写字符串略过
			s = null;
		//判断actorIndex这个字母是否在已打印出来的字母列表中
		else if(actorIndex <= mActorIndex)
			s = null;
		else
		{
			String format = RIContainer.sEntriesActors.getItemByOrder();
			mActorIndex = actorIndex;
			// The actor template takes the actor's name as its single format argument.
			s = String.format(format, streamInfo.actors[actorIndex]);
		}
		
		return s;
	}

	private String generateMarqueeItemFromTranscode(StreamInfo streamInfo, float percent)
	{
		String s = null;
		// Only the first call returns a line, so transcoding adds one marquee entry at most.
		if(mLastVideoIndex == -1)
		{
			mLastVideoIndex = 0;
			s = RIContainer.sEntriesOthers.getItemByOrder();
		}

		return s;
	}

	private void setStreamInfo(StreamInfo streamInfo)
	{
		mStreamInfo = streamInfo;
	}

	private StreamInfo getStreamInfo()
	{
		return mStreamInfo;
	}
	//字幕片段列表，首次使用时创建
	private List<StreamInfo.StreamSentence> getListSubtitle() {
		// Created lazily so that initIntentData's clear and both rendering paths can append
		// without a null check.
		if (mListsubtitle == null) {
			mListsubtitle=new ArrayList<>();
		}
		return mListsubtitle;
	}
}
