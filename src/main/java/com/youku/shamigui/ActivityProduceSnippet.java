/*
 * Turns a JSON snippet description from the launching intent into a rendered video job.
 * ParseSentence assigns local paths, renders one subtitle image per sentence and a director end
 * card. onVideoDownloadByCommBase then downloads every phrase clip through a FileDownloader, and
 * after onComplete, doTranscode hands the StreamInfo to a TranscodeUnit. Work is posted as Task
 * objects onto the activity handler, and download callbacks update shared counters under a lock on
 * the activity. The progress bar is split into request, download and transcode spans, and the
 * marquee list gains actor lines as downloads start.
 */
package com.youku.shamigui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.youku.shamigui.ui.base.BaseActivity;
import com.youku.shamigui.ui.util.BitmapCache;
import com.youku.shamigui.ui.util.RIContainer;
import com.youku.shamigui.ui.util.StreamInfo;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.ui.util.task.Task;
import com.youku.shamigui.ui.widget.CommonCaption;
import com.youku.shamigui.view.ProgressView;
import com.youku.shamigui.view.marquee.MarqueeListView;

import java.util.ArrayList;
import java.util.List;

public class ActivityProduceSnippet extends BaseActivity implements MarqueeListView.OnMarqueeListener, TranscodeUnit.TranscodeProcessCallback, CommonCaption.OnButtonListener {

    /**
     * Delay passed to beginDelay for every deferred Task in this class.
     */
    private static int TASK_BEGIN_DELAY = 100;
    /**
     * The three spans below sum to 1.0: 0.05 is shown when parsing starts, downloads fill 0.05 to
     * 0.90, and the last 0.1 is the transcoding stage.
     */
    private static float PROGRESS_HTTP_REQUEST = 0.05f;
    private static float PROGRESS_HTTP_DOWNLOAD = 0.85f;
    private static float PROGRESS_VIDEO_TRANSCODE = 0.1f;

    private SpecialTopicInfo.TopicItemInfo mmainInfo = new SpecialTopicInfo.TopicItemInfo();

    private StreamInfo mStreamInfo = null;
    private MarqueeListView mListView = null;
    /**
     * Count of finished downloads; ParseSentence sets it to 0 and each onFinish pre-increments it,
     * so it is also the numerator of the download progress.
     */
    private int mStreamIndex = -1;
    private TranscodeUnit mTranscodeUnit = null;
    private Handler mHandler = null;

    /**
     * Per-sentence subtitle records holding only the image path and the start and end timestamps,
     * filled in ParseSentence.
     */
    List<StreamInfo.StreamSentence> mListsubtitle = new ArrayList<>();

    private ProgressView mProgress = null;
    private TextView mTextView = null;
    /**
     * Holds the command string returned by TranscodeUnit.StartCopyVideo.
     */
    private String mRencodecommand = " ";
    private String mDirector = null;
    private String mActor = null;
    /**
     * Highest actor index already shown in the marquee; starting at -1 lets index 0 through.
     */
    private int mActorIndex = -1;

    /**
     * Set while a download run is active; onOpenFailed and onComplete set it back to null under
     * the activity lock.
     */
    private FileDownloader mFileDownloader = null;

    /**
     * Fills in the local file paths the job needs and renders the overlay bitmaps, returning at
     * once when the stream info is null, uninitialized or has no sentences. It runs on the calling
     * thread and is called before downloads start, since it sets mStreamIndex to 0 and sets the
     * phrase paths.
     */
    void ParseSentence()
    {
        if (mStreamInfo == null || !mStreamInfo.initialized() || mStreamInfo.sentences_num <= 0 || mStreamInfo.sentences == null) return;

        // Posted rather than called directly, so the first 5% appears after TASK_BEGIN_DELAY on
        // the handler.
        new Task() {
            @Override
            public void execute() {
                setProgress(PROGRESS_HTTP_REQUEST);
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);

        int fIndex = 0;
        String pathCache = Util.getExternalCacheDir(this);
        String pathFiles = Util.getExternalFilesDir(this);

        // Final outputs go to external files storage, and clips and images to external cache; the
        // output base name is "0", giving 0.mp4, 0.st.mp4 and 0.jpg.
        String pathOutput = pathFiles, pathTemp = pathCache;

        String fileName = String.valueOf(fIndex);
        String fullPath = pathOutput + fileName;

        mStreamInfo.output.output_dir = pathOutput;
        mStreamInfo.output.output_video = fullPath + ".mp4";
        mStreamInfo.output.output_videost = fullPath + ".st.mp4";
        mStreamInfo.output.output_snap = fullPath + ".jpg";

        if (mStreamInfo.sentences_num > 0 && mStreamInfo.sentences != null)
        {
            for (StreamInfo.StreamSentence sentence : mStreamInfo.sentences)
            {
                if (sentence.phrases_num <= 0 || sentence.phrases == null) continue;

                for (StreamInfo.StreamPhrase phrase : sentence.phrases)
                {
                    // Each clip path is built from the MD5 of its video id, so phrases that share
                    // a video id get the same cache path.
                    fileName = Util.getMD5Str(phrase.video_id);
                    fullPath = pathTemp + fileName;
                    phrase.path_local = fullPath + ".mp4";
                }
            }

            // Subtitle images are named by sentence position, e.g. sentence 2 gets 2.st.png in the
            // cache directory.
            for (int i = 0, I = mStreamInfo.sentences_num; i < I; ++i)
            {
                fileName = String.valueOf(i);
                fullPath = pathTemp + fileName;

                mStreamInfo.sentences[i].image_local = fullPath + ".st.png";
            }
        }

        fileName = String.valueOf(fIndex);
        fullPath = mStreamInfo.output.output_dir + fileName;
        mStreamInfo.output.director_name = mDirector;
        mStreamInfo.output.director_image = fullPath + ".dt.png";

        int screen_width = getResources().getDimensionPixelSize(R.dimen.output_video_width);
        int screen_height = getResources().getDimensionPixelSize(R.dimen.output_video_height);

        int subtitle_backgroundcolor = getResources().getColor(R.color.colorSubtitleBackground);
        int subtitle_textcolor = getResources().getColor(R.color.colorSubtitleText);

        int director_backgroundcolor = getResources().getColor(R.color.colorDirectorBackground);

        // One subtitle bitmap is drawn per sentence from the text of its first phrase, saved to
        // its image_local path, then released before the next is built.
        for (int i = 0, I = mStreamInfo.sentences_num; i < I; ++i)
        {
            BitmapCache bitmapCache = BitmapCache.buildSubtitle(
                    375, screen_width, screen_height, mStreamInfo.sentences[i].phrases[0].original, 18.0f, 14.0f, 250
                    , subtitle_textcolor, 7.0f, 7.0f, subtitle_backgroundcolor
            );
            bitmapCache.save(pathTemp, mStreamInfo.sentences[i].image_local);

            StreamInfo.StreamSentence tempsentence = new StreamInfo.StreamSentence();
            tempsentence.image_local = mStreamInfo.sentences[i].image_local;
            tempsentence.timestamp_start = mStreamInfo.sentences[i].timestamp_start;
            tempsentence.timestamp_end = mStreamInfo.sentences[i].timestamp_end;
            mListsubtitle.add(tempsentence);
            bitmapCache.release();
        }

        // mActor keeps the first phrase actor that is non-null, non-empty and not the
        // produce_actor_null string; if no phrase meets all three, it ends as the last phrase's
        // actor.
        String actor_null = getResources().getString(R.string.produce_actor_null);

        mActor = "";
        for (StreamInfo.StreamSentence sentence : mStreamInfo.sentences)
        {
            if(sentence.phrases_num <= 0 || sentence.phrases == null) continue;

            for(StreamInfo.StreamPhrase phrase : sentence.phrases){
                if(mActor != null && mActor.length()>0){
                    if(mActor.equals(actor_null)){
                        mActor = phrase.actor;
                    }else{
                        continue;
                    }
                }else{
                    mActor = phrase.actor;
                }
            }
        }

        // The end card combines the logo with the director name; the logo bitmap is recycled only
        // after the card is saved.
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.video_end_logo2);
        BitmapCache bitmapCache = BitmapCache.buildDirector2(375,screen_width,screen_height,director_backgroundcolor, getResources().getColor(R.color.colorLeft),
                getResources().getColor(R.color.colorRight),getResources().getString(R.string.produce_director_desc), mDirector,123,18,18,14, logo,55,143,51);

        bitmapCache.save(mStreamInfo.output.output_dir, mStreamInfo.output.director_image);
        bitmapCache.release();
        logo.recycle();

        mStreamIndex = 0;
    }

    /**
     * Views and the handler are fetched before ParseSentence because it posts a Task to mHandler,
     * and the actor entries are initialized before any marquee text is formatted from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produce);
        mListView = (MarqueeListView) findViewById(R.id.gs_listview);
        mListView.getMarqueeParameters().setLimit(5); // as in ActivityProduceExt; the default -1 fails the first tick
        mProgress = (ProgressView) findViewById(R.id.gs_progress);
        mTextView = (TextView) findViewById(R.id.gs_percent);
        mHandler = getHandler();
        RIContainer.sEntriesActors.initEntries(this);

        String inputdata = getIntent().getStringExtra("json");
        mStreamInfo = StreamInfo.buildsnippet(null, inputdata);
        ParseSentence();
        onVideoDownloadByCommBase();
    }

    /**
     * Returns a formatted actor line only when actorIndex is below actors_num and above every
     * index shown so far, otherwise null; this shows each actor at most once and in ascending
     * order even if several downloads map to the same index.
     */
    private String generateMarqueeItemFromDownload(StreamInfo streamInfo, int actorIndex){
        String content = null;
        if(actorIndex< streamInfo.actors_num && actorIndex > mActorIndex){
            String format = RIContainer.sEntriesActors.getItemByOrder();
            mActorIndex = actorIndex;
            content = String.format(format, streamInfo.actors[actorIndex]);
        }
        return content;
    }

    /**
     * Creates the downloader only when none exists, queues every phrase URL in phrase order and
     * starts it, all inside a delayed Task on the handler.
     */
    private void onVideoDownloadByCommBase() {
        new Task()
        {
            @Override
            public void execute()
            {
                if (mFileDownloader == null)
                {
                    mFileDownloader = new FileDownloader(Util.getExternalCacheDir(ActivityProduceSnippet.this), new DownloadCallback()
                    {
                        // isExit and mStartIndex belong to this callback object; once isExit is
                        // set by a failure or completion, later onStart and onFinish events return
                        // early.
                        private Boolean isExit = false;
                        private int mStartIndex = 0;

                        @Override
                        public void onOpenFailed(final DownloadFileDesc downloadFileDesc, Exception e)
                        {
                            Log.e("ProduceActivity", "onOpenFailed : " + String.valueOf(downloadFileDesc.Index));

                            synchronized (ActivityProduceSnippet.this) { isExit = true; mFileDownloader = null;}

                            new Task(){ @Override public void execute() {} }.setHandler(mHandler).begin();
                        }

                        @Override
                        public void onStart(final DownloadFileDesc downloadFileDesc)
                        {
                            Log.e("ProduceActivity", "onStart : " + String.valueOf(downloadFileDesc.Index));

                            final float findex;
                            // Start order, not file index, drives the marquee: findex is the
                            // number of starts seen before this one.
                            synchronized (ActivityProduceSnippet.this) { if (isExit) return; findex = mStartIndex++ ; }

                            new Task()
                            {
                                @Override
                                public void execute()
                                {
                                    // Maps the start count onto the actor list, e.g. with 10
                                    // phrases and 4 actors the third start (findex 2) gives
                                    // 2/10*4+0.5 = 1.3, so actor 1.
                                    int index = (int)(findex / mStreamInfo.phrases_num * mStreamInfo.actors_num + 0.5f);
                                    String content = generateMarqueeItemFromDownload(mStreamInfo, index);
                                    if(content != null)
                                        mListView.addContent(content, getHandler());
                                }
                            }.setHandler(mHandler).begin();
                        }

                        @Override
                        public void onProgress(DownloadFileDesc downloadFileDesc, int TotalProgress)
                        {
                            Log.e("ProduceActivity", "onProgress : " + String.valueOf(downloadFileDesc.Index) + ", \"" + String.valueOf(TotalProgress) + "\"");
                        }

                        @Override
                        public void onFinish(final DownloadFileDesc downloadFileDesc)
                        {
                            Log.e("ProduceActivity", "onFinish : " + String.valueOf(downloadFileDesc.Index));

                            new Task()
                            {
                                @Override
                                public void execute()
                                {
                                    // downloadFileDesc.Index is used directly as a position in
                                    // phrases, so it has to match the order in which the URLs were
                                    // queued.
                                    String localPath = downloadFileDesc.AbsolutePath;
                                    mStreamInfo.phrases[downloadFileDesc.Index].path_local = localPath;

                                    int index;
                                    // The finished count is bumped under the activity lock; e.g. 3
                                    // of 10 done gives 0.05 + 0.85*0.3 = 0.305, shown as 30.
                                    synchronized(ActivityProduceSnippet.this) { if(isExit) return; index = ++mStreamIndex; }

                                    setProgress(PROGRESS_HTTP_REQUEST, PROGRESS_HTTP_DOWNLOAD, index, mStreamInfo.phrases_num);
                                }
                            }.setHandler(mHandler).begin();
                        }

                        @Override
                        public void onComplete(ArrayList<DownloadFileDesc> downloadFileDesc)
                        {
                            Log.e("ProduceActivity", "onComplete : " + String.valueOf(mStreamIndex) + " / " + String.valueOf(mStreamInfo.phrases_num));

                            // Clearing mFileDownloader lets a later call create a new downloader;
                            // transcoding is then scheduled on the handler.
                            synchronized (ActivityProduceSnippet.this)
                            {
                                isExit = true;
                                mFileDownloader = null;
                            }

                            onVideoTranscoding();
                        }
                    }  );

                    for (int i = 0, I = mStreamInfo.phrases_num; i < I; ++i)
                    {
                        Log.e("ProduceActivity", "url[" + i + "]");
                        mFileDownloader.AddDownloadURL(mStreamInfo.phrases[i].url_remote, "download");
                    }
                    mFileDownloader.Start();
                }
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
    }

    /**
     * Sets the bar to an absolute fraction and the label to its whole percent, truncated, so 0.999
     * shows 99.
     */
    private void setProgress(float percent)
    {
        mProgress.setProgress(percent);
        int ipercent = (int)(100.0f * percent);
        mTextView.setText(String.valueOf(ipercent));
    }

    /**
     * Scales a 0..1 fraction into the span starting at percentBase and clamps it to between 0 and
     * percentSpace, so overshoot never spills into the next stage.
     */
    private void setProgress(float percentBase, float percentSpace, float percent)
    {
        float percentCurrent = percentSpace * percent;
        if(percentCurrent < 0.0f) percentCurrent = 0.0f;
        else if(percentCurrent >= percentSpace) percentCurrent = percentSpace;
        setProgress(percentBase + percentCurrent);
    }

    /**
     * Same clamping as the fraction overload but takes a count; with float division, 12 of 10
     * clamps to the full span.
     */
    private void setProgress(float percentBase, float percentSpace, final int num, final int den)
    {
        float percentCurrent = percentSpace * ((float)num / den);
        if(percentCurrent < 0.0f) percentCurrent = 0.0f;
        else if(percentCurrent >= percentSpace) percentCurrent = percentSpace;
        setProgress(percentBase + percentCurrent);
    }

    /**
     * Deferred through the handler so doTranscode runs as a handler task rather than inside the
     * downloader's onComplete callback.
     */
    private void onVideoTranscoding()
    {
        new Task()
        {
            @Override
            public void execute()
            {
                doTranscode(mStreamInfo);
            }
        }.setHandler(mHandler).beginDelay(TASK_BEGIN_DELAY);
    }

    /**
     * Only the first call creates the TranscodeUnit, first moving the bar to 0.90, the end of the
     * download span; later calls skip all work, and the result is always true.
     */
    private boolean doTranscode(StreamInfo streamInfo) {
        if (mTranscodeUnit == null)
        {
            setProgress(PROGRESS_HTTP_REQUEST + PROGRESS_HTTP_DOWNLOAD);
            Log.e("ProduceActivity", "doTranscode()");
            mTranscodeUnit = new TranscodeUnit();
            mTranscodeUnit.setCallback(this, this);
            mRencodecommand = mTranscodeUnit.StartCopyVideo(streamInfo);

            Intent intent = new Intent();
            intent.setClass(this, ActivityPreview.class);
            intent.putExtra(getResources().getString(R.string.rencode_command), mRencodecommand);
        }

        return true;
    }

    /**
     * The transcode and caption callbacks below take no action, so the bar stays at 0.90 after
     * doTranscode.
     */
    @Override
    public void onFinish() {}

    @Override
    public void SendTranscodingPercent(float fpercent) {}

    @Override
    public void onFailure(String stdout)
    {
    }

    @Override
    public void onSuccess(String stdout)
    {
    }

    @Override
    public void onReturn() {}

    @Override
    public void onCancel() {}

    /**
     * Marquee callbacks take no action; lines reach the list only through addContent in onStart.
     */
    @Override
    public void onNewItemShow(int index) {

    }

    @Override
    public void onNewItemShown(int index) {

    }

    @Override
    public void onFinished() {

    }
}
