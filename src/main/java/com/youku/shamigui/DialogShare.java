/*
 * Animated share sheet that sends a line or topic to four social targets through Share.share, or
 * forwards it to the square with an authorized request. Its show and dismiss are replaced by 500
 * ms fade-and-slide animations. The real dismissal happens only when the exit animation finishes.
 * showDialog creates the handler that the network callbacks post to, then blocks in a nested
 * Looper.loop until endDialog sends message what 1.
 */
package com.youku.shamigui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.share.Share;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.util.ERRContainer;
import com.youku.shamigui.util.URLContainer;

import java.io.IOException;

public class DialogShare extends Dialog{
	private Context mcontext;
	private String mvideourl;
	private String mpicurl;
	private String mitype;
	private String mid;
	private String mtitle;
	private String mvideoh5url;
	private LinearLayout msquare_linearlayout;
	private boolean mbissquare;
	private BaseApplication mbaseaplication;
	private DialogListener mlistener;
	private Handler mDialogShareHandler;
	private View msharedialog_view;
	private View m_container_sharedialog = null;
	private float m_container_sharedialog_height;
	private DialogResult dialogResult;
	
	public interface DialogListener{
		 public void OnSuccess();
		
		 public void OnFailed();
	}
	/**
	 * The title argument is not stored: mtitle always comes from URLContainer.squaresharetxt.
	 */
	public DialogShare(Context context,String itype,String id,String title,String picurl,String videourl,String videoh5url,DialogListener listener,int theme,boolean bissquare,BaseApplication baseaplication) {
		super(context, theme);
		mcontext = context;
		mlistener = listener;
		mitype = itype;
		mid = id;
		mtitle = URLContainer.squaresharetxt;
		mpicurl = picurl;
		mvideourl = videourl;
		mvideoh5url = videoh5url;
		mbissquare = bissquare;
		mbaseaplication = baseaplication;

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_share);
		
		 ImageView imageView_weixin = (ImageView)this.findViewById(R.id.dialog_share_weixin_imageview);
		 ImageView imageView_qq = (ImageView)this.findViewById(R.id.dialog_share_qq_imageview);
		 ImageView imageView_weibo = (ImageView)this.findViewById(R.id.dialog_share_weibo_imageview);
		 ImageView imageView_pengyouquan = (ImageView)this.findViewById(R.id.dialog_share_pengyouquan_imageview);
		 ImageView imageView_square = (ImageView)this.findViewById(R.id.dialog_share_square_imageview);
		 TextView view = (TextView) this.findViewById(R.id.dialog_share_square_textview);
		 msquare_linearlayout = (LinearLayout)this.findViewById(R.id.dialog_share_square_lineaylayout);
		 msharedialog_view = this.findViewById(R.id.sharedialog_view);
		 m_container_sharedialog = findViewById(R.id.sharedialog_linearlayout);
		 // The container's layout height is the distance the sheet slides during the show and
		 // dismiss animations.
		 m_container_sharedialog_height = m_container_sharedialog.getLayoutParams().height;
		 
		 imageView_weixin.setOnClickListener(click);
		 imageView_qq.setOnClickListener(click);
		 imageView_weibo.setOnClickListener(click);
		 imageView_pengyouquan.setOnClickListener(click);
		 imageView_square.setOnClickListener(click);
		 if(!mbissquare)
		 {
			 msquare_linearlayout.setVisibility(View.GONE);
		 }
		 else
		 {
			 msquare_linearlayout.setVisibility(View.VISIBLE);
		 }
		 msharedialog_view.setOnClickListener(click);
		 // Back-press cancelling is off, so the sheet closes only through a tap on
		 // sharedialog_view or after a share.
		 setCancelable(false);
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This is the default forward path. The square case below keeps it for the UGC
			// variants and switches to a topics path, without the trailing slash, for PGC. Any
			// other type keeps this default.
			String forwardPath = "lines/"+mid+"/forward/?to=square/";
			switch (v.getId()) {
			case R.id.dialog_share_weixin_imageview:
				// mcontext must be an Activity for these casts to succeed. Each social share
				// dismisses the sheet right after starting.
				Share.share(Share.SHARE_TYPE.SHARE_WEIXIN, (Activity)mcontext, "#快射#", mtitle, mpicurl, mvideoh5url);
				dismiss();
				break;
			case R.id.dialog_share_pengyouquan_imageview:
				Share.share(Share.SHARE_TYPE.SHARE_WEIXIN_PENGYOUQUAN, (Activity)mcontext, "#快射#", mtitle, mpicurl, mvideoh5url);
				dismiss();
				break;
			case R.id.dialog_share_qq_imageview:
				Share.share(Share.SHARE_TYPE.SHARE_QQ, (Activity)mcontext, "#快射#", mtitle, mpicurl, mvideoh5url);
				dismiss();
				break;
			case R.id.dialog_share_weibo_imageview:
				Share.share(Share.SHARE_TYPE.SHARE_SINA_WEIBO, (Activity)mcontext, "#快射#", mtitle, mpicurl, mvideoh5url);
				dismiss();
				break;
				
			case R.id.dialog_share_square_imageview:
				if(mitype.equals("UGC")
						|| mitype.equals("ugc")
						|| mitype.equals("UGC_PAI")
						|| mitype.equals("ugc_pai"))
				{
					forwardPath = "lines/"+ mid +"/forward/?to=square/";
				}
				else if(mitype.equals("PGC")
						||mitype.equals("pgc"))
				{
					forwardPath = "topics/"+mid+"/forward/?to=square";
				}
				// Without a login, the sheet closes, a toast asks the user to log in, the login
				// activity opens, and no request is sent.
				if(!mbaseaplication.gisLogin)
				{
					dismiss();
                    ((Activity)mcontext).runOnUiThread(new Runnable() {
                    	 
                        @Override
                        public void run() {
                            Toast.makeText((Activity)mcontext, "请登录先", Toast.LENGTH_SHORT).show();
                        }
                    });
					Intent intent = new Intent((Activity)mcontext,ActivityLogin.class);
					mcontext.startActivity(intent);
					break;
				}
				ShareRequest(forwardPath);
				break;
			case R.id.sharedialog_view:
				// There is no break here, so control falls into default, which only breaks.
				dismiss();
			default:
				break;
			}
		}
	};
	/**
	 * Returns 0 for any body, so every successful HTTP response takes the success branch of
	 * ShareRequest.
	 */
	private int onRequestListSuccess(String data)
	{
		return 0;
	}
	private void ShareRequest(String keyword)
	 {
		 // Every failure reports it and closes the sheet, on the sheet's handler.
		 final Runnable failed = new Runnable() {
			 @Override
			 public void run() {
				 mlistener.OnFailed();
				 dismiss();
			 }
		 };
		 // Sends the forward with an Authorization header of "Token " plus gghosthand. The
		 // callbacks post their work to mDialogShareHandler, which exists only once showDialog has
		 // run. Its handleMessage acts only on what 1, so the other message codes sent here are
		 // otherwise ignored.
		 URLContainer.RequestDataWithHeader(URLContainer.URL_SHAMIGUI_SQUARE +keyword, null,
				 "Authorization", "Token " + mbaseaplication.gghosthand, new Callback() {
       
			 @Override
			 public void onFailure(Request resquest, IOException e) {
				 mDialogShareHandler.post(failed);
				 mDialogShareHandler.sendEmptyMessage(ERRContainer.ERROR_SHARE_REQUEST_FAIL);
			 }

			 @Override
			 public void onResponse(Response response) throws IOException {
				 if (!response.isSuccessful()) {
					 // The body is closed on failure so the connection is released.
					 response.body().close();
					 mDialogShareHandler.post(failed);
					 mDialogShareHandler.sendEmptyMessage(ERRContainer.ERROR_SHARE_RESPONSE_FAIL);
					 return;
				 }
				 int err = onRequestListSuccess(response.body().string());
				 if (err == 0) 
				 {
					 // On success the sheet reports OnSuccess, closes and opens MainActivity with
					 // fragmentid 2. The toast is shown separately through runOnUiThread.
					 mDialogShareHandler.post(new Runnable() {
						 @Override
						 public void run() {
							 mlistener.OnSuccess();
							 dismiss();
							 Intent intent = new Intent((Activity)mcontext,MainActivity.class);
							 intent.putExtra("fragmentid", 2);
							 mcontext.startActivity(intent);
						 }
					 });
                     ((Activity)mcontext).runOnUiThread(new Runnable() {
                    	 
                        @Override
                        public void run() {
                            Toast.makeText(mcontext, "分享成功", Toast.LENGTH_SHORT).show();
                        }
                    });
					mDialogShareHandler.sendEmptyMessage(0);
				 } 
				 else 
				 {
					 mDialogShareHandler.post(failed);
					 mDialogShareHandler.sendEmptyMessage(ERRContainer.ERROR_SHARE_INVALID_JSON);
				 }
			 }
			 });
	 }
	private ValueAnimator m_animator = null;
	private ValueAnimator.AnimatorUpdateListener m_update = null;
	@Override
	public void show() {
		if(m_animator ==null)
		{
			// The animator is built once and reused. Its fraction runs from 0 to 1 over 500 ms,
			// fading the container in while the Y offset shrinks from the height to 0. For
			// example, a 300 px height at fraction 0.25 gives a 225 px offset.
			m_animator = new ValueAnimator();
			m_animator.setFloatValues(0,1);
			m_animator.setDuration(500);
			m_update = new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Guards frames that arrive before onCreate has found the container. The
					// animator starts before super.show(), which runs onCreate on the first show.
					if(m_container_sharedialog!=null){
						float percent = animation.getAnimatedFraction();
						m_container_sharedialog.setAlpha(percent);
						m_container_sharedialog.setTranslationY(m_container_sharedialog_height * (1-percent));
					}
				}
			};
			m_animator.addUpdateListener(m_update);
		}
		m_animator.start();
		super.show();
	}
	
	private ValueAnimator m_animator_exit = null;
	private ValueAnimator.AnimatorUpdateListener m_update_exit = null;
	/**
	 * Every dismiss in this class, including the click and request paths, plays this exit
	 * animation. The dialog is only truly dismissed once the fraction reaches 1.
	 */
	@Override
	public void dismiss() {
		if(m_animator_exit ==null)
		{
			m_animator_exit = new ValueAnimator();
			m_animator_exit.setFloatValues(0,1);
			m_animator_exit.setDuration(500);
			m_update_exit = new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if(m_container_sharedialog!=null){
						float percent = animation.getAnimatedFraction();
						m_container_sharedialog.setAlpha(1-percent);
						m_container_sharedialog.setTranslationY(m_container_sharedialog_height * (percent));
						if(percent >= 1){
							dismissNow();//真正的销毁该Dialog
						}
					}
				}
			};
			m_animator_exit.addUpdateListener(m_update_exit);
		}
		m_animator_exit.start();
	}
	private void dismissNow(){
		super.dismiss();
	}
	/**
	 * Creates the handler that the share callbacks post to, then shows the sheet and runs a nested
	 * loop on the calling thread's looper. endDialog's message (what 1) throws, and the catch below
	 * unwinds the loop.
	 */
	public DialogResult showDialog(){
		mDialogShareHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
					throw new RuntimeException();
			}
		};
		show();
		// The catch also swallows a RuntimeException from any other message dispatched during the
		// loop, ending the wait with whatever dialogResult holds at that point.
		try
		{
			Looper.loop();
		}
		catch (RuntimeException e)
		{
		}
		return dialogResult;
	}
	/**
	 * dialogResult is set before what 1 is sent, so showDialog returns it. The dismiss is
	 * animated, so the sheet may still be fading when showDialog returns.
	 */
	public void endDialog(DialogResult result)
	{
		this.dismiss();
		dialogResult = result;
		Message m = mDialogShareHandler.obtainMessage(1);
			mDialogShareHandler.sendMessage(m);

	}
	public void setGravity(int gravity) {
		
	}
}
