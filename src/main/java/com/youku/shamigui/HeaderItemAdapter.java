/*
 * Binds a RecyclerView list with one header row, which holds a large video and its cover, followed
 * by one row per snippet of a SpecialTopicInfo, each showing a cover, a title, a checkbox and an
 * inline video. The adapter turns each snippet into a SnippetPicture and keeps a parallel list of
 * checked flags that the row checkboxes write into, indexed by adapter position minus the header
 * count. Header content comes from setMainVideoviewPath, which stores the video and cover paths in
 * static fields that binding reads. Each row holder creates its own video view on first play, and
 * the adapter-wide mPlayLastHolder makes starting one row pause the row that played before it.
 * Header and row sizes come from the screen width captured in the constructor, always at a 16:9
 * ratio.
 */
package com.youku.shamigui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.youku.shamigui.util.VideoCacheProxy;

import java.util.ArrayList;
import java.util.List;

public class HeaderItemAdapter extends BaseMultipleItemAdapter {

    private List<SnippetPicture> snippetpiclist;//图片展示
    /**
     * One flag per snippet position, read when a row is bound and written by its checkbox; it is
     * public, so callers can read the selection directly.
     */
    public List<Boolean> mCheckedlist;

    /**
     * The screen size and paths below are static. They are shared by every instance and
     * overwritten by the most recently constructed adapter.
     */
    private static int mDeviceWidth;
    private static int mDeviceHeight;

    private static String mMainvideopath;
    private static String mMainvideobgpath;

    /**
     * Row holder whose snippet was started most recently; null until the first Play, and Reset
     * does not clear it.
     */
    private ContentViewHolder mPlayLastHolder;
    /**
     * Must be an Activity, because both error listeners cast it to one to post their toast on the
     * UI thread.
     */
    private Context mcontext = null;

    public HeaderItemAdapter(SpecialTopicInfo item, Context context){
        super(context);

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Screen size in pixels at construction time; the width drives every item size computed in
        // this adapter.
        mDeviceWidth = wm.getDefaultDisplay().getWidth();
        mDeviceHeight = wm.getDefaultDisplay().getHeight();

        snippetpiclist = new ArrayList<SnippetPicture>();
        mCheckedlist = new ArrayList<Boolean>();

        // Each snippet's picture URL is its video name with ".mp4" swapped for ".jpg", e.g.
        // "a.mp4" -> "a.jpg". Every snippet starts unchecked.
        for (int i=0;i<item.snippetitems.size();i++)
        {
            SnippetPicture picture = new SnippetPicture(
                    item.snippetitems.get(i).dialogue,
                    item.snippetitems.get(i).name,
                    item.snippetitems.get(i).name.replace(".mp4", ".jpg"));
            snippetpiclist.add(picture);
            mCheckedlist.add(false);
        }

        // One header row sits before the snippets, so adapter position p shows snippet p - 1.
        mHeaderCount = 1;

        mcontext = context;
    }

    /**
     * Rebuilds the pictures from a new topic but keeps existing checked flags by index and only
     * appends false flags past the old size, so the flag list never shrinks; for example, 5 old
     * flags and 3 new snippets leave 5 flags with the first 3 still applied, while 7 new snippets
     * add two false flags.
     */
    public void setSnippetList(SpecialTopicInfo item)
    {
        snippetpiclist.clear();
        int chklistsize = mCheckedlist.size();
        for (int i=0;i<item.snippetitems.size();i++)
        {
            SnippetPicture picture = new SnippetPicture(
                    item.snippetitems.get(i).dialogue,
                    item.snippetitems.get(i).name,
                    item.snippetitems.get(i).name.replace(".mp4", ".jpg"));
            snippetpiclist.add(picture);
            if (i >= chklistsize)
            {
                mCheckedlist.add(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stores the header paths in the shared static fields; the list is redrawn only when the cover
     * path is non-null, so a video path on its own takes effect at the next bind.
     */
    public void setMainVideoviewPath(String videoviewpath,String picpath){
        mMainvideopath = videoviewpath;
        mMainvideobgpath = picpath;

        if(mMainvideobgpath != null){
            notifyDataSetChanged();
        }
    }

    /**
     * Header and content rows are told apart by holder type; content rows map position to snippet
     * index by subtracting mHeaderCount.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof HeaderViewHolder)
        {
            ((HeaderViewHolder)holder).picurl = mMainvideobgpath;

            // With no cover path yet, the placeholder drawable is shown instead.
            if(((HeaderViewHolder)holder).picurl != null){
                ((HeaderViewHolder)holder).mheadrimageLoader.displayImage(((HeaderViewHolder)holder).picurl, ((HeaderViewHolder)holder).mImageView);
            }else{
                ((HeaderViewHolder)holder).mImageView.setImageResource(R.drawable.zhanwei);
            }

            ViewGroup.LayoutParams lp = ((HeaderViewHolder)holder).mImageView.getLayoutParams();
            lp.width = mDeviceWidth;
            // A 16:9 box at full width; on a 1080-pixel-wide screen the height is 1080*9/16 = 607
            // after integer division.
            lp.height = lp.width*9/16;
            ((HeaderViewHolder)holder).mImageView.setLayoutParams(lp);

            lp = ((HeaderViewHolder)holder).mVideoviewm.getLayoutParams();
            lp.width = mDeviceWidth;
            lp.height = mDeviceWidth*9/16;
            ((HeaderViewHolder)holder).mVideoviewm.setLayoutParams(lp);

            // The video path is set on each header bind once known; playback only starts from the
            // play toggle.
            if(mMainvideopath != null)
                ((HeaderViewHolder)holder).mVideoviewm.setVideoPath(mMainvideopath);
        }
        else if(holder instanceof ContentViewHolder)
        {
            // A recycled holder may still show the previous item's video.
            ((ContentViewHolder)holder).Reset();
            ((ContentViewHolder)holder).picurl  = snippetpiclist.get(position-mHeaderCount).getPicUrl();
            ((ContentViewHolder)holder).videourl  = snippetpiclist.get(position-mHeaderCount).getVideoUrl();

            ViewGroup.LayoutParams lp = ((ContentViewHolder)holder).mImageView.getLayoutParams();
            lp.width = mDeviceWidth/2;
            // Rows take half the screen width, e.g. 540 pixels wide on a 1080 screen and 540*9/16
            // = 303 high.
            lp.height = lp.width*9/16;
            ((ContentViewHolder)holder).mImageView.setLayoutParams(lp);

            if(((ContentViewHolder)holder).picurl != null)
            {
                ((ContentViewHolder)holder).mimageLoader.displayImage(((ContentViewHolder)holder).picurl, ((ContentViewHolder)holder).mImageView);
            }else{
                ((ContentViewHolder)holder).mImageView.setImageResource(R.drawable.zhanwei);
            }

            // The checkbox is set in both branches because a recycled holder may still carry
            // another row's state.
            if(mCheckedlist != null && mCheckedlist.get(position-mHeaderCount)){
                ((ContentViewHolder)holder).mcheckbox.setChecked(true);
            }else{
                ((ContentViewHolder)holder).mcheckbox.setChecked(false);
            }

            // Captured at bind time; each rebind installs a new listener, so a recycled checkbox
            // always writes to the flag of the row it currently shows.
            final int contentIndex = position - mHeaderCount;
            ((ContentViewHolder)holder).mcheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox)v;
                    if(cb.isChecked()){
                        mCheckedlist.set(contentIndex,true);
                    }else{
                        mCheckedlist.set(contentIndex,false);
                    }
                }
            });

            ((ContentViewHolder)holder).mTextView.setText(snippetpiclist.get(position-mHeaderCount).getTitle());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderView(ViewGroup parent){
        return new HeaderViewHolder(mLayoutInflater.inflate(R.layout.item_director_header, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent){
        return new ContentViewHolder(mLayoutInflater.inflate(R.layout.layout_specialtopdetail_griditem, parent, false));
    }

    /**
     * Counts snippets only; the header row is not included.
     */
    @Override
    public int getContentItemCount(){
        return snippetpiclist.size();
    }

    /**
     * Title comes from the snippet's dialogue, the video URL from its name and the picture URL
     * from that name with .mp4 replaced.
     */
    class SnippetPicture
    {
        private int imageId;
        private String title;
        private String mvideourl;
        private String mpicurl;

        public SnippetPicture(){
        }

        public SnippetPicture(String title, String videourl, String picurl){
            this.title=title;
            this.mvideourl =videourl;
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

        public String getVideoUrl(){
            return mvideourl;
        }

        public String getPicUrl(){
            return mpicurl;
        }
    }

    /**
     * Header row holder; its play and mute checkboxes act as toggles handled in onClick.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageLoader mheadrimageLoader = ImageLoader.getInstance();
        private ImageView mImageView;
        public VideoViewM mVideoviewm;
        private CheckBox bt_play;
        private CheckBox bt_mute;

        /**
         * Copied from the static paths when the holder is created; picurl is overwritten on every
         * bind.
         */
        private String videourl = mMainvideopath;
        private String picurl = mMainvideobgpath;

        HeaderViewHolder(View view){
            super(view);

            mImageView = (ImageView)view.findViewById(R.id.fragment_director_videoviewm_bg);
            mVideoviewm = (VideoViewM)view.findViewById(R.id.fragment_director_videoviewm);

            bt_play = (CheckBox)view.findViewById(R.id.fragment_director_button_play);
            bt_play.setOnClickListener(this);

            bt_mute = (CheckBox)view.findViewById(R.id.fragment_director_button_volumn);
            bt_mute.setOnClickListener(this);

            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener; the toast is posted through the Activity's UI thread.
            mVideoviewm.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    ((Activity)mcontext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mcontext,"无法播放此视频",Toast.LENGTH_SHORT).show();
                        }
                    });
                    return true;
                }
            });
        }

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.fragment_director_button_play:
                    // The checkbox state after the click decides the action: checked hides the
                    // cover, starts playback and reveals the mute toggle, while unchecked pauses
                    // and leaves the cover hidden.
                    if (bt_play.isChecked())
                    {
                        mImageView.setVisibility(View.GONE);
                        mVideoviewm.start();
                        bt_mute.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mVideoviewm.pause();
                    }
                    break;
                case R.id.fragment_director_button_volumn:
                    if (bt_mute.isChecked())
                    {
                        // When mediaPlayer is null the click changes only the checkbox and the
                        // volume is left as it was.
                        if(mVideoviewm != null && mVideoviewm.mediaPlayer != null) {
                            mVideoviewm.mediaPlayer.setVolume(0.0f,0.0f);
                        }
                    }
                    else{
                        if(mVideoviewm != null && mVideoviewm.mediaPlayer != null) {
                            mVideoviewm.mediaPlayer.setVolume(1.0f,1.0f);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Grid row holder; its inline video view is created by the first Play and then reused for
     * whatever snippet the holder is later bound to.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder{
        private ImageLoader mimageLoader = ImageLoader.getInstance();
        private TextView mTextView;
        public CheckBox mcheckbox;

        private RelativeLayout mVideoContainer;
        private ImageView mImageView;
        private VideoViewM mVideoviewmsnippet;
        private View mViewmask;
        private ImageView mbt_play;

        /**
         * Raw video URL of the bound snippet; currentVideoURL holds the proxy URL last given to
         * the video view, so playing the same snippet again does not reload it.
         */
        private String videourl;
        private String picurl;

        private String currentVideoURL;

        /**
         * Wires the row's views and play button; the video view does not exist until Play runs.
         */
        ContentViewHolder(View view){
            super(view);
            mTextView = (TextView)view.findViewById(R.id.itemName);
            mcheckbox = (CheckBox)view.findViewById(R.id.itemcheckbox);

            mVideoContainer = (RelativeLayout)view.findViewById(R.id.item_video_container);
            mImageView = (ImageView)view.findViewById(R.id.item_coverImage);
            mViewmask = view.findViewById(R.id.item_mask);
            mbt_play = (ImageView)view.findViewById(R.id.item_bt_play);
            mbt_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Play();
                }
            });
        }

        /**
         * Pauses and hides the video and shows the cover, mask and play button. This does nothing
         * if Play() has never run.
         */
        public void Reset(){
            if(mVideoviewmsnippet != null){
                mVideoviewmsnippet.pause();
                mVideoviewmsnippet.setVisibility(View.INVISIBLE);
                mImageView.setVisibility(View.VISIBLE);
                mViewmask.setVisibility(View.VISIBLE);
                mbt_play.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Only one snippet plays at a time across the adapter's holders, tracked through
         * mPlayLastHolder.
         */
        public void Play(){
            // The first play in this holder builds the video view, sizes it from the cover and
            // inserts it as the container's first child, so it is drawn beneath the container's
            // other children.
            if(mVideoviewmsnippet == null){
                mVideoviewmsnippet = new VideoViewM(mcontext);

                int location[] = new int[2];
                mImageView.getLocationOnScreen(location);

                Rect rect = new Rect();
                mImageView.getLocalVisibleRect(rect);

                ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
                // Width is the cover's currently visible width, so a cover partly scrolled off
                // screen gives a narrower video; height follows at 16:9.
                lp.width = rect.width();
                lp.height = lp.width*9/16;
                mVideoviewmsnippet.setLayoutParams(lp);

                mVideoviewmsnippet.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Any tap ending on the video pauses it; returning true consumes the whole
                        // touch sequence, so the view's own touch handling does not run.
                        if(event.getAction() == MotionEvent.ACTION_UP)
                            Pause();
                        return true;
                    }
                });

                mVideoviewmsnippet.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // At the end of a clip the play button and mask return while the video
                        // view stays visible and the cover stays hidden.
                        Pause();
                    }
                });

                mVideoviewmsnippet.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Forwards preparation to the video view's own onPrepared handler.
                        mVideoviewmsnippet.onPrepared(mp);
                    }
                });

                mVideoviewmsnippet.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ((Activity)mcontext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mcontext,"无法播放次视频",Toast.LENGTH_SHORT).show();
                            }
                        });
                        return true;
                    }
                });

                mVideoContainer.addView(mVideoviewmsnippet,0);
            }
            // Pauses the holder that played last unless it is this one, then records this holder,
            // so starting a row through Play leaves at most one row playing.
            if(mPlayLastHolder !=null && mPlayLastHolder != this){
                mPlayLastHolder.Pause();
            }
            if(mPlayLastHolder != this){
                mPlayLastHolder = this;
            }

            // Playback goes through the cache proxy URL; the path is set only when that URL
            // differs from the last one used by this holder.
            String url = VideoCacheProxy.getInstance(mcontext).getProxyUrl(videourl);
            if(!url.equals(currentVideoURL))
            {
                mVideoviewmsnippet.setVideoPath(url);
                currentVideoURL = url;
            }

            mVideoviewmsnippet.setVisibility(View.VISIBLE);
            mVideoviewmsnippet.start();
            mImageView.setVisibility(View.INVISIBLE);
            mbt_play.setVisibility(View.INVISIBLE);
            mViewmask.setVisibility(View.GONE);
        }

        /**
         * Unlike Reset, this keeps the video visible and the cover hidden, bringing back only the
         * play button and mask; it does nothing before the first Play.
         */
        public void Pause(){
            if(mVideoviewmsnippet != null){
                mVideoviewmsnippet.pause();
                mbt_play.setVisibility(View.VISIBLE);
                mViewmask.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sets full or zero volume on both channels; it has no effect until the video view and its
         * player exist.
         */
        public void Mute(boolean bMute){
            if(mVideoviewmsnippet != null && mVideoviewmsnippet.mediaPlayer != null){
                if(bMute){
                    mVideoviewmsnippet.mediaPlayer.setVolume(0.0f,0.0f);
                }else{
                    mVideoviewmsnippet.mediaPlayer.setVolume(1.0f,1.0f);
                }
            }
        }
    }
}
