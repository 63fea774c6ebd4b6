/*
 * Shows each TopicItemInfo as a row with a cover image that fills the screen width at 16:9, and
 * creates a video view in a row only when its play button is tapped. Row holders share adapter
 * state: the playing holder, the static mute flag, the FavView used for the like animation and the
 * application object used when sharing. SetData copies the item list in and redraws all rows. When
 * a row leaves the window it is reset, so video does not keep playing off screen.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.widget.FavView;
import com.youku.shamigui.ui.widget.SharedPreference;
import com.youku.shamigui.util.URLContainer;
import com.youku.shamigui.util.VideoCacheProxy;

import java.io.IOException;

/**
 * Row adapter for the topic list. At most one row plays video at a time; the playing row is
 * tracked in mPlayLastHolder.
 */
public class SpecialTopicAdapter extends RecyclerView.Adapter<SpecialTopicAdapter.SpecialTopicViewHolder> {
	private SpecialTopicInfo mInfos = new SpecialTopicInfo();
	Context mContext = null;
	/**
	 * Static, so every adapter instance shares it and the most recently constructed adapter sets
	 * it. The holder constructor reads it, which works because an adapter is always constructed
	 * before it creates holders.
	 */
	private static int screenWidth = 0;
    private static int screenHeight = 0;
	private ImageLoader mImageLoader;
	/**
	 * Written only by Mute, and only once a media player exists. Read by onBindViewHolder.
	 */
	private static boolean mMute = false;
	/**
	 * Holder whose video was last started. Play reads it to pause the previous row, and all
	 * holders share it because it is a field of the adapter.
	 */
	SpecialTopicViewHolder mPlayLastHolder = null;
	private FavView mFavView;
	private BaseApplication mbaseapplication;
	
	public class SpecialTopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		TextView txtView_DianZan;
		TextView txtView_Share;
		TextView txtView_Title;
		ImageView cover;
		ImageView bt_play;
		CheckBox bt_mute;
		ImageView bt_dianzan;
		ImageView bt_share;
		VideoViewM mVideoView;
		BaseApplication mbaseapplication;
		SpecialTopicInfo.TopicItemInfo info;
		RelativeLayout VideoContainer;
		private View view_mask;
		View bt_enter;
		/**
		 * Proxy URL last given to setVideoPath. Play compares against it, so tapping play again on
		 * the same row resumes the video instead of reloading it.
		 */
		String currentVideoURL;
		
		public SpecialTopicViewHolder(View view)
		{
			super(view);
			VideoContainer = (RelativeLayout) view.findViewById(R.id.video_container);
			txtView_DianZan =  (TextView)view. findViewById(R.id.text_dianzan);
			txtView_Share =  (TextView)view. findViewById(R.id.text_share);
			txtView_Title =  (TextView)view. findViewById(R.id.text_title);
			cover = (ImageView)view.findViewById(R.id.cover);
			view_mask = view.findViewById(R.id.cover_mask);
			// Cover and mask get the same LayoutParams object. Its height uses integer division,
			// e.g. a 1080 px wide screen gives 1080*9/16 = 607.
			ViewGroup.LayoutParams lp = cover.getLayoutParams();
			lp.width = screenWidth;
			lp.height = screenWidth*9/16;
			cover.setLayoutParams(lp);
			view_mask.setLayoutParams(lp);
			bt_play =  (ImageView)view.findViewById(R.id.bt_play);
			bt_mute =  (CheckBox)view.findViewById(R.id.bt_mute);
			bt_share =  (ImageView)view.findViewById(R.id.bt_share);
			bt_dianzan =  (ImageView)view.findViewById(R.id.bt_dianzan);
			bt_enter = view.findViewById(R.id.bt_enter);
			bt_play.setOnClickListener(this);
			bt_mute.setOnClickListener(this);
			bt_share.setOnClickListener(this);
			bt_dianzan.setOnClickListener(this);
			bt_enter.setOnClickListener(this);
		}
		/**
		 * Has no effect until Play has created the video view. It only restores the cover, mask
		 * and play button. The title is made visible again on the next bind.
		 */
		public void Reset()
		{
			if ( mVideoView != null )
			{
				mVideoView.pause();
				mVideoView.setVisibility(View.INVISIBLE);
				cover.setVisibility(View.VISIBLE);
				view_mask.setVisibility(View.VISIBLE);
				bt_play.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onClick(View v) {
			// Any exception from a button handler, for example when info has not been bound yet,
			// is printed and swallowed.
			try
			{
				switch (v.getId()) {
				case R.id.bt_mute:
					Mute(((CheckBox)v).isChecked());
					break;
				case R.id.bt_play:
					Play();
					break;
				case R.id.bt_dianzan:
					DianZan();
					break;
				case R.id.bt_share:
					Share();
					break;
				case R.id.bt_enter:
					Enter();
					break;
				default:
					break;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		public void Play()
		{
			if ( mVideoView == null )
			{
				mVideoView = new VideoViewM(mContext);
				// Returns true, so the video view consumes every touch, and only the finger-up
				// event pauses playback.
				mVideoView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							Pause();
							break;
						}
						return true;
					}
				});
				mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						Pause();
					}
				});
				// Mute does nothing until mediaPlayer exists, so the checkbox state is applied
				// here, once the player is prepared.
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mVideoView.onPrepared(mp);
						Mute(bt_mute.isChecked());
					}
				});
				// Index 0 puts the video view beneath the container's other children, so the
				// buttons drawn later stay on top of it.
				VideoContainer.addView(mVideoView, 0);
			}
			if ( mPlayLastHolder != this )
			{
				if ( mPlayLastHolder != null )
				{
					mPlayLastHolder.Pause();
				}
				mPlayLastHolder = this;
			}
			// The video address is routed through VideoCacheProxy. setVideoPath runs only when the
			// proxied URL changes.
			String url= VideoCacheProxy.getInstance(mContext).getProxyUrl(info.video_addr);
			if ( !url.equals(currentVideoURL))
			{
				mVideoView.setVideoPath(url);
				currentVideoURL = url;
			}
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.start();
			cover.setVisibility(View.INVISIBLE);
			view_mask.setVisibility(View.GONE);
			bt_play.setVisibility(View.INVISIBLE);
			bt_mute.setVisibility(View.VISIBLE);
			txtView_Title.setVisibility(View.INVISIBLE);
		}
		/**
		 * Leaves the video view visible and the cover hidden. Only the play button and the mask
		 * come back.
		 */
		public void Pause()
		{
			if ( mVideoView != null )
			{
				mVideoView.pause();
				bt_play.setVisibility(View.VISIBLE);
				view_mask.setVisibility(View.VISIBLE);
			}
		}
		/**
		 * Sets volume 0 or full volume on both channels. mMute is updated only when a player
		 * exists.
		 */
		public void Mute(boolean bMute)
		{
			if ( mVideoView != null && mVideoView.mediaPlayer != null )
			{
				if ( bMute )
				{
					mVideoView.mediaPlayer.setVolume(0, 0);
				}
				else
					mVideoView.mediaPlayer.setVolume(1, 1);
				mMute = bMute;
			}
		}
		/**
		 * Builds a share page address from the topic id and the user id in the application object,
		 * then opens the share dialog with listeners that do nothing.
		 */
		public void Share()
		{
			String h5surl = "http://share.example/index/share-special?topics=" +info.id+"&users="+mbaseapplication.guserid;
			DialogShare dialogshare = new DialogShare(mContext, "PGC", info.id, info.title, info.picture_addr, info.video_addr, h5surl, new DialogShare.DialogListener() {
				
				@Override
				public void OnSuccess() {
				}
				
				@Override
				public void OnFailed() {
				}
			},R.style.testStyle, true, mbaseapplication);
			dialogshare.showDialog();
		}
		/**
		 * A topic can be liked once. The flag is persisted under "topics" plus the id, the same
		 * key ParseItem reads back. The count shown is raised locally before the request is sent,
		 * and the response is ignored.
		 */
		public void DianZan()
		{
			if ( !info.isDanzan )
			{
				info.isDanzan = true;
				SharedPreference.putBoolean("topics" + info.id, true);
				bt_dianzan.setImageResource(R.drawable.icon_dianzan);
				info.thumbs_up++;
				txtView_DianZan.setText(String.valueOf(info.thumbs_up));
				String url="topics/"+info.id+"/up";
				URLContainer.RequestData(url, null, new Callback() {
					
					@Override
					public void onResponse(Response response) throws IOException {
					
					}
					
					@Override
					public void onFailure(Request request, IOException e) {
					}
				});
			}
			// The animation runs on every tap, even for a topic already liked. For example, a
			// button at screen (900, 1500) in a FavView 1080 px wide gives x = min(930, 540) = 540
			// and y = 1350.
			int location[] = new int[2];  
			bt_dianzan.getLocationOnScreen(location);
			int x = location[0]+30;
			int y = location[1]-150;
			if ( mFavView != null )
			{
				mFavView.start(15, 1000, mFavView.getSize()/5, mFavView.getSize(),
						x<mFavView.getWidth()/2?x:mFavView.getWidth()/2, y,
						0, 0, mFavView.getWidth(), mFavView.getHeight()/2, mFavView.getWidth(),
						mFavView.getHeight());
			}
		}
		/**
		 * Hands the item's raw JSON to the detail activity, which receives it as the "json" extra.
		 */
		public void Enter()
		{
			Intent intent = new Intent(mContext, ActivitySpecialtopicDetail.class);
			intent.putExtra("json", info.json);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * CopyTo clears mInfos.items and refills it with the same item objects. Later changes to the
	 * caller's list do not reach the adapter until SetData is called again.
	 */
	public void SetData(SpecialTopicInfo infos)
	{
		infos.CopyTo(mInfos);
		notifyDataSetChanged();
	}
	
	public SpecialTopicAdapter(Context context, FavView favView, BaseApplication baseapplication)
	{
		mContext = context;

		
		mImageLoader = ImageLoader.getInstance();
		mFavView = favView;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        mbaseapplication = baseapplication;
	}
	
	@Override
	public SpecialTopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_specialtopic, null);
		SpecialTopicViewHolder holder = new SpecialTopicViewHolder(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(SpecialTopicViewHolder holder, int position) {
		// The cover is reset to the placeholder first, so a recycled row never shows the previous
		// item's image. Loading is skipped when the picture address is null or empty.
		SpecialTopicInfo.TopicItemInfo info = mInfos.items.get(position);
		holder.info = info;
		holder.cover.setImageResource(R.drawable.zhanwei);
		holder.txtView_DianZan.setText(""+info.thumbs_up);
		holder.txtView_Share.setText(""+info.forward);
		holder.txtView_Title.setText(info.title);
		if ( mMute )
		{
			holder.bt_mute.setVisibility(View.INVISIBLE);
		}
		else 
			holder.bt_mute.setVisibility(View.INVISIBLE);
		holder.txtView_Title.setVisibility(View.VISIBLE);
		holder.view_mask.setVisibility(View.VISIBLE);
		// Share reads the application object from the holder, so it is set on every bind.
		holder.mbaseapplication = mbaseapplication;
		if ( info.isDanzan )
		{
			holder.bt_dianzan.setImageResource(R.drawable.icon_dianzan);
		}
		else 
		{
			holder.bt_dianzan.setImageResource(R.drawable.bt_dianzan);
		}
		if ( info.picture_addr!=null && !info.picture_addr.equals("")) 
		{
			mImageLoader.displayImage(info.picture_addr, holder.cover);
		}
	}
	
	@Override
	public void onViewDetachedFromWindow(SpecialTopicViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		holder.Reset();
	}

	@Override
	public int getItemCount() {
		return mInfos.items.size();
	}
}
