/*
 * Shows one topic that arrives as a JSON intent extra: a 16:9 header video with a cover image,
 * like and share controls, and a two-page pager. The first page is a two-column grid of snippet
 * clips and the second is a text box. onCreate parses the topic first, then initView binds the
 * header, then the pager, grid adapter and tab cursor are built. The send button opens the produce
 * screen either with the typed text, when m_sendable is 1, or with a checklist of picked snippets.
 * Typing and checking snippets cancel each other through bisinput and m_sendable, and
 * mPlayLastHolder keeps at most one snippet clip playing at a time.
 */
package com.youku.shamigui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.base.BaseActivity;
import com.youku.shamigui.ui.util.ERRContainer;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.ui.widget.FavView;
import com.youku.shamigui.ui.widget.SharedPreference;
import com.youku.shamigui.util.URLContainer;
import com.danikula.videocache.HttpProxyCacheServer;
import com.youku.shamigui.util.VideoCacheProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for the header buttons, the share icon and the send icon, and
 * as the text watcher of the input box, so every edit re-runs inputChanged.
 */
public class ActivitySpecialtopicDetail extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Holds the activity itself, not the application object; it is used for toasts, the share
     * dialog and the snippet video views created in Play.
     */
    private Context mApplicationContext = null;
    private ViewPager mPager;//页卡内容
    private ImageView mcursor;//动画图片
    /**
     * Current x translation of the tab cursor in pixels; each page change animates from this value
     * to the new target and then stores the target.
     */
    private int lastsliderpos=0;

    private GridView gridView;
    /**
     * Pages of the pager in order: index 0 is the snippet grid and index 1 is the text input page.
     */
    private List<View> listViews; // Tab页面列表
    private EditText m_input = null;
    private TextView m_tips = null;
    /**
     * Maximum length of sendable text; for example, 35 typed characters make the tips report 5 too
     * many and disable text sending.
     */
    private static final int INPUT_LIMIT = 30;
    private TextView mtxtview_director;
    private TextView mtxtview_scenario;
    private LinearLayout mlnlayout_snippet;
    private TextView mTextView_title = null;
    private TextView mTextView_snippet_title =null;
    private TextView mTextView_dianzannum =null;
    private TextView mTextView_zhuanfanum = null;
    public ImageView mButton_dianzan = null;
    public ImageView mButton_zhuanfa = null;
    private FavView mfavview = null;
    private ItemListInfo msnippetlistInfos = new ItemListInfo();
    /**
     * Replaced in onCreate by the parsed topic; initView, the grid adapter, the like button and
     * the share dialog all read it, so parsing has to come before them.
     */
    private SpecialTopicInfo.TopicItemInfo mmainInfo = new SpecialTopicInfo.TopicItemInfo();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private RecyclerView mRecyclerView = null;
    /**
     * Only images[0] is read, and it is passed to each SnippetPicture as its image id.
     */
    private int images[] = {R.drawable.test,R.drawable.test,R.drawable.test,R.drawable.test,R.drawable.test};
    private ImageView mmainback_imageview = null;
    public VideoViewM mVideoviewm = null;
    View bt_exit;
    CheckBox bt_play, bt_mute;
    public View mimage_main_mask = null;
    private ScrollView mscrollview = null;
    /**
     * Static and set in onCreate from the default display; initView and onBindViewHolder size
     * views from it, so it must be set before either runs.
     */
    private static int mDeviceWidth;
    private static int mDeviceHeight;

    private ImageView msend_imageview = null;
    private BaseApplication mbaseapplication = null;
    SnippetPictureAdapter msnippetpictureadapter = null;

    /**
     * Created during activity construction, so runnables posted to it from OkHttp callback threads
     * run on the main thread; the like request also sends its error codes here.
     */
    private Handler mSpecialTopicDetailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what < 2) {

            }
        }
    };
    /**
     * The holder whose clip was started last; Play pauses it before another holder starts, so only
     * one snippet plays at a time.
     */
    private SnippetPictureAdapter.SnippetViewHolder mPlayLastHolder; //最近一次开始播放的Holder

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(getApplicationContext());

        if (mRecyclerView != null)
        {
            for (int i=0; i<mRecyclerView.getChildCount(); ++i)
            {
                View item = mRecyclerView.getChildAt(i);
                if (item != null)
                {
                    SnippetPictureAdapter.SnippetViewHolder viewHolder = (SnippetPictureAdapter.SnippetViewHolder) mRecyclerView.getChildViewHolder(item);
                    viewHolder.Reset();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(getApplicationContext());
        if (mRecyclerView != null)
        {
            for (int i=0; i<mRecyclerView.getChildCount(); ++i)
            {
                View item = mRecyclerView.getChildAt(i);
                if (item != null)
                {
                    SnippetPictureAdapter.SnippetViewHolder viewHolder = (SnippetPictureAdapter.SnippetViewHolder) mRecyclerView.getChildViewHolder(item);
                    viewHolder.Reset();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mApplicationContext = this;
        setContentView(R.layout.activity_specialtopic_detail);
        Intent intent = getIntent();
        WindowManager wm = (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        // Stored before initView, which sizes the header views from it.
        mDeviceWidth = wm.getDefaultDisplay().getWidth();
        mDeviceHeight = wm.getDefaultDisplay().getHeight();
        String json = intent.getStringExtra("json");

        // Turns the "json" extra into the topic model; its fields feed the title, the counters,
        // the video paths and the snippet list.
        mmainInfo = SpecialTopicInfo.ParseItem(json);
        initView();
        mPager = (ViewPager) findViewById(R.id.activity_special_detail_viewpager);
        listViews = new ArrayList<View>();

        View view;
        LayoutInflater mInflater = getLayoutInflater();
        view = mInflater.inflate(R.layout.layout_specialtopdetail_gridview, null);
        listViews.add(view);

        // The grid lives inside the first pager page, so it is looked up in the inflated page view
        // and not in the activity layout.
        mRecyclerView = (RecyclerView)view.findViewById(R.id.specialtopdetail_snippet_recyclerView);
        //创建两列的GridLayoutManager
        GridLayoutManager layoutManager = new GridLayoutManager(mApplicationContext,2);
        mRecyclerView.setLayoutManager(layoutManager);

        view = mInflater.inflate(R.layout.activity_specialtopic_detail_input, null);
        listViews.add(view);
        m_input = (EditText) view.findViewById(R.id.specialtopdetail_input_main);
        // The watcher is registered before the adapter exists; no text is set in between, so
        // inputChanged, which reads the adapter, cannot run early.
        m_input.addTextChangedListener(this);
        m_tips  = (TextView) view.findViewById(R.id.specialtopdetail_input_tips);

        mscrollview = (ScrollView) findViewById(R.id.activity_special_scrollview);
        // One grid cell per topic snippet; the adapter's mCheckedlist is what the send button
        // turns into the checklist.
        msnippetpictureadapter = new SnippetPictureAdapter(mmainInfo,images,this);

        //设置adapter
        mRecyclerView.setAdapter(msnippetpictureadapter);
        mRecyclerView.addItemDecoration(new DividerGridItemDecoration(this));

        // Pages are passed as prebuilt views; the adapter adds and removes them without creating
        // new ones.
        mPager.setAdapter(new MyPagerAdapter(listViews));
        mPager.setCurrentItem(0);

        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mtxtview_scenario = (TextView) findViewById(R.id.activity_special_detail_textview_scenario);
        // The scenario label switches to page 1 (text input) and the director label to page 0
        // (snippet grid).
        mtxtview_scenario.setOnClickListener(new MyOnClickListener(1));
        mtxtview_director = (TextView) findViewById(R.id.activity_special_detail_textview_director);
        mtxtview_director.setOnClickListener(new MyOnClickListener(0));

        mcursor = (ImageView) findViewById(R.id.activity_special_detail_imageview_cursor);
        float width = getResources().getDimension(R.dimen.activity_special_detail_imageview_cursor_width);

        // Centers the cursor under the first half-width tab; e.g. width 1080 and cursor width 60
        // give (540 - 60) / 2 = 240.
        int off = (mDeviceWidth/2 - (int)width)/2;
        mcursor.setTranslationX(off+mDeviceWidth/2*0);
        lastsliderpos = off+mDeviceWidth/2*0;
        mlnlayout_snippet = (LinearLayout) findViewById(R.id.activity_special_detail_lnlayeout);
        // Starts in text mode, so grid checkboxes are shown unchecked until a snippet is checked.
        bisinput = true;


        mbaseapplication = (BaseApplication) this.getApplication();


    }

    private int onRequestSuccess(String data) {
        return 0;
    }

    /**
     * Binds the header controls and fills them from mmainInfo, so it has to run after the topic is
     * parsed and mDeviceWidth is set.
     */
    private void initView() {
        msend_imageview = (ImageView) findViewById(R.id.specialtopdetail_send_imageview);
        msend_imageview.setOnClickListener(this);

        bt_exit = findViewById(R.id.activity_special_detail_button_back);
        bt_exit.setOnClickListener(this);
        bt_play = (CheckBox) findViewById(R.id.activity_special_detail_button_play);
        bt_play.setOnClickListener(this);
        bt_mute = (CheckBox) findViewById(R.id.activity_special_detail_button_volumn);
        bt_mute.setOnClickListener(this);

        mTextView_title = (TextView) findViewById(R.id.activity_special_detail_textview_videotitle);
        mTextView_title.setText(mmainInfo.title);

        mfavview = (FavView)findViewById(R.id.specialtopicdetail_favView);
        // The floating animation view gets the activity's handler from the base class.
        mfavview.init(getHandler());

        mButton_dianzan = (ImageView) findViewById(R.id.activity_special_detail_imageview_dianzan);
        mButton_zhuanfa = (ImageView) findViewById(R.id.activity_special_detail_imageview_zhuanfa);
        mButton_zhuanfa.setOnClickListener(this);
        mTextView_dianzannum = (TextView)findViewById(R.id.activity_special_detail_textview_dianzannum);
        mTextView_dianzannum.setText(String.valueOf(mmainInfo.thumbs_up));
        mTextView_zhuanfanum = (TextView)findViewById(R.id.activity_special_detail_textview_zhuanfanum);
        mTextView_zhuanfanum.setText(String.valueOf(mmainInfo.forward));
        mmainback_imageview = (ImageView) findViewById(R.id.activity_special_detail_videoviewm_bg);
        mimage_main_mask = findViewById(R.id.activity_special_detail_mask);

        // Cover and video both take the full screen width at 16:9; width 1080 gives 1080 * 9 / 16
        // = 607 in integer math.
        android.view.ViewGroup.LayoutParams lp = mmainback_imageview.getLayoutParams();
        lp.width = mDeviceWidth;
        lp.height = mDeviceWidth*9/16;
        mmainback_imageview.setLayoutParams(lp);

        mVideoviewm = (VideoViewM) findViewById(R.id.activity_special_detail_videoviewm);
        lp = mVideoviewm.getLayoutParams();
        lp.width = mDeviceWidth;
        lp.height = mDeviceWidth*9/16;
        mVideoviewm.setLayoutParams(lp);
        // Returning true tells the media player the error was handled; the toast goes through
        // runOnUiThread.
        mVideoviewm.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            public boolean onError(MediaPlayer mp, int what, int extra) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "无法播放次视频", Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            }

        });

        String id = mmainInfo.id;
        String path = mmainInfo.picture_addr;
       // The cover image is loaded only for a non-empty URL, otherwise the view keeps its layout
       // drawable.
       if (path != null && path.length()>0) {
            imageLoader.displayImage(path, mmainback_imageview);
        }
        mVideoviewm.setVideoPath(mmainInfo.video_addr);

        // The like icon reflects the parsed liked flag.
        if (mmainInfo.isDanzan)
            mButton_dianzan.setImageResource(R.drawable.icon_dianzan);
        else
            mButton_dianzan.setImageResource(R.drawable.bt_dianzan);

        // mdianzan_count is captured from thumbs_up when the listener is created and incremented
        // locally after a successful like.
        mButton_dianzan.setOnClickListener(new View.OnClickListener() {
            int mdianzan_count = mmainInfo.thumbs_up;
            @Override
            public void onClick(View v) {
                // The request is sent only while the topic is not yet liked; the animation below
                // plays on every click.
                if (mmainInfo.isDanzan == false) {
                    URLContainer.RequestData("topics/"+id+"/up/", null, new com.squareup.okhttp.Callback() {
                        @Override
                        public void onFailure(Request request, IOException e)
                        {
                            // OkHttp runs this callback off the main thread, so failures are
                            // reported as message codes to the handler.
                            mSpecialTopicDetailHandler.sendEmptyMessage(ERRContainer.ERROR_SPECIALDETAIL_REQUEST_FAIL );
                        }

                        @Override
                        public void onResponse(Response response) throws IOException
                        {
                            if (response.isSuccessful() == false)
                            {
                                mSpecialTopicDetailHandler.sendEmptyMessage(ERRContainer.ERROR_SPECIALDETAIL_RESPONSE_FAIL );
                                // The body of an unsuccessful response is closed so that the
                                // connection's resources are released.
                                response.body().close();
                                return;
                            }

                            // Reading the body as a string consumes and closes it.
                            int err = onRequestSuccess(response.body().string());

                            if (err == 0) {
                                // UI updates go through the main-thread handler; the liked flag is
                                // also stored under "topics" plus the topic id.
                                mSpecialTopicDetailHandler.post(new Runnable(){
                                    public void run(){
                                        mdianzan_count++;
                                        mTextView_dianzannum.setText(String.valueOf(mdianzan_count));
                                        mmainInfo.isDanzan = true;
                                        SharedPreference.putBoolean("topics" + mmainInfo.id,true);
                                        mButton_dianzan.setImageResource(R.drawable.icon_dianzan);
                                    }
                                });
                            }
                            else {
                                mSpecialTopicDetailHandler.sendEmptyMessage(ERRContainer.ERROR_SPECIALDETAIL_INVALID_JSON);
                            }
                        }
                    });

                }
                // The animation starts 30 px right of the button's screen position, capped at half
                // the FavView width; e.g. button x 900 and width 1080 give 930, capped to 540.
                int loc[] = new int[2];
                v.getLocationOnScreen(loc);
                int x = loc[0]+0+30;
                int y = loc[1]+0;
                mfavview.start(15,1000,mfavview.getSize()/5,mfavview.getSize(),x<mfavview.getWidth()/2?x:mfavview.getWidth()/2,y, 0, 0, mfavview.getWidth(),mfavview.getHeight()/2,mfavview.getWidth(),mfavview.getHeight());
            }
        });
    }

    /**
     * Does nothing for null or empty words; a stored "Director" preference replaces the passed
     * director, which is used only when no preference exists.
     */
    private void gotoActivityProduce(String words, String director) {
        if (null != words && words.length()>0) {
            SharedPreferences pre = getSharedPreferences("Preferences", MODE_PRIVATE);
            director = pre.getString("Director", director);

            Intent intent = new Intent(this, ActivityProduce.class);
            intent.putExtra(getResources().getString(R.string.data_name_intput_words), words);
            intent.putExtra(getResources().getString(R.string.data_name_intput_director), director);
            intent.putExtra(getResources().getString(R.string.data_name_intput_type), "cansharetosquare");
            startActivity(intent);
        }
    }

    /**
     * Passes the topic's raw JSON together with the snippet checklist, then logs an analytics
     * event after the activity is started.
     */
    private void gotoActivityProduceSnippet(String json) {
        Intent intent = new Intent(this, ActivityProduce.class);
        intent.putExtra("json",mmainInfo.json);
        intent.putExtra("jsonsnippetchecklist",json);
        intent.putExtra(getResources().getString(R.string.data_name_intput_type), "cansharetosquare");
        startActivity(intent);

        MobclickAgent.onEvent(getApplicationContext(), "finish_topicMerge");

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_special_detail_button_play: {

                // Checking starts playback and hides the cover and mask; unchecking only shows the
                // mask and pauses, so the cover stays hidden after the first play.
                if (bt_play.isChecked()) {
                    mmainback_imageview.setVisibility(View.GONE);
                    mimage_main_mask.setVisibility(View.GONE);
                    bt_mute.setVisibility(View.VISIBLE);

                    mVideoviewm.start();
                } else {
                    mimage_main_mask.setVisibility(View.VISIBLE);
                    mVideoviewm.pause();
                }

                break;
            }
            case R.id.activity_special_detail_button_volumn: {
                if (bt_mute.isChecked()) {
                    // Volume is set on VideoViewM's player field, which is checked for null before
                    // use.
                    if(mVideoviewm!=null && mVideoviewm.mediaPlayer!=null)
                        mVideoviewm.mediaPlayer.setVolume(0.0f,0.0f);
                }
                else
                {
                    if(mVideoviewm!=null && mVideoviewm.mediaPlayer!=null)
                        mVideoviewm.mediaPlayer.setVolume(1.0f,1.0f);
                }

                break;
            }
            case  R.id.activity_special_detail_button_back:{
                finish();
                break;
            }
            case R.id.activity_special_detail_imageview_zhuanfa: {

                // Sharing requires login: the dialog receives the topic data and a share page URL
                // built from the topic id and user id, and on success it raises a local forward
                // counter seeded from mmainInfo.forward.
                String id = mmainInfo.id;
                String h5surl = "http://share.example/index/share-special?topics="+id+"&users="+mbaseapplication.guserid;
                if (mbaseapplication.gisLogin)
                {

                    DialogShare dialogshare = new DialogShare(mApplicationContext, "PGC",id,mmainInfo.title,mmainInfo.picture_addr, mmainInfo.video_addr,h5surl, new DialogShare.DialogListener() {
                        int mzhuanfa_count = mmainInfo.forward;
                        @Override
                        public void OnSuccess() {
                            mzhuanfa_count++;
                            mTextView_zhuanfanum.setText(String.valueOf(mzhuanfa_count));
                        }

                        @Override
                        public void OnFailed() {

                        }

                    },R.style.testStyle,true,mbaseapplication);
                    dialogshare.showDialog();

                }
                else{
                    // Called from a click, so this already runs on the UI thread and the toast is
                    // shown right away.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mApplicationContext, "请登录先", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                break;
            }

            case R.id.specialtopdetail_send_imageview: {
                // With sendable text the text route is taken with a fixed default director;
                // otherwise the checked snippets are sent.
                if (m_sendable == 1)
                    gotoActivityProduce(m_input.getText().toString(), "呵呵");
                else
                {
                    if(mmainInfo.snippets.size()>0){
                        // Builds {"checklist":[{"checked":"1"},{"checked":"0"}]} for two snippets
                        // where only the first is checked, one entry per snippet in order.
                        JSONArray jsonChecklistArray = new JSONArray();
                        JSONObject jsonChecklistObject = new JSONObject();
                        Boolean anyChecked = false;
                        for(int i=0; i<mmainInfo.snippets.size(); ++i)
                        {
                            JSONObject tmpChecklistObj = new JSONObject();
                            String checked = "0";
                            // mCheckedlist is indexed by snippet position and was filled with one
                            // entry per snippet in the adapter constructor.
                            if (msnippetpictureadapter.mCheckedlist.get(i) == true) {anyChecked = true; checked = "1";}
                            try {
                                tmpChecklistObj.put("checked",checked);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonChecklistArray.put(tmpChecklistObj);
                        }

                        try {
                            jsonChecklistObject.put("checklist",jsonChecklistArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Nothing is launched when no snippet is checked.
                        if (anyChecked == true)
                            gotoActivityProduceSnippet(jsonChecklistObject.toString());
                    }
                }

                break;
            }
        }

    }


    /**
     * Switches the pager to a fixed page index given at construction.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        public void onClick(View v) {
            mPager.setCurrentItem(index);
        }
    };
    /**
     * Serves a fixed list of prebuilt page views; each view is its own page key.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the page view when the pager drops that position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Adds the prebuilt view at child index 0 and returns the view itself as the key matched
         * in isViewFromObject.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        /**
         * Keys are the page views themselves, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No state is saved, so nothing is restored after recreation.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Moves the cursor under the selected half-width tab; width 1080 and cursor width 60 give
         * 540 * position + 240, so page 1 targets 780.
         */
        @Override
        public void onPageSelected(int position) {
            int screenWidth = Util.getScreenWidth(mApplicationContext);
            float width = getResources().getDimension(R.dimen.activity_special_detail_imageview_cursor_width);
            int offset = (screenWidth/2 - (int)width)/2;
            int oneoffset =screenWidth/2;
            int offslide = oneoffset*position+offset;
            // The first two children of the label row are treated as the two tab TextViews, and
            // the selected one is highlighted.
            for (int index=0;index<2;index++)
            {
                TextView txtview = (TextView)mlnlayout_snippet.getChildAt(index);
                if (index==position)
                {
                    txtview.setTextColor(getResources().getColor(R.color.colorFlowEndColor));
                }
                else {
                    txtview.setTextColor(getResources().getColor(R.color.colorGrey));

                }
            }

            // One animator is created on first use and reused for every later move.
            if (null == m_animator)
            {
                m_animator = new TraslateAnimator();
            }
            m_animator.start(300, lastsliderpos, offslide, mcursor);
            lastsliderpos = offslide;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    /**
     * True while in text mode: grid checkboxes are shown unchecked whatever mCheckedlist holds;
     * checking a snippet sets it false.
     */
    private boolean bisinput = true;
    /**
     * Backs the two-column snippet grid; each cell shows a title and a cover and can play its clip
     * in place and be checked for sending.
     */
    class SnippetPictureAdapter extends RecyclerView.Adapter<SnippetPictureAdapter.SnippetViewHolder> {

        private LayoutInflater inflater;

        /**
         * One flag per snippet, read by the send button; initially all false.
         */
        public List<Boolean> mCheckedlist = null;

        private List<SnippetPicture> snippetpiclist = new ArrayList<SnippetPicture>();

        /**
         * Builds one entry per snippet, deriving each cover URL from the clip name, and one
         * unchecked flag per entry.
         */
        public SnippetPictureAdapter(SpecialTopicInfo.TopicItemInfo item,int images[],Context context) {

            inflater = LayoutInflater.from(context);
            mCheckedlist = new ArrayList<Boolean>();


            for(int i = 0; i < item.snippets.size(); i++){
                // The cover URL is the clip name with ".mp4" replaced by ".jpg"; e.g. "clip1.mp4"
                // becomes "clip1.jpg".
                SnippetPicture p = new SnippetPicture(item.snippets.get(i).dialogue, images[0],item.snippets.get(i).name,item.snippets.get(i).name.replace(".mp4", ".jpg"));
                snippetpiclist.add(p);
                mCheckedlist.add(false);
            }
        }
        /**
         * Rebuilds the entries from the given topic with no cover URL and refreshes the grid;
         * mCheckedlist is left unchanged.
         */
        public void setSnippetList(SpecialTopicInfo.TopicItemInfo item){
            snippetpiclist.clear();
            for(int i = 0; i < item.snippets.size(); i++){
                SnippetPicture p = new SnippetPicture(item.snippets.get(i).dialogue,images[0],item.snippets.get(i).name,null);
                snippetpiclist.add(p);
            }
            notifyDataSetChanged();
        }
        /**
         * 创建ViewHolder
         */
        @Override
        public SnippetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_specialtopdetail_griditem, null);

            SnippetViewHolder holder = new SnippetViewHolder(view);
            return holder;
        }

        /**
         * 设置值
         */
        @Override
        public void onBindViewHolder(SnippetViewHolder holder, final int position) {
            // Copies the entry's title and URLs into the holder; Play later reads the holder's
            // videourl.
            holder.title.setText(snippetpiclist.get(position).getTitle());
            holder.videourl =  snippetpiclist.get(position).getVideoUrl();
            holder.picurl = snippetpiclist.get(position).getPicUrl();

            if (holder.picurl != null && holder.picurl.length()>0)
                holder.mimageLoader.displayImage(holder.picurl, holder.mimage_bg);

            // A cell shows checked only in snippet mode and when its flag is set.
            holder.mcheckbox.setChecked(bisinput == false && mCheckedlist.get(position));
            final int p = position;
            // A new listener is set on each bind so it captures the position currently bound to
            // this holder.
            holder.mcheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Is the view now checked?
                    boolean checked = ((CheckBox) v).isChecked();

                    if (checked == true)
                    {
                        // Checking switches to snippet mode and clears the input, which triggers
                        // afterTextChanged and inputChanged(0), so text sending becomes disabled.
                        bisinput = false;
                        m_input.setText("");
                        m_tips.setTextColor(0xFFD7D7D7);
                        mCheckedlist.set(p,true);
                    }
                    else
                        mCheckedlist.set(p,false);
                }
            });
            // Each cover is half the screen wide at 16:9; width 1080 gives 540 by 540 * 9 / 16 =
            // 303.
            android.view.ViewGroup.LayoutParams lp = holder.mimage_bg.getLayoutParams();
            lp.width = mDeviceWidth/2;
            lp.height = lp.width*9/16;
            holder.mimage_bg.setLayoutParams(lp);
        }

        @Override
        public void onViewDetachedFromWindow(SnippetViewHolder holder) {
            // A clip scrolled out of view is paused and returns to its cover state.
            super.onViewDetachedFromWindow(holder);
            holder.Reset();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 创建ViewHolder
         *
         */
        public class SnippetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            /**
             * Each holder owns at most one VideoViewM, created on the first Play and kept for
             * later binds of the same holder.
             */
            private ImageLoader mimageLoader = ImageLoader.getInstance();
            public TextView title;
            public ImageView mimage_bg;
            private View mimage_mask;
            public CheckBox mcheckbox;
            String videourl;
            String picurl;

            /**
             * The last proxy URL given to the player; Play compares against it so it does not set
             * the same source again.
             */
            String currentVideoURL;

            RelativeLayout mVideoContainer;
            VideoViewM mVideoviewmsnippet;
            ImageView mbt_play;

            /**
             * Updated by Mute only when a player exists.
             */
            private boolean mMute = false;

            /**
             * The play icon starts the cell's clip through Play.
             */
            public SnippetViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.itemName);
                mimage_bg = (ImageView) itemView.findViewById(R.id.item_coverImage);
                mimage_mask = itemView.findViewById(R.id.item_mask);
                mcheckbox = (CheckBox)itemView.findViewById(R.id.itemcheckbox);

                mVideoContainer = (RelativeLayout) itemView.findViewById(R.id.item_video_container);
                mbt_play = (ImageView)itemView.findViewById(R.id.item_bt_play);
                mbt_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Play();
                    }
                });
            }
            @Override
            public void onClick(View v) {
            }
            /**
             * Does nothing until a video view exists; otherwise pauses and hides it and shows the
             * mask, cover and play icon again.
             */
            public void Reset(){
                if(mVideoviewmsnippet!=null){
                    mVideoviewmsnippet.pause();
                    mVideoviewmsnippet.setVisibility(View.INVISIBLE);
                    mimage_mask.setVisibility(View.VISIBLE);
                    mimage_bg.setVisibility(View.VISIBLE);
                    mbt_play.setVisibility(View.VISIBLE);
                }
            }
            /**
             * Lazily builds the cell's player, stops any other playing cell, points the player at
             * the cached URL, then swaps the cover for the video.
             */
            public void Play(){
                if (mVideoviewmsnippet == null) {
                    // The player is sized from the visible width of the cover; a fully visible 540
                    // px cover gives 540 by 303.
                    mVideoviewmsnippet = new VideoViewM(mApplicationContext);
                    int loc[] = new int[2];
                    mimage_bg.getLocationOnScreen(loc);

                    Rect r = new Rect();
                    mimage_bg.getLocalVisibleRect(r);
                    android.view.ViewGroup.LayoutParams lp = mimage_bg.getLayoutParams();
                    lp.width = r.width();
                    lp.height = lp.width*9/16;
                    mVideoviewmsnippet.setLayoutParams(lp);

                    // Every touch is consumed, and lifting the finger pauses the clip.
                    mVideoviewmsnippet.setOnTouchListener(new View.OnTouchListener(){

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            switch(action){
                                case MotionEvent.ACTION_DOWN:
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    break;
                                case MotionEvent.ACTION_UP:
                                    Pause();
                                    break;

                            }
                            return true;
                        }
                    });

                    // On completion the clip stays visible and the play icon returns.
                    mVideoviewmsnippet.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Pause();
                        }
                    });

                    // Forwards to VideoViewM's own prepare handling, then mutes or unmutes to
                    // match the header mute checkbox.
                    mVideoviewmsnippet.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        public void onPrepared(MediaPlayer mp) {
                            mVideoviewmsnippet.onPrepared(mp);

                            Mute(bt_mute.isChecked());
                        }
                    });

                    mVideoviewmsnippet.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(mApplicationContext,  "无法播放次视频", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return true;
                        }

                    });

                    // Inserted as the container's first child.
                    mVideoContainer.addView(mVideoviewmsnippet, 0);
                }

                // Pausing the previous holder keeps only one snippet playing.
                if (mPlayLastHolder != this) {
                    // 如果是别的holder播放正在播放，那么停掉
                    if (mPlayLastHolder != null) { mPlayLastHolder.Pause(); }
                    mPlayLastHolder = this;
                }

                // The clip is played through the local caching proxy URL instead of the remote
                // URL.
                HttpProxyCacheServer proxy = VideoCacheProxy.getInstance(mApplicationContext);
                String url = proxy.getProxyUrl(videourl);
                // Only a new URL resets the player's source.
                if (!url.equals(currentVideoURL)) {
                    mVideoviewmsnippet.setVideoPath(url);
                    currentVideoURL = url;
                }

                // Shows the video and hides the cover and play icon; the mask is removed from
                // layout entirely.
                mVideoviewmsnippet.setVisibility(View.VISIBLE);
                mVideoviewmsnippet.start();
                mimage_bg.setVisibility(View.INVISIBLE);
                mbt_play.setVisibility(View.INVISIBLE);
                mimage_mask.setVisibility(View.GONE);
            }

            /**
             * Unlike Reset, the video stays visible and only the play icon is restored.
             */
            public void Pause(){
                if (mVideoviewmsnippet != null ) {
                    mVideoviewmsnippet.pause();
                    mbt_play.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Does nothing before the player exists; full volume is 1.0 and mute is 0.0 on both
             * channels.
             */
            public void Mute(boolean bMute) {
                if (mVideoviewmsnippet != null && null != mVideoviewmsnippet.mediaPlayer) {
                    if (bMute)
                        mVideoviewmsnippet.mediaPlayer.setVolume(0.0f, 0.0f);
                    else
                        mVideoviewmsnippet.mediaPlayer.setVolume(1.0f, 1.0f);

                    mMute = bMute;
                }
            }
        }

        /**
         * 获取数据的数量
         */
        @Override
        public int getItemCount() {
            // Returns 0 when the entry list is null.
            return snippetpiclist!=null?snippetpiclist.size():0;
        }

        /**
         * Plain data for one grid cell: title, image id, clip URL and cover URL; the adapter reads
         * the title and the two URLs.
         */
        class SnippetPicture {
            /**
             * 图片Id
             */
            private int imageId;
            /**
             * 标题
             */
            private String title;
            private String mvideourl;
            private String mpicurl;


            public SnippetPicture() {
                super();
            }

            public SnippetPicture(String title, int imageId, String videourl,String picurl) {
                super();
                this.title = title;
                this.imageId = imageId;
                this.mvideourl = videourl;
                this.mpicurl = picurl;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public int getImageId() {
                return imageId;
            }

            public void setImageId(int imageId) {
                this.imageId = imageId;
            }

            public String getVideoUrl() {
                return mvideourl;
            }

            public String getPicUrl() {
                return mpicurl;
            }

        }

        public void Pause(){
        }
    }

    /**
     * Animates a fraction from 0 to 1 and moves the target view's x translation linearly between
     * two positions; e.g. from 240 to 780 at fraction 0.5 gives 510.
     */
    class TraslateAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {
        private View m_view = null;
        private int m_start = 0;
        private int m_end = 0;
        public TraslateAnimator() {
            setFloatValues(0.0f ,1.0f);
            addUpdateListener(this);

        }
        /**
         * Each call replaces the endpoints, target and duration, then restarts the animation.
         */
        public void start(int duraion, int xStart, int xEnd, View view) {
            m_start = xStart;
            m_end = xEnd;
            m_view = view;
            super.setDuration(duraion);
            super.start();
        }
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float percent = animation.getAnimatedFraction();
            m_view.setTranslationX(m_start + (m_end - m_start)*percent);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The full text length after each edit decides the tips text and whether text can be sent.
     */
    @Override
    public void afterTextChanged(Editable s) {
        inputChanged(s.toString().length());
    }

    /**
     * Focuses the input box and asks to show the keyboard.
     */
    private void inputFocus() {
        m_input.requestFocus();
        inputSoft(true);
    }

    /**
     * Shows or hides the soft keyboard for the input's window and records the requested state.
     */
    private void inputSoft(boolean shown) {
        InputMethodManager imm;

        if (shown)  { // -- 显示软键盘
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInputFromInputMethod(m_input.getWindowToken(), 0 );
        }
        else { // -- 关闭软键盘
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_input.getWindowToken(),0);
        }

        m_input_soft_shown = shown;
    }

    private boolean m_input_soft_shown = false;
    /**
     * -1 is neither 0 nor 1, so the first inputChanged call always counts as a change.
     */
    private int m_sendable = -1;
    /**
     * Examples: length 35 shows 5 over and sets 0; length 0 shows 30 left and sets 0; length 12
     * shows 18 left and sets 1.
     */
    private void inputChanged(int length) {
        int new_sendable;
        String hint;
        if (length > INPUT_LIMIT) {
            hint = "已经超出%d个字符";
            hint = String.format(hint, length-INPUT_LIMIT);
            new_sendable = 0;
            m_tips.setTextColor(0xFFFF5602);
        } else if (length <=0) {
            hint = "还可以输入%d个字符";
            hint = String.format(hint, INPUT_LIMIT-length);
            new_sendable = 0;
            m_tips.setTextColor(0xFFD7D7D7);
        } else {
            hint = "还可以输入%d个字符";
            hint = String.format(hint, INPUT_LIMIT-length);
            new_sendable = 1;
            m_tips.setTextColor(0xFFD7D7D7);
        }
        m_tips.setText(hint);

        // Only a change of state acts; becoming sendable returns to text mode, clears every
        // snippet check and rebinds the grid, while becoming unsendable leaves the checks alone.
        if (new_sendable != m_sendable) {
            m_sendable = new_sendable;
            if (m_sendable != 0){
                m_tips.setTextColor(0xFFD7D7D7);
                bisinput = true;
                if (msnippetpictureadapter.mCheckedlist!=null){
                    // 取消所有片段的选中状态
                    for (int i = 0; i < msnippetpictureadapter.mCheckedlist.size(); i++) {
                        msnippetpictureadapter.mCheckedlist.set(i, false);
                    }
                }
                msnippetpictureadapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created on the first page change and reused afterwards.
     */
    private TraslateAnimator m_animator = null;

}
