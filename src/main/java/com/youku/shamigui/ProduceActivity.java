/*
 * Runs the production screen. It posts the user's text to a search service and turns the reply
 * into a StreamInfo of sentences and phrases. It then downloads every phrase clip, joins and
 * transcodes them into the output video, and opens the preview screen. Each step is queued as a
 * delayed Task on mHandler: initRequest posts the search, onRequestListSuccess sets local paths
 * and renders the subtitle and director images, onVideoDownloadByCommBase runs a FileDownloader,
 * onVideoTranscoding starts a TranscodeUnit, and its callbacks finish the run. A progress bar
 * fills in three weighted stages while a marquee list shows status lines. The marquee's onFinished
 * opens the preview, and any failure goes through gotoError, which shows a tip and then closes the
 * activity.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.ui.util.BitmapCache;
import com.youku.shamigui.ui.util.ERRContainer;
import com.youku.shamigui.ui.util.RIContainer;
import com.youku.shamigui.ui.util.StreamInfo;
import com.youku.shamigui.util.URLContainer;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.ui.util.helper.AutoFitHelper;
import com.youku.shamigui.ui.util.http.HttpRequest;
import com.youku.shamigui.ui.util.task.Task;
import com.youku.shamigui.view.FlowView;
import com.youku.shamigui.view.ProgressView;
import com.youku.shamigui.view.interfaces.IOnFinishedListener;
import com.youku.shamigui.view.marquee.MarqueeListView;
import com.youku.shamigui.view.marquee.MarqueeParameters;
import com.youku.shamigui.view.userdraw.BaseActivity;
import com.youku.shamigui.view.userdraw.BaseBackground;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the marquee listener, so the end of the status list can open the preview. It is also the
 * transcode callback, so join and transcode progress and results come back here.
 */
public class ProduceActivity extends BaseActivity implements MarqueeListView.OnMarqueeListener,TranscodeUnit.TranscodeProcessCallback{
    /**
     * Delay passed to every Task's beginDelay on mHandler, so each pipeline step is queued rather
     * than run inline.
     */
    private static int TASK_BEGIN_DELAY = 100;

    /* 产出页面当前的进度系数 */
    private static float PROGRESS_HTTP_REQUEST = 0.05f;
    /**
     * The three stage weights add up to 1.0. The bar therefore reaches 0.05 after the search, 0.90
     * after all downloads and 1.0 after transcoding.
     */
    private static float PROGRESS_HTTP_DOWNLOAD = 0.85f;
    private static float PROGRESS_VIDEO_TRANSCODE = 0.10f;

    private Context mApplicationContext = null;

    private BaseBackground mBackground = null;
    /**
     * Package-visible so the Flow click listeners can hide or shake it.
     */
    FlowView mFlowView = null;

    private MarqueeListView mListView = null;
    private MarqueeParameters mParameters = null;

    private ProgressView mProgress = null;
    private TextView mTextView = null;
    private View mButtonQuit = null;

    /**
     * Search text and director name, read from the starting Intent and passed on to
     * PreviewActivity.
     */
    private String mContent = null;
    private String mDirector = null;
    private String mActor = null;

    private HttpRequest mRequestSearch = null;

    private HttpRequest mRequestDownload = null;

    private StreamInfo mStreamInfo = null;
    /**
     * Number of phrases handled so far. It is reset to 0 when the search reply is parsed and
     * raised as each downloaded file finishes; the HTTP downloader reads it as the next phrase to
     * fetch.
     */
    private int mStreamIndex = -1;

    private TranscodeUnit mTranscodeUnit = null;
    /**
     * The command StartCopyVideo returns (subtitles, director card, snapshot); run once the join
     * has succeeded, then cleared.
     */
    private String mTranscodeCommand = null;

    /**
     * Created with the activity on the main thread, so it posts to the main looper; every Task in
     * this class is handed this handler.
     */
    private Handler mHandler = new Handler();

    /**
     * Turned off as soon as an error is reported, so the back key cannot close the screen while
     * the error tip is running.
     */
    private boolean mCouldShowQuitFlowTips = true;
    /**
     * While true, onFinished only records completion, and the confirm button opens the preview
     * instead.
     */
    boolean mQuitCheckShown = false;
    /**
     * Set when the marquee finishes, so the confirm button can still go to the preview afterwards.
     */
    boolean mTotalFinished = false;

    private View.OnClickListener mBackPressedCancel = null;
    private View.OnClickListener mBackPressedEnter = null;
    private View.OnClickListener mFlowViewShake = null;
    private IOnFinishedListener mOnErrorTimeOut = null;

    /**
     * Highest phrase index already announced with an actor line, so each index adds at most one
     * marquee item.
     */
    private int mActorIndex = -1;

    /**
     * Stays -1 until the first transcode progress report, which adds the only transcode marquee
     * line.
     */
    private int mLastVideoIndex = -1;

    private HttpItentDownloader mHttpItentDownloader = null;
    private FileDownloader mFileDownloader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews(this);

        initRequest();

        initDelay();
    }

    /**
     * Starts the background animation after a short delay instead of directly inside onCreate.
     */
    private void initDelay() {
        new Task(){
            @Override
            public void execute() {
                if(mBackground != null){
                    mBackground.begin();
                }
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
    }

    @Override
    public void onBackPressed() {
        if(mCouldShowQuitFlowTips){
            onQuitButtonOnClick();
        }
    }

    private void onQuitButtonOnClick() {
        finish();
    }

    private void initViews(Context context) {
        mApplicationContext = context;

        setMainView(R.layout.activity_produce);

        setBackgroundView(mBackground = new BaseBackground(this));

        setFlowView(mFlowView = new FlowView(this));

        mButtonQuit = findViewById(R.id.button_quit);
        mListView = (MarqueeListView) findViewById(R.id.gs_listview);
        mProgress = (ProgressView) findViewById(R.id.gs_progress);
        mTextView = (TextView) findViewById(R.id.gs_percent);

        // Marquee text size, scaled by AutoFitHelper from the two given design values and used for
        // both text size arguments.
        int marqueeSize = AutoFitHelper.getDistanceX(375.0f, 16.0f);

        mParameters = mListView.getMarqueeParameters();
        mParameters.setTextSize(marqueeSize, marqueeSize).setTextColor(getResources().getColor(R.color.colorProduceMarqueeItemHide),getResources().getColor(R.color.colorProduceMarqueeItemShow),getResources().getColor(R.color.colorProduceMarqueeItemShow),getResources().getColor(R.color.colorProduceMarqueeItemShow)).setTextGravity(Gravity.LEFT).setContentTime(200, 200).setLimit(5);
        mListView.setMarqueeParameters(mParameters).setOnMarqueeListener(this);

        mButtonQuit.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v){
                onQuitButtonOnClick();
            }
        });
    }

    /**
     * Reads the Intent, then after a short delay loads the marquee entry lists and posts the
     * search. A successful, parseable reply goes straight on to downloading; every other outcome
     * goes to gotoError.
     */
    private void initRequest()
    {
        getIntentData();

            new Task(){
                @Override
                public void execute() {
                    // Both entry lists must be loaded before doSearch, which takes its first
                    // marquee line from sEntriesOthers.
                    RIContainer.sEntriesActors.initEntries(ProduceActivity.this);
                    RIContainer.sEntriesOthers.initEntries(ProduceActivity.this);

                    // OkHttp invokes these on its own worker thread, so onRequestListSuccess runs
                    // there too; gotoError and the download step queue their screen work back on
                    // mHandler.
                    Callback futureCallback = new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            gotoError(ERRContainer.ERROR_PRODUCE_SEARCH_REQUEST_FAIL);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            // A response with a non-success status is reported the same way as a
                            // network failure.
                            if (!response.isSuccessful()) {
                                gotoError(ERRContainer.ERROR_PRODUCE_SEARCH_REQUEST_FAIL);
                            } else {
                                // Returns 0 when the reply was parsed and all files were prepared,
                                // otherwise an ERRContainer code.
                                int err = onRequestListSuccess(response.body().string());
                                if(err == 0){
                                    onVideoDownloadByCommBase();
                                }else{
                                    gotoError(err);
                                }
                            }
                        }
                    };

                    doSearch(mContent, futureCallback);
                }
            }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
    }

    @Override
    protected void onDestroy() {
        onDestroyImpl();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        if(mBackground != null){
            mBackground.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if(mBackground != null){
            mBackground.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs from onDestroy, from gotoActivityPreview and from the error tip, so it can run more
     * than once. The downloader and transcoder are nulled after stopping, so a repeat call skips
     * them.
     */
    private void onDestroyImpl() {
        if(mListView != null){
            mListView.cancel();
        }
        if(mBackground != null){
            mBackground.cancel();
        }

        if(mFileDownloader != null){
            mFileDownloader.Terminate();
            mFileDownloader = null;
        }

        if(mTranscodeUnit != null) {
            mTranscodeUnit.Interrupt();
            mTranscodeUnit = null;
        }
    }

    /*
     * 获取传输的数据
     */
    private void getIntentData(){
        // Without extras, mContent and mDirector stay null.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mContent = extras.getString(getResources().getString(R.string.data_name_intput_words));
            mDirector = extras.getString(getResources().getString(R.string.data_name_intput_director));
        }
    }

    /**
     * Stops all work, hands the search text, director, output paths and actor list to
     * PreviewActivity, and closes this screen. It reads mStreamInfo, so it expects a parsed search
     * result.
     */
    final void gotoActivityPreview()
    {
        onDestroyImpl();
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra(getResources().getString(R.string.data_name_intput_words), mContent);
        intent.putExtra(getResources().getString(R.string.data_name_intput_director), mDirector);
        intent.putExtra(getResources().getString(R.string.data_name_output_video), mStreamInfo.output.output_videost);
        intent.putExtra(getResources().getString(R.string.data_name_output_video_dir), mStreamInfo.output.output_dir);
        intent.putExtra(getResources().getString(R.string.data_name_output_video_subtitle), mStreamInfo.output.output_videost);
        intent.putExtra(getResources().getString(R.string.data_name_output_video_snap), mStreamInfo.output.output_snap);
        intent.putExtra(getResources().getString(R.string.data_name_output_video_actors), mStreamInfo.actors);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the text tip matching the error code; a code not listed here shows none. It then shows
     * the failure flow tip with 2000 as its duration argument, and that tip's finish listener
     * stops all work and closes the activity.
     */
    private void gotoErrorImpl(int error_code){
        switch(error_code){
            case ERRContainer.ERROR_PRODUCE_SEARCH_REQUEST_FAIL:
                utilShowTips(R.string.error_produce_search_request_fail);
                break;
            case ERRContainer.ERROR_PRODUCE_SEARCH_INVALID_JSON:
                utilShowTips(R.string.error_produce_search_invalid_json);
                break;
            case ERRContainer.ERROR_PRODUCE_SEARCH_USELESS_DATA:
                utilShowTips(R.string.error_produce_search_useless_data);
                break;
            case ERRContainer.ERROR_PRODUCE_DOWNLOAD_FAIL:
                utilShowTips(R.string.error_produce_download_fail);
                break;
            case ERRContainer.ERROR_PRODUCE_TRANSCODE_FAIL:
                utilShowTips(R.string.error_produce_transcode_fail);
                break;
        }

        // Built on the first error and reused if more errors arrive.
        if(mOnErrorTimeOut == null){
            mOnErrorTimeOut = new IOnFinishedListener() {
                @Override
                public void onFinished(Object object) {
                    onDestroyImpl();
                    finish();
                }
            };
        }

        mFlowView.showTips(R.string.flowtips_fail_produce, 2000, mOnErrorTimeOut);
    }

    /**
     * Called from network, download and transcode callbacks. The back key is blocked at once, and
     * the visible error handling is deferred to a Task on mHandler.
     */
    private void gotoError(int error_code){
        mCouldShowQuitFlowTips = false;

        // Copied into a final local so the anonymous Task can capture it.
        final int errid = error_code;
        new Task(){
            @Override
            public void execute() {
                gotoErrorImpl(errid);
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
    }

    /**
     * percent is a fraction of the whole bar, and the text shows it truncated to a whole number.
     * For example, 0.537 shows as 53.
     */
    private void setProgress(float percent){
        mProgress.setProgress(percent);
        int ipercent =(int)((percent * 100));
        mTextView.setText(String.valueOf(ipercent));
    }

    /**
     * Adds part of a stage to the progress already reached. fWeight is the fraction of the stage
     * that is done, and the added share is clamped between 0 and current_percent. For example,
     * prev 0.90, stage 0.10 and weight 0.5 give 0.95, while a weight of 1.3 is capped at 1.0.
     */
    private void setProgress(float prev_percent, float current_percent, float fWeight)
    {
        float fWP = current_percent * fWeight;
        if(fWP < 0.0f){
            fWP = 0.0f;
        }else if(fWP >= current_percent){
            fWP = current_percent;
        }
        setProgress(prev_percent + fWP);
    }

    /**
     * Same as the weighted form, with index/count as the fraction done. For example, prev 0.05,
     * stage 0.85 and 3 of 10 phrases give 0.05 + 0.255 = 0.305; index equal to count fills the
     * whole stage.
     */
    private void setProgress(float prev_percent, float current_percent, int index, int count)
    {
        float fWP = current_percent * ((float)index / (float)count);
        if(fWP < 0.0f){
            fWP = 0.0f;
        }else if(fWP >= current_percent){
            fWP = current_percent;
        }
        setProgress(prev_percent + fWP);
    }

    /**
     * Posts the search text as a form to the search URL and returns true at once. The reply
     * arrives on callback; the first marquee line is shown before the call is queued.
     */
    private boolean doSearch(String content, Callback callback){
        OkHttpClient client = new OkHttpClient();

        RequestBody formBody = new FormEncodingBuilder()
                .add("key", "")
                .add("original", content)
                .add("device_id", "")
                .build();
        Request requestOkHttp = new Request.Builder()
                .url(URLContainer.URL_SHAMIGUI_SEARCH)
                .post(formBody)
                .build();

        mListView.addContent(generateMarqueeItemFromRequest(mContent), mHandler);

        client.newCall(requestOkHttp).enqueue(callback);
        return true;
    }

    /**
     * Search through HttpRequest instead of OkHttp. The result tests the mRequestSearch field, so
     * it is false only when URLContainer gives no parameters and no earlier request exists.
     */
    private boolean doSearch(String content, HttpRequest.IHttpRequestCallBack callback){
        HttpRequest.HttpParams params = URLContainer.getSearchRequest(content);

        if(params != null){
            setProgress(0.0f);
            mListView.addContent(generateMarqueeItemFromRequest(mContent), mHandler);

            params.setCallback(callback);
            mRequestSearch = new HttpRequest(params);
            mRequestSearch.request();
        }

        return mRequestSearch != null;
    }

    /**
     * Downloads one phrase clip into the cache as the MD5 of its video id plus .mp4, and records
     * the URL and the local path on the phrase. It returns false when index is past the last
     * phrase.
     */
    private boolean doDownload(StreamInfo streamInfo, int index, HttpRequest.IHttpRequestCallBack callback){
        if(streamInfo.phrases_num <= index){
            return false;
        }

        StreamInfo.StreamPhrase phrase = streamInfo.phrases[index];

        HttpRequest.HttpParams params = URLContainer.getRemoteVideoRequest(phrase.url_remote);

        if(params != null){
            // Progress is set to the share of phrases already done before this one starts. For
            // example, index 2 of 4 gives 0.05 + 0.425 = 0.475.
            setProgress(PROGRESS_HTTP_REQUEST , PROGRESS_HTTP_DOWNLOAD , index,  streamInfo.phrases_num);

            String item = generateMarqueeItemFromDownload(streamInfo, index);
            mListView.addContent(item, mHandler);

            String temp = Util.getMD5Str(phrase.video_id);
            temp = Util.getExternalCacheDir(this) + temp + ".mp4";

            // The phrase keeps the URL exactly as URLContainer built it.
            phrase.url_remote = params.url;
            phrase.path_local = temp;
            params.setLocalOutputFile(temp);
            params.setCallback(callback);

            mRequestDownload = new HttpRequest(params);
            mRequestDownload.request();
        }

        return mRequestDownload != null;
    }

    /**
     * Starts the transcoder only while none exists. StartCopyVideo begins joining the clips and
     * returns the follow-up command that onSuccess runs next.
     */
    private boolean doTranscode(StreamInfo streamInfo){
        if(mTranscodeUnit == null){
            // Marks the request and download stages complete, which sets the bar to 0.90.
            setProgress(PROGRESS_HTTP_REQUEST + PROGRESS_HTTP_DOWNLOAD);
            Log.e("ProduceActivity", "doTranscode()" );
            mTranscodeUnit = new TranscodeUnit();
            mTranscodeUnit.setCallback(this, this);
            mTranscodeCommand = mTranscodeUnit.StartCopyVideo(streamInfo);
        }

        return true;
    }

    private String generateMarqueeItemFromRequest(String search_string){
        return RIContainer.sEntriesOthers.getItemByOrder();
    }

    /**
     * Returns an actor line only for an index below actors_num and above every index already
     * announced; otherwise it returns null. The sEntriesActors template receives the actor name
     * through String.format. For example, indexes 0, 0, 1 give a line, then null, then a line.
     */
    private String generateMarqueeItemFromDownload(StreamInfo _streamInfo, int _index){
        String result = null;
        if(_index < _streamInfo.actors_num) {
            if(_index > mActorIndex)
            {
                String temp = RIContainer.sEntriesActors.getItemByOrder();
                mActorIndex = _index;
                result = String.format(temp, _streamInfo.actors[_index]);
            }
        }
        return result;
    }

    /**
     * Returns one marquee line on the first transcode report and null for every later report.
     */
    private String generateMarqueeItemFromTranscode(StreamInfo _streamInfo, float percent){
        String result = null;
        if(mLastVideoIndex == -1){
            mLastVideoIndex = 0;
            result = RIContainer.sEntriesOthers.getItemByOrder();
        }
        return result;
    }

    @Override
    public void onNewItemShow(int index) {
        Log.e("ProgressController", "onNewItemShow : " + index);
    }

    @Override
    public void onNewItemShown(int index) {
        Log.e("ProgressController", "onNewItemShown : " + index);
    }

    /**
     * Called when the marquee has played out after pushEnd. It opens the preview unless a quit
     * check is on screen, in which case the confirm button does it.
     */
    @Override
    public void onFinished() {
        Log.e("ProgressController", "onFinished");
        mTotalFinished = true;
        if(mQuitCheckShown == false){
            gotoActivityPreview();
        }
    }

    /**
     * Chainable wrapper over a marquee list for adding items and pushing the end; items are posted
     * with the activity's handler.
     */
    private class ProgressController{
        private MarqueeListView mMarqueeListView = null;
        public ProgressController setMarqueeListView(MarqueeListView lv){mMarqueeListView = lv;return this;}
        public ProgressController addItem(String item){
            mMarqueeListView.addContent(item, mHandler);
            return this;
        }
        public ProgressController pushEnd(){
            mMarqueeListView.pushEnd();
            return this;
        }
    };


    /**
     * Downloads the phrases one after another. Each success queues the next phrase by
     * mStreamIndex, and once every phrase is done it moves on to transcoding. start() enters the
     * chain by calling onSuccess directly, so phrase 0 is fetched first.
     */
    private class HttpItentDownloader implements HttpRequest.IHttpRequestCallBack
    {
        private boolean gotFinished = false;

        HttpItentDownloader(){}

        @Override
        public void onSuccess(HttpRequest request, HttpRequest.HttpResults results) {
            gotFinished = true;
            // With n phrases, the success that follows fetching phrase n-1 finds mStreamIndex
            // equal to n and moves on to transcoding.
            if(mStreamIndex >= mStreamInfo.phrases_num){
                onVideoTranscoding();
            }else {
                new Task() {
                    @Override
                    public void execute() {
                        setProgress(PROGRESS_HTTP_REQUEST, PROGRESS_HTTP_DOWNLOAD, mStreamIndex, mStreamInfo.phrases_num);
                        // The post-increment fetches the current index and leaves mStreamIndex
                        // pointing at the next phrase.
                        doDownload(mStreamInfo, mStreamIndex ++, mHttpItentDownloader);
                    }
                }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
            }
        }

        @Override
        public void onFailed(HttpRequest request) {
            gotoError(ERRContainer.ERROR_PRODUCE_DOWNLOAD_FAIL);
        }

        void start(){
            this.onSuccess(null, null);
        }
    };

    /**
     * Parses the search reply and prepares every local file the later steps need; it returns 0 or
     * an ERRContainer code. It runs on the OkHttp thread, so only the progress update is posted to
     * mHandler, and the subtitle and director images are rendered right here.
     */
    private int onRequestListSuccess(String str_results){
        mStreamInfo = StreamInfo.build(mContent, str_results);

        if(mStreamInfo == null || !mStreamInfo.initialized()){
            return ERRContainer.ERROR_PRODUCE_SEARCH_INVALID_JSON;
        }

        if(mStreamInfo.sentences_num <= 0 || mStreamInfo.sentences == null){
            return ERRContainer.ERROR_PRODUCE_SEARCH_USELESS_DATA;
        }

        new Task() {
            @Override
            public void execute() {
                setProgress(PROGRESS_HTTP_REQUEST);
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);

        final String dir_cache = Util.getExternalCacheDir(this);
        final String dir_files = Util.getExternalFilesDir(this);

        // The output files use key 0 in the files directory (0.mp4, 0.st.mp4 and 0.jpg), so every
        // run uses the same names.
        String next_key = String.valueOf(0);

        String file_name;

        String temp = dir_files + next_key;
        mStreamInfo.output.output_dir = dir_files;
        mStreamInfo.output.output_video = temp + ".mp4";
        mStreamInfo.output.output_videost = temp + ".st.mp4";
        mStreamInfo.output.output_snap = temp + ".jpg";

        if(mStreamInfo.sentences_num > 0 && mStreamInfo.sentences != null) {
            for (StreamInfo.StreamSentence sentence : mStreamInfo.sentences) {
                if (sentence.phrases_num > 0 && sentence.phrases != null) {
                    for (StreamInfo.StreamPhrase phrase : sentence.phrases) {
                        // Each phrase clip is cached under the MD5 of its video id, so the same
                        // clip always maps to the same file name.
                        file_name = Util.getMD5Str(phrase.video_id);
                        temp = dir_cache + file_name;
                        phrase.path_local = temp + ".mp4";
                    }
                }
            }

            int sentenceIndex = 0;
            // Subtitle images are named by sentence index in the cache directory: 0.st.png,
            // 1.st.png and so on.
            for (; sentenceIndex < mStreamInfo.sentences_num; sentenceIndex++) {
                next_key = String.valueOf(sentenceIndex);

                temp = dir_cache + next_key;
                mStreamInfo.sentences[sentenceIndex].image_local = temp + ".st.png";
            }
        }

        /* 生成Director的缓存目录 */
        next_key = String.valueOf(0);

        // The director card is saved as 0.dt.png in the output directory.
        temp = mStreamInfo.output.output_dir + next_key;

        mStreamInfo.output.director_name = mDirector;
        mStreamInfo.output.director_image = temp + ".dt.png";

        int videoWidth = getResources().getDimensionPixelSize(R.dimen.output_video_width);
        int videoHeight = getResources().getDimensionPixelSize(R.dimen.output_video_height);

        int subtitleBackroundColor = getResources().getColor(R.color.colorSubtitleBackground);
        int subtitleTextColor = getResources().getColor(R.color.colorSubtitleText);

        int directorBackroundColor = getResources().getColor(R.color.colorDirectorBackground);


        int count = mStreamInfo.sentences_num;
        // Renders one subtitle image per sentence and releases each bitmap right after saving it.
        for(int i = 0; i < count; i++){
            BitmapCache bitmap = BitmapCache.buildSubtitle(375, videoWidth, videoHeight, mStreamInfo.sentences[i].raw, 18.0f, 14.0f, 250, subtitleTextColor, 7.0f, 7.0f, subtitleBackroundColor);
            bitmap.save(dir_cache, mStreamInfo.sentences[i].image_local);
            bitmap.release();
        }

         String actor_null = getResources().getString(R.string.produce_actor_null);
        // Takes the first phrase actor and keeps replacing it while it is empty or equals the
        // no-actor string. The first real actor therefore wins; for example, the placeholder, then
        // A, then B gives A.
        mActor = "";
        for(StreamInfo.StreamSentence sentence : mStreamInfo.sentences){
            if(sentence.phrases_num>0&&sentence.phrases!=null){
                for(StreamInfo.StreamPhrase phrase : sentence.phrases){
                    if (mActor == null || mActor.length() <= 0) {

                        mActor = phrase.actor;
                    }else{
                        if(actor_null.equals(mActor)){
                            mActor = phrase.actor;
                        }
                    }
                }
            }
        }


        // Renders the director end card with the logo and saves it to director_image; the logo
        // bitmap is recycled once the card is built.
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.video_end_logo2);
        BitmapCache director = BitmapCache.buildDirector2(375, videoWidth, videoHeight, directorBackroundColor, getResources().getColor(R.color.colorLeft), getResources().getColor(R.color.colorRight), getResources().getString(R.string.produce_director_desc), mDirector, 123
                ,18,18,14,logo,55,143,51);

        director.save(mStreamInfo.output.output_dir, mStreamInfo.output.director_image);

        director.release();
        logo.recycle();
        // Resets the counter that onFinish raises as each downloaded file completes.
        mStreamIndex = 0;
        return 0;
    }


    private void onVideoDownloadByHttpIntent(){
        mHttpItentDownloader.start();
    }

    /**
     * Hands every phrase URL to a single FileDownloader and reacts to its callbacks. onStart adds
     * actor lines, onFinish stores the file path and advances the progress, onComplete starts
     * transcoding, and onOpenFailed goes to the error screen.
     */
    private void onVideoDownloadByCommBase(){
        new Task(){
            @Override
            public void execute() {
                // Only one downloader exists. Completion or open failure nulls it again. None starts
                // once the screen is closing.
                if(mFileDownloader == null && !isFinishing()){
                    mFileDownloader = new FileDownloader(Util.getExternalCacheDir(ProduceActivity.this), new DownloadCallback(){
                        // Set on completion or open failure; after that, any pending onStart or
                        // onFinish work is dropped.
                        private Boolean isExit = false;
                        // Counts the files that have started, used to spread the actor lines
                        // across the download.
                        private int mStartIndex = 0;
                        @Override
                        public void onOpenFailed(final DownloadFileDesc downloadFileDesc, Exception ex) {
                            Log.e("ProduceActivity","onOpenFailed : "+String.valueOf(downloadFileDesc.Index));
                            // The flag, the counters and mFileDownloader are also read from Tasks
                            // on mHandler, so they are changed under the activity's lock.
                            synchronized (ProduceActivity.this){
                                isExit = true;
                                mFileDownloader = null;
                            }

                            new Task(){
                                @Override
                                public void execute() {
                                    gotoError(ERRContainer.ERROR_PRODUCE_DOWNLOAD_FAIL);
                                }
                            }.setHandler(mHandler).begin();
                        }

                        @Override
                        public void onStart(final DownloadFileDesc downloadFileDesc) {
                            Log.e("ProduceActivity","onStart : "+String.valueOf(downloadFileDesc.Index));

                            final float findex;
                            synchronized (ProduceActivity.this){
                                if(isExit){
                                    return;
                                }
                                findex = mStartIndex++;
                            }

                            new Task(){
                                @Override
                                public void execute() {
                                    // Maps the start count onto the actor list, rounded to
                                    // nearest. For example, the third start (findex 2) of 8
                                    // phrases with 4 actors gives 2/8*4 + 0.5 = 1.5, which
                                    // truncates to actor index 1.
                                    int max_index = (int) (findex / mStreamInfo.phrases_num * mStreamInfo.actors_num + 0.5f);
                                    String item = generateMarqueeItemFromDownload(mStreamInfo, max_index);
                                    if(item != null) {
                                        mListView.addContent(item, mHandler);
                                    }
                                }
                            }.setHandler(mHandler).begin();
                        }

                        @Override
                        public void onProgress(DownloadFileDesc downloadFileDesc, int TotalProgress) {
                            Log.e("ProduceActivity","onProgress : "+String.valueOf(downloadFileDesc.Index)+", \""+String.valueOf(TotalProgress)+"\"");
                        }

                        @Override
                        public void onFinish(final DownloadFileDesc downloadFileDesc) {
                            Log.e("ProduceActivity","onFinish : "+String.valueOf(downloadFileDesc.Index));
                            new Task(){
                                @Override
                                public void execute() {
                                    String downloadPath = downloadFileDesc.AbsolutePath;
                                    // The downloader's own path replaces the one set while parsing
                                    // the reply.
                                    mStreamInfo.phrases[downloadFileDesc.Index].path_local = downloadPath;

                                    int current = 0;
                                    synchronized (ProduceActivity.this){
                                        if(isExit){
                                            return;
                                        }
                                        // The pre-increment yields the number of finished files.
                                        // For example, the 4th of 10 sets the bar to 0.05 +
                                        // 0.85*0.4 = 0.39.
                                        current = ++ mStreamIndex;
                                    }

                                    setProgress(PROGRESS_HTTP_REQUEST, PROGRESS_HTTP_DOWNLOAD, current, mStreamInfo.phrases_num);
                                }
                            }.setHandler(mHandler).begin();
                        }

                        @Override
                        public void onComplete(ArrayList<DownloadFileDesc> downloadFileDesc) {
                            Log.e("ProduceActivity","onComplete : "+ String.valueOf(mStreamIndex)+" / "+String.valueOf(mStreamInfo.phrases_num));
                            synchronized (ProduceActivity.this){
                                isExit = true;
                                mFileDownloader = null;
                            }
                            // Moves on to transcoding once the downloader reports every file done.
                            onVideoTranscoding();
                        }
                    });
                    int nCount = mStreamInfo.phrases_num;
                    for(int i = 0;i < nCount;i ++){
                        Log.e("ProduceActivity","url["+String.valueOf(i)+"]");
                        mFileDownloader.AddDownloadURL(mStreamInfo.phrases[i].url_remote, "download");
                    }
                    mFileDownloader.Start();
                }
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
    }

    /**
     * Queues doTranscode on mHandler after the usual short delay.
     */
    private void onVideoTranscoding(){
        new Task(){
            @Override
            public void execute() {
                doTranscode(mStreamInfo);
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
    }

    @Override
    public void SendTranscodingPercent(final float fpercent) {
        new Task(){
            @Override
            public void execute() {
                setProgress(PROGRESS_HTTP_REQUEST + PROGRESS_HTTP_DOWNLOAD, PROGRESS_VIDEO_TRANSCODE, fpercent);
                String val = generateMarqueeItemFromTranscode(mStreamInfo, fpercent);
                if(val != null) {
                    mListView.addContent(val, mHandler);
                }
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
    }

    @Override
    public void onSuccess(String str_result) {
        if(mTranscodeCommand != null){
            mTranscodeUnit.StartTranscode(mTranscodeCommand, mStreamInfo.output.output_videost);
            mTranscodeCommand = null;
            return;
        }
        mTranscodeUnit = null;

        new Task(){
            @Override
            public void execute() {
                setProgress(PROGRESS_HTTP_REQUEST + PROGRESS_HTTP_DOWNLOAD + PROGRESS_VIDEO_TRANSCODE);
                mListView.pushEnd();
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
    }

    @Override
    public void onFailure(String str_result) {
        mTranscodeUnit = null;
        gotoError(ERRContainer.ERROR_PRODUCE_TRANSCODE_FAIL);
    }
}
