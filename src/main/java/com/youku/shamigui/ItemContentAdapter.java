/*
 * Drives a feed list whose rows take one of four layouts, picked from each item's type string. For
 * each row, the adapter fills in text and images and attaches like, dislike, share and topic-open
 * handlers; those handlers send HTTP requests and post status codes to a handler. Rows of layouts
 * 0 and 3 play video inline. The video view is created on the first play, and a static last-played
 * holder makes sure only one row plays at a time. Screen width, stored statically by the
 * constructor, sizes the cover images and video views inside the holders, so an adapter must be
 * constructed before any holder.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.util.ERRContainer;
import com.youku.shamigui.ui.widget.FavView;
import com.youku.shamigui.ui.widget.SharedPreference;
import com.youku.shamigui.util.URLContainer;
import com.youku.shamigui.util.VideoCacheProxy;

import java.io.IOException;

//for main square

public class ItemContentAdapter extends RecyclerView.Adapter<ItemContentAdapter.ViewHolder> {

	private MainActivity m_activity = null;
	private ItemListInfo mInfos = new ItemListInfo();
	private ImageLoader mImageLoader = null;
	private FavView mfavview = null;
	private boolean mbBind = false;
	static ViewHolder mPlayLastHolder;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoader imageuserheaderLoader = ImageLoader.getInstance();

	public Context mApplicationContext;
	/**
	 * Static so that the static ViewHolder class can read it; it holds the default display width
	 * captured by the most recent adapter constructor.
	 */
	private static int mDeviceWidth;
	private int mcurrentVolume;
	/**
	 * Used by the mute checkboxes, which change the system music-stream volume rather than the
	 * player's own volume.
	 */
	AudioManager mAudioManager;
	private static int mDeviceHeight;
	private BaseApplication mbaseapplication;
	public void finish() {

	}

	/**
	 * Screen size and the music-stream volume are read only here, once. Unmuting later restores
	 * mcurrentVolume, so a volume change made by the user after construction is not what gets
	 * restored.
	 */
	public ItemContentAdapter(ItemListInfo Infos, FavView favView, Context context,BaseApplication application) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mcurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		mfavview = favView;
		// Rows are always bound from mInfos, never from Infos. Later changes must go through
		// setLiveList to reach the list.
		Infos.CopyTo(mInfos);/* copy datas from Info. */
		mApplicationContext = context;
		WindowManager wm = (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
		mDeviceWidth = wm.getDefaultDisplay().getWidth();
		mDeviceHeight = wm.getDefaultDisplay().getHeight();
		mbaseapplication = application;
	}
	

	@Override
	public int getItemViewType(int position) {
		int iviewtype = 0;
		if (mInfos.items.get(position).itype.equals("ugc") || mInfos.items.get(position).itype.equals("UGC")) {
			iviewtype = 0;
		} else if (mInfos.items.get(position).itype.equals("pgc") || mInfos.items.get(position).itype.equals("PGC")) {
			iviewtype = 2;
		} else if (mInfos.items.get(position).itype.equals("dlg") || mInfos.items.get(position).itype.equals("DLG")) {
			iviewtype = 1;
		} else if (mInfos.items.get(position).itype.equals("ugc_pai") || mInfos.items.get(position).itype.equals("UGC_PAI")) {
			iviewtype = 3;
		}
		return iviewtype;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		int[] location = new int[2];
		// viewType is always 0 to 3, because getItemViewType produces nothing else; the same index
		// is stored in the holder as mVideotype.
		if (viewType == 0) {
			// UGC
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_square_ugcitem, null);
		} else if (viewType == 1) {
			// DLG
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_square_subtitleitem, null);
		} else if (viewType == 2) {
			// PGC
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_square_specialitem, null);
		} else if (viewType == 3) {
			// UGC_PAI
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_square_shortvideoitem, null);
		}
		view.getLocationOnScreen(location);
		final ViewHolder holder = new ViewHolder(view, viewType);
		// The holder needs the context before any click, since gotoActivityProduce and Play both
		// use mContext.
		holder.setContext(mApplicationContext);
		holder.mbaseapplication = this.mbaseapplication;
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		// On an empty list nothing is bound. Otherwise the position indexes mInfos directly.
		if (mInfos.items.size() > 0) {
			final ItemListInfo.ItemInfo info = mInfos.items.get(position);

			ParseTextInfo(holder, info);
			// Assigned after binding text; Play reads minfo.video_url, so a play tap always uses
			// the item most recently bound to this holder.
			holder.minfo = info;
		}
	}

	/**
	 * UGC and short-video holders are reset on detach, so a recycled row shows no old video.
	 */
	public void onViewDetachedFromWindow(ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		/* stop video play */
		if (holder.mVideotype == 0 || holder.mVideotype == 3) {
			holder.Reset();
		}
	}

	@Override
	public int getItemCount() {
		return mInfos.items.size();
	}

	/**
	 * Refills the backing list and redraws every row. Holders already on screen get rebound with
	 * the new items.
	 */
	public void setLiveList(ItemListInfo Infos) {
		Infos.CopyTo(mInfos);
		notifyDataSetChanged();
	}

	/**
	 * Caches the views of one row layout, chosen by videoType, and runs that row's inline video
	 * playback. Which fields are non-null depends on the layout. bt_play, bt_mute and
	 * VideoContainer exist only for types 0 and 3, mButton_cai only for type 1, and
	 * mLinearlayout_specialitem only for type 2.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public ImageView mButton_dianzan = null;
		public ImageView mButton_cai = null;
		public View mButton_zhuanfa = null;
		/**
		 * Shared by all holders: the one whose video was started most recently, so a new Play can
		 * pause it.
		 */
		public Handler mPlayMsgHandler = null;
		private Context mContext = null;
		private Runnable mRunnable = null;
		String currentVideoURL = null;
		private BaseApplication mbaseapplication;
		/**
		 * Holds the layout index 0 to 3 passed to the constructor; the play, reset and bind logic
		 * branches on it.
		 */
		public int mVideotype;
		public ImageView mImageView_videobg;
		public ImageView mImageView_xulixi;
		public TextView mTextView_time;
		public TextView mTextView_subtitle;
		public TextView mTextView_dianzannum;
		public TextView mTextView_zhuanfanum;
		public CircleImageView mCircleimageview_userheader;
		public ImageView mImageView_videoctrl;
		public ImageView mImageView_voice;
		public TextView mTextView_directorname;
		public TextView mTextView_directortext;
		public ImageView mImageView_fashe;
		public TextView mTextView_cainum;
		public LinearLayout mLinearlayout_specialitem;
		public TextView mTextView_specialtitledescription;
		public TextView mTextView_shortvideodescription;
		CheckBox bt_play;
		CheckBox bt_mute;
		public VideoViewM mVideoviewm;
		/**
		 * Parent frame that the lazily created video view is inserted into.
		 */
		FrameLayout VideoContainer;
		/**
		 * Item bound to this holder; set on each bind and read when playback starts.
		 */
		ItemListInfo.ItemInfo minfo;
		public ViewHolder(View itemView, int videoType) {

			super(itemView);

			mVideotype = videoType;

			if (videoType == 0) {

				mImageView_videobg = (ImageView) itemView.findViewById(R.id.ugcitem_videoviewm_imageviewbg);

				ViewGroup.LayoutParams lp = mImageView_videobg.getLayoutParams();
				lp.width = mDeviceWidth;
				// A 16:9 cover with integer division: width 1080 gives (1080*9)/16 = 9720/16 =
				// 607.
				lp.height = ((mDeviceWidth * 9) / 16);
				mImageView_videobg.setLayoutParams(lp);
				mTextView_time = (TextView) itemView.findViewById(R.id.ugcitem_textview_time);
				// 播放(play/stop)
				bt_play = (CheckBox) itemView.findViewById(R.id.ugcitem_imageview_videoctrl);
				bt_mute = (CheckBox) itemView.findViewById(R.id.ugcitem_imageview_voiceon);
				mTextView_subtitle = (TextView) itemView.findViewById(R.id.ugcitem_textview_subtitle);
				mTextView_dianzannum = (TextView) itemView.findViewById(R.id.ugcitem_textview_dianzannum);

				mTextView_zhuanfanum = (TextView) itemView.findViewById(R.id.ugcitem_textview_zhuanfanum);
				mCircleimageview_userheader = (CircleImageView) itemView.findViewById(R.id.ugcitem_circleimageview_userhead);
				mTextView_directorname = (TextView) itemView.findViewById(R.id.ugcitem_textview_directorname);
				mTextView_directortext = (TextView) itemView.findViewById(R.id.ugcitem_textview_directortext);
				// 点赞BUTTON
				mButton_dianzan = (ImageView) itemView.findViewById(R.id.ugcitem_button_dianzan);
				// 转发BUTTON
				mButton_zhuanfa = itemView.findViewById(R.id.ugcitem_button_zhuanfa);
				// 关键：视频播放器
				VideoContainer = (FrameLayout) itemView.findViewById(R.id.ugcitem_framelayout_surfaceviewimageview);

				// The holder itself handles play taps; onClick reads the checkbox state to decide
				// between play and pause.
				bt_play.setOnClickListener(this);
			} else if (videoType == 1) {
				mTextView_time = (TextView) itemView.findViewById(R.id.subtitleitem_textview_time);
				mTextView_subtitle = (TextView) itemView.findViewById(R.id.subtittleitem_textview_subtitle);
				mTextView_dianzannum = (TextView) itemView.findViewById(R.id.subtittleitem_textview_dianzannum);
				mTextView_cainum = (TextView) itemView.findViewById(R.id.subtittleitem_textview_cainum);

				mTextView_directorname = (TextView) itemView.findViewById(R.id.subtittleitem_textview_directorname);
				mImageView_fashe = (ImageView) itemView.findViewById(R.id.subtittleitem_imageview_fashe);
				mCircleimageview_userheader = (CircleImageView) itemView.findViewById(R.id.subtittleitem_circleimageview_userhead);
				// Tapping the send icon opens the compose screen, pre-filled with the text and
				// director shown in this row.
				mImageView_fashe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						gotoActivityProduce(mTextView_subtitle.getText().toString(), mTextView_directorname.getText().toString());
					}
				});

				mButton_dianzan = (ImageView) itemView.findViewById(R.id.subtittleitem_button_dianzan);
				mButton_cai = (ImageView) itemView.findViewById(R.id.subtittleitem_button_cai);

			} else if (videoType == 2) {
				mTextView_time = (TextView) itemView.findViewById(R.id.specialitem_textview_time);
				mTextView_subtitle = (TextView) itemView.findViewById(R.id.specialitem_textview_specialtitle);
				// Both fields bind the same view id, so writing either one changes the same
				// TextView.
				mTextView_specialtitledescription = (TextView) itemView.findViewById(R.id.specialitem_textview_specialtitle);
				mTextView_dianzannum = (TextView) itemView.findViewById(R.id.specialitem_textview_dianzannum);
				mTextView_zhuanfanum = (TextView) itemView.findViewById(R.id.specialitem_textview_zhuanfanum);
				mTextView_directorname = (TextView) itemView.findViewById(R.id.specialitem_textview_directorname);
				mCircleimageview_userheader = (CircleImageView) itemView.findViewById(R.id.specialitem_circleimageview_userhead);
				mButton_dianzan = (ImageView) itemView.findViewById(R.id.specialitem_button_dianzan);
				mButton_zhuanfa = itemView.findViewById(R.id.specialitem_button_zhuanfa);
				mImageView_videobg = (ImageView) itemView.findViewById(R.id.specialitem_videoviewm_bg);
				mLinearlayout_specialitem = (LinearLayout) itemView.findViewById(R.id.specialitem_linearlayout);
			} else if (videoType == 3) {
				mImageView_videobg = (ImageView) itemView.findViewById(R.id.shortvideoitem_videoviewm_bg);
				ViewGroup.LayoutParams lp = mImageView_videobg.getLayoutParams();
				lp.width = mDeviceWidth;
				// (w*4)/4 equals w, so the short-video cover is square; width 1080 gives
				// 1080×1080.
				lp.height = ((mDeviceWidth * 4) / 4);
				
				mImageView_videobg.setLayoutParams(lp);
				mTextView_time = (TextView) itemView.findViewById(R.id.shortvideoitem_textview_time);
				mTextView_shortvideodescription = (TextView) itemView.findViewById(R.id.shortvideoitem_textview_subtitle);
				mTextView_dianzannum = (TextView) itemView.findViewById(R.id.shortvideoitem_textview_dianzannum);
				mTextView_zhuanfanum = (TextView) itemView.findViewById(R.id.shortvideoitem_textview_zhuanfanum);
				mTextView_directorname = (TextView) itemView.findViewById(R.id.shortvideoitem_textview_directorname);
				mTextView_directortext = (TextView) itemView.findViewById(R.id.shortvideoitem_textview_directortext);
				mCircleimageview_userheader = (CircleImageView) itemView.findViewById(R.id.shortvideoitem_circleimageview_userhead);
				mButton_dianzan = (ImageView) itemView.findViewById(R.id.shortvideoitem_button_dianzan);
				mButton_zhuanfa = itemView.findViewById(R.id.shortvideoitem_button_zhuanfa);
				// 播放(play/stop)
				bt_play = (CheckBox) itemView.findViewById(R.id.shortvideoitem_imageview_videoctrl);
				bt_mute = (CheckBox) itemView.findViewById(R.id.shortvideoitem_imageview_voiceon);
				VideoContainer = (FrameLayout) itemView.findViewById(R.id.shortvideoitem_surfaceviewimageview);
				
				bt_play.setOnClickListener(this);
			}
		}

		/**
		 * Returns without opening anything when the text is null or empty. A "Director" value
		 * saved in the "Preferences" file takes precedence over the director shown in the row; the
		 * row's director is used only when nothing is saved.
		 */
		private void gotoActivityProduce(String content, String director) {
			if (null == content || content.length() == 0) {
				return;
			}
			SharedPreferences sp = mContext.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			String strDirectorDefault = sp.getString("Director", director);

			Intent mIntent = new Intent(mContext, ActivityProduce.class);
			mIntent.putExtra(mContext.getResources().getString(R.string.data_name_intput_words), content);
			mIntent.putExtra(mContext.getResources().getString(R.string.data_name_intput_director), strDirectorDefault);
			// The type extra tells the compose screen the text came from here, tagged
			// "cannotsharetosquare".
			mIntent.putExtra(mContext.getResources().getString(R.string.data_name_intput_type), "cannotsharetosquare");
			mContext.startActivity(mIntent);
		}

		public void setContext(Context context) {
			mContext = context;
		}

		@Override
		public void onClick(View v) {
			// The checkbox has already toggled its own checked state by the time this listener
			// runs, so isChecked is the new state: checked starts play and unchecked pauses.
			switch (v.getId()) {
			case R.id.ugcitem_imageview_videoctrl:
			case R.id.shortvideoitem_imageview_videoctrl:
				if (bt_play.isChecked()) {
					Play();
				} else {
					Pause();
				}
				break;
			case R.id.ugcitem_imageview_voiceon:
				Mute(((CheckBox) v).isChecked());
				break;
			default:
				break;
			}

		}
		/**
		 * Does nothing until a video view has been created. Otherwise it pauses and hides the
		 * video, shows the cover image and overlays again, unchecks play and hides mute, returning
		 * the row to its unplayed look.
		 */
		public void Reset() {
			if (mVideoviewm != null) {
				mVideoviewm.pause();
				mVideoviewm.setVisibility(View.INVISIBLE);
				mImageView_videobg.setVisibility(View.VISIBLE);
				bt_play.setVisibility(View.VISIBLE);
				bt_play.setChecked(false);
				mTextView_time.setVisibility(View.VISIBLE);
				mCircleimageview_userheader.setVisibility(View.VISIBLE);
				mTextView_directorname.setVisibility(View.VISIBLE);
				mTextView_directortext.setVisibility(View.VISIBLE);
				bt_mute.setVisibility(View.GONE);
			}
		}

		/**
		 * First call builds the video view, sized like the cover (16:9 for type 0, square for type
		 * 3). Next, any other holder that was playing gets paused. Then the cache-proxied URL is
		 * loaded and played.
		 */
		void Play() {
			if (mVideoviewm == null) {
				mVideoviewm = new VideoViewM(mContext);
				ViewGroup.LayoutParams lp = VideoContainer.getLayoutParams();
				lp.width = mDeviceWidth;
				if(mVideotype==0)
				{
					lp.height = (mDeviceWidth * 9) / 16;
					}
				else if(mVideotype==3)
				{
					lp.height = (mDeviceWidth * 4) / 4;
				}
				mVideoviewm.setLayoutParams(lp);
				// 关键：播放自己的viewm
				mVideoviewm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// When the clip ends, Pause restores the play button and overlays and
						// unchecks play.
						Pause();
					}
				});
				mVideoviewm.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mVideoviewm.onPrepared(mp);
						// The media player exists only once preparation finishes, so an earlier
						// Mute call did nothing and the checkbox state is applied again here.
						Mute(bt_mute.isChecked());
					}
				});
				// Index 0 puts the video beneath the FrameLayout's other children, so the controls
				// drawn after it stay on top.
				VideoContainer.addView(mVideoviewm, 0);
			}

			// Keeps a single playing row across all holders: the previous holder is paused before
			// this one becomes the last player.
			if (mPlayLastHolder != this) {

				if (mPlayLastHolder != null) {
					mPlayLastHolder.Pause();
				}
				mPlayLastHolder = this;
			}

			// Playback goes through the video cache proxy rather than the raw item URL.
			String url = VideoCacheProxy.getInstance(mContext).getProxyUrl(minfo.video_url);

			// The path is set only when the proxied URL changes. Replaying the same item therefore
			// resumes the already-loaded video instead of reloading it.
			if (!url.equals(currentVideoURL)) {
				mVideoviewm.setVideoPath(url);
				currentVideoURL = url;
			}
			mVideoviewm.setVisibility(View.VISIBLE);
			mVideoviewm.start();
			mImageView_videobg.setVisibility(View.GONE);

			bt_mute.setVisibility(View.VISIBLE);

			// Type 0 hides the time, avatar and director texts while playing; type 3 keeps them
			// visible over the video.
			if(mVideotype==0)
			{
				mTextView_time.setVisibility(View.GONE);
				mCircleimageview_userheader.setVisibility(View.GONE);
				mTextView_directorname.setVisibility(View.GONE);
				mTextView_directortext.setVisibility(View.GONE);
				}
			else if(mVideotype==3)
			{
				mTextView_time.setVisibility(View.VISIBLE);
				mCircleimageview_userheader.setVisibility(View.VISIBLE);
				mTextView_directorname.setVisibility(View.VISIBLE);
				mTextView_directortext.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Unlike Reset, this leaves the video view visible and the cover hidden, so the paused
		 * frame stays on screen. It does nothing if no video has been created.
		 */
		void Pause() {
			if (mVideoviewm != null) {
				mVideoviewm.pause();
				bt_play.setVisibility(View.VISIBLE);
				bt_play.setChecked(false);
				mTextView_time.setVisibility(View.VISIBLE);
				mCircleimageview_userheader.setVisibility(View.VISIBLE);
				mTextView_directorname.setVisibility(View.VISIBLE);
				mTextView_directortext.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Scales this player's own left and right volume to 0 or full; this is separate from the
		 * system-volume change made by the bind-time mute listener. It has no effect before the
		 * player is prepared.
		 */
		public void Mute(boolean bMute) {

			if (mVideoviewm != null && mVideoviewm.mediaPlayer != null) {
				if (bMute) {
					mVideoviewm.mediaPlayer.setVolume(0, 0);
				} else {
					mVideoviewm.mediaPlayer.setVolume(1, 1);
				}
			}

		}
	}

	/**
	 * Network callbacks send message 0 when this returns 0 and the invalid-JSON code otherwise; it
	 * returns 0 for every input.
	 */
	private int onRequestListSuccess(String result) {

		return 0;
	}

	/**
	 * Receives status codes posted from OkHttp callback threads. The no-argument constructor binds
	 * it to the looper of the thread that creates the adapter.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what < 2) {

			}
		}
	};

	/**
	 * Fills the holder's views from one item and attaches the click handlers the layout needs.
	 * Each bind replaces the listeners, so a recycled holder acts only on its newest item, which
	 * the listeners capture as info.
	 */
	private void ParseTextInfo(final ViewHolder holder, final ItemListInfo.ItemInfo info) {
		final String title = info.title;
		holder.mTextView_time.setText(info.time);
		holder.mTextView_directorname.setText(info.director);

		final int itemtype = holder.mVideotype;
		// Short-video rows have no subtitle view; their title goes to the description text below
		// instead.
		if (itemtype != 3) {
			holder.mTextView_subtitle.setText(title);
		}

		Resources r = mApplicationContext.getResources();

		// Captured at bind time to seed each click listener's own displayed counter.
		final int dianzan_count = info.dianzan_count;
		final int cai_count = info.cai_count;

		if (info.directorhead_img_url != null && info.directorhead_img_url.length() > 0) {
			imageuserheaderLoader.displayImage(info.directorhead_img_url, holder.mCircleimageview_userheader);
		}

		if (itemtype == 0) {

			holder.mTextView_dianzannum.setText(String.valueOf(info.dianzan_count));
			holder.mTextView_zhuanfanum.setText(String.valueOf(info.zhuanfa_count));
			String path = info.phone_img_url;
			holder.mTextView_directorname.setTextColor(r.getColor(R.color.white));
			if (path != null && path.length() > 0) {
				holder.mImageView_videobg.setVisibility(View.VISIBLE);
				imageLoader.displayImage(path, holder.mImageView_videobg);
			}
			// Mute show
			holder.bt_mute.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (holder.bt_mute.isChecked()) {
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					} else {
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mcurrentVolume, 0);
					}

				}
			});
			// Mute is shown only during playback, by Play, and hidden again by Reset.
			holder.bt_mute.setVisibility(View.GONE);

		} else if (itemtype == 1) {

			holder.mTextView_dianzannum.setText(String.valueOf(info.dianzan_count));
			holder.mTextView_cainum.setText(String.valueOf(info.cai_count));
			holder.mTextView_subtitle.setText(info.title);
			holder.mTextView_directorname.setTextColor(r.getColor(R.color.colorGrey4));

			// Allows one dislike per item: the first tap marks info.isCai, stores the flag under
			// "linescai"+line_id, bumps the shown count and sends lines/<line_id>/down. Any later
			// tap returns at once, before the icon or count change.
			holder.mButton_cai.setOnClickListener(new View.OnClickListener() {

				// Starts from the bind-time count. For example, cai_count 4 shows 5 after the
				// first tap and stays at 5.
				int shown_cai_count = cai_count;

				@Override
				public void onClick(View view) {
					if (info.isCai == false) {
						shown_cai_count++;
						info.isCai = true;
						SharedPreference.putBoolean("linescai" + info.line_id, true);
					} else {
						return;
					}

					holder.mButton_cai.setImageResource(R.drawable.icon_cai);
					holder.mTextView_cainum.setText(String.valueOf(shown_cai_count));
					String url = "lines/" + info.line_id + "/down";
					URLContainer.RequestData(url, null, new Callback() {

						@Override
						public void onFailure(Request request, IOException e) {
							ItemContentAdapter.this.mHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_REQUEST_FAIL);
						}

						@Override
						public void onResponse(Response response) throws IOException {
							if (!response.isSuccessful()) {
								ItemContentAdapter.this.mHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_RESPONSE_FAIL);
								// The body is closed on the failure path because it is never read
								// there.
								response.body().close();
								return;
							}

							String result = response.body().string();
							int err = onRequestListSuccess(result);
							if (err == 0) {
								ItemContentAdapter.this.mHandler.sendEmptyMessage(0);
							} else {
								ItemContentAdapter.this.mHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_INVALID_JSON);
							}
						}
					});

				}
			});

		} else if (itemtype == 2) {
			holder.mTextView_dianzannum.setText(String.valueOf(info.dianzan_count));
			holder.mTextView_zhuanfanum.setText(String.valueOf(info.zhuanfa_count));
			holder.mTextView_subtitle.setText(info.title);
			holder.mTextView_directorname.setTextColor(r.getColor(R.color.colorBlack));
			String path = info.phone_img_url;
			if (path != null && path.length() > 0) {

				imageLoader.displayImage(path, holder.mImageView_videobg);
			}

			// Tapping the topic block requests topics/<topic_id>/. On success, it posts status 0
			// and opens the detail screen with the raw response text in the "json" extra.
			holder.mLinearlayout_specialitem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					String url = "topics/" + info.topic_id + "/";
					URLContainer.RequestData(url, null, new Callback() {

						@Override
						public void onFailure(Request request, IOException e) {

							ItemContentAdapter.this.mHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_REQUEST_FAIL);
						}

						@Override
						public void onResponse(Response response) throws IOException {
							if (!response.isSuccessful()) {

								ItemContentAdapter.this.mHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_RESPONSE_FAIL);
								response.body().close();
								return;
							}

							ItemContentAdapter.this.mHandler.sendEmptyMessage(0);

							// The body is read only after the success check, so an error response
							// never reaches the detail screen.
							String result = response.body().string();

							// start special detail->
							Intent intent = new Intent(mApplicationContext, ActivitySpecialtopicDetail.class);
							intent.putExtra("json", result);
							mApplicationContext.startActivity(intent);

						}
					});

				}
			});

		} else if (itemtype == 3) {
			holder.mTextView_dianzannum.setText(String.valueOf(info.dianzan_count));
			holder.mTextView_zhuanfanum.setText(String.valueOf(info.zhuanfa_count));
			String path = info.phone_img_url;
			holder.mTextView_shortvideodescription.setText(title);
			// Limits the short-video description to a width of 7 ems.
			holder.mTextView_shortvideodescription.setMaxEms(7);
			
			holder.mTextView_directorname.setTextColor(r.getColor(R.color.colorGrey4));
			if (path != null && path.length() > 0) {
				holder.mImageView_videobg.setVisibility(View.VISIBLE);
				imageLoader.displayImage(path, holder.mImageView_videobg);
			}
			// Mute show
			holder.bt_mute.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (holder.bt_mute.isChecked()) {
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					} else {
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mcurrentVolume, 0);
					}

				}
			});
			holder.bt_mute.setVisibility(View.GONE);

		}

		// Every layout except the dialogue layout gets a share button.
		if (itemtype == 0 || itemtype == 2 || itemtype == 3) {
			// 转发
			holder.mButton_zhuanfa.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The share page URL and id are chosen by the item type: line_id for UGC,
					// topic_id together with the current user id for PGC, and ugc_id for UGC_PAI.
					String id = "";
					if (info.itype.equals("ugc") || info.itype.equals("UGC")) {
						id = info.line_id;
						info.videoh5_url = "http://share.example/index/share-mixture?lines=" + info.line_id;
					} else if (info.itype.equals("pgc") || info.itype.equals("PGC")) {
						id = info.topic_id;
						info.videoh5_url = "http://share.example/index/share-special?topics=" + info.topic_id + "&users=" + mbaseapplication.guserid;
					} else if (info.itype.equals("UGC_PAI")) {
						id = info.ugc_id;
						info.videoh5_url = "http://share.example/index/share-minivideo?ugc=" + info.ugc_id;
					}
					new DialogShare(mApplicationContext, info.itype, id, info.title, info.phone_img_url, info.video_url, info.videoh5_url,
							new DialogShare.DialogListener() {

								@Override
								public void OnSuccess() {
									// A confirmed share increments the stored count and refreshes
									// the label on this holder.
									info.zhuanfa_count = info.zhuanfa_count + 1;
									holder.mTextView_zhuanfanum.setText(Integer.toString(info.zhuanfa_count));
								}

								@Override
								public void OnFailed() {

								}
							}, R.style.testStyle, false, holder.mbaseapplication).showDialog();
				}
			});
		}

		// 点赞
		holder.mButton_dianzan.setOnClickListener(new View.OnClickListener() {
			// Listener-local counter seeded from the bind-time like count, so the shown number
			// goes up by one at most, on the first like.
			int shown_dianzan_count = dianzan_count;

			@Override
			public void onClick(View v) {
				// The like request is sent only on the first tap of an item. The matching flag is
				// stored under a key picked by the exact upper-case type: "linesdianzan" for UGC
				// and DLG, "topics" for PGC, "ugc" for UGC_PAI.
				if (info.isDanzan == false) {
					String url = "";
					shown_dianzan_count++;
					info.isDanzan = true;
					if (info.itype.equals("UGC") || info.itype.equals("DLG")) {
						SharedPreference.putBoolean("linesdianzan" + info.line_id, true);
						url = "lines/" + info.line_id + "/up";
					} else if (info.itype.equals("PGC")) {
						SharedPreference.putBoolean("topics" + info.topic_id, true);
						url = "topics/" + info.topic_id + "/up";
					}
					else if (info.itype.equals("UGC_PAI")) {
						SharedPreference.putBoolean("ugc" + info.ugc_id, true);
						url = "ugc/" + info.ugc_id + "/up";
					}

					holder.mButton_dianzan.setImageResource(R.drawable.icon_dianzan);
					holder.mTextView_dianzannum.setText(String.valueOf(shown_dianzan_count));

					URLContainer.RequestData(url, null, new Callback() {

						@Override
						public void onFailure(Request request, IOException e) {
							ItemContentAdapter.this.mHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_REQUEST_FAIL);
						}

						@Override
						public void onResponse(Response response) throws IOException {

							if (!response.isSuccessful()) {
								ItemContentAdapter.this.mHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_RESPONSE_FAIL);
							} else {
								String result = response.body().string();
								int err = onRequestListSuccess(result);
								if (err == 0) {
									ItemContentAdapter.this.mHandler.sendEmptyMessage(0);
								} else {
									ItemContentAdapter.this.mHandler.sendEmptyMessage(ERRContainer.ERROR_SQUARE_INVALID_JSON);
								}

							}
						}

					});

				}
				// The floating animation runs on every tap, liked or not, starting just above and
				// right of the button.
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				// For example, a button at (800, 1200) inside a FavView 1080 wide gives left = 830
				// and top = 1050; left is then capped at half the width, so 540.
				int left = location[0] + 30;
				int top = location[1] - 150;

				mfavview.start(15, 1000L, mfavview.getSize() / 5, mfavview.getSize(), left < mfavview.getWidth() / 2 ? left : mfavview.getWidth() / 2, top,
						0, 0, mfavview.getWidth(), mfavview.getHeight() / 2, mfavview.getWidth(), mfavview.getHeight());
			}
		});

		// Restores the like icon from the item's flag, so a recycled holder does not keep the
		// previous item's state.
		if (info.isDanzan) {
			holder.mButton_dianzan.setImageResource(R.drawable.icon_dianzan);
		} else {
			holder.mButton_dianzan.setImageResource(R.drawable.bt_dianzan);
		}

		// Only rows whose type is exactly "DLG" have their dislike icon set from isCai.
		if (info.itype.equals("DLG")) {
			if (info.isCai)
				holder.mButton_cai.setImageResource(R.drawable.icon_cai);
			else {
				holder.mButton_cai.setImageResource(R.drawable.bt_cai);
			}
		}

	}

}
