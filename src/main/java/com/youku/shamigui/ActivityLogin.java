/*
 * Login screen with WeChat, QQ and Sina Weibo buttons plus a cancel/done label. Tapping WeChat
 * sends a SendAuth request through MainActivity.api. This class learns that the login finished
 * only through message 10 on the static mActivityLoginHandler, which sets bweixinlogin and
 * relabels the label "完成". Leaving by back or by the label then returns RESULT_OK with the extra
 * "weixin"="success"; without the flag no result is set. The QQ and Weibo buttons only show
 * toasts, chosen by whether ShareSDK holds valid auth for that platform.
 */
package com.youku.shamigui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.base.BaseActivity;

public class ActivityLogin extends BaseActivity implements View.OnClickListener {

	ImageView mweixin_imageview;
	ImageView mweibo_imageview;
	ImageView mqq_imageview;
	/**
	 * Static so the static handler can relabel it; it points at the view from the latest
	 * onCreate and is cleared when that screen is destroyed.
	 */
	public static TextView mcancle_textview;
	private SharedPreferences mSharePreferences = null;
	private BaseApplication mbaseapplication;
	/**
	 * Set by the static handler when a WeChat login completes; each new login screen starts
	 * without it.
	 */
	private static boolean bweixinlogin=false;
	
	/**
	 * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
	 * initialises this class; senders need only this static reference.
	 */
	public static Handler mActivityLoginHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// message 10 signals a completed WeChat login
			if (msg.what==10) {
				bweixinlogin=true;
				// The null check covers messages that arrive after onDestroy cleared the label;
				// the flag is still set in that case. A message that arrives before onCreate is
				// lost, because onCreate resets the flag.
				if (mcancle_textview != null)
					mcancle_textview.setText("完成");
			}
		}
	
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		mcancle_textview = (TextView) findViewById(R.id.login_login_textview_cancle);
		mcancle_textview.setOnClickListener(this);

		mweixin_imageview = (ImageView) findViewById(R.id.login_login_weixin_imageview);
		mweixin_imageview.setOnClickListener(this);
		
		mqq_imageview = (ImageView) findViewById(R.id.login_login_qq_imageview);
		mqq_imageview.setOnClickListener(this);
		
		mweibo_imageview = (ImageView) findViewById(R.id.login_login_weibo_imageview);
		mweibo_imageview.setOnClickListener(this);
		
		// Label starts as "取消" on each creation, with no WeChat login done yet.
		mcancle_textview.setText("取消");
		bweixinlogin=false;
		
		mbaseapplication=(BaseApplication) getApplication();
	}

	

	@Override
	public void finish() {
		super.finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static reference stops the handler from touching the view of a destroyed
		// screen.
		mcancle_textview = null;
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_login_textview_cancle:
			// Goes through onBackPressed, so tapping the label and pressing the back key give the
			// same result.
			onBackPressed();
			break;
		case R.id.login_login_qq_imageview:
			Platform mQQPlatform=ShareSDK.getPlatform(QQ.NAME);
			mQQPlatform.getName();
			// No login request is made in this branch; it only picks which toast text to show.
			if (!mQQPlatform.isAuthValid()) {
                    // onClick already runs on the UI thread, and there runOnUiThread executes the
                    // action at once.
                    this.runOnUiThread(new Runnable() {
                      public void run()
                      {
                        Toast.makeText(ActivityLogin.this.getApplicationContext(),"qq login", Toast.LENGTH_SHORT).show();
                      }
                    });
			} else {
                    this.runOnUiThread(new Runnable() {
                      public void run()
                      {
                        Toast.makeText(ActivityLogin.this.getApplicationContext(),"qq can not login", Toast.LENGTH_SHORT).show();
                      }
                    });
			}
			break;
		case R.id.login_login_weixin_imageview:
			SendAuth.Req req = new SendAuth.Req();
			// The scope requests user info, and WeChat echoes the state string back in its
			// response.
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo_test";
			// Relies on the static api held by MainActivity, which must be set up before this
			// button is tapped.
			MainActivity.api.sendReq(req);
			break;
		case R.id.login_login_weibo_imageview:
			Platform mSinaweiboPlatform=ShareSDK.getPlatform(SinaWeibo.NAME);
			mSinaweiboPlatform.getName();
			if (!mSinaweiboPlatform.isAuthValid()) {
                    this.runOnUiThread(new Runnable() {
                      public void run()
                      {
                        Toast.makeText(ActivityLogin.this.getApplicationContext(),"sinaweibo login", Toast.LENGTH_SHORT).show();
                      }
                    });
			} else {
                    this.runOnUiThread(new Runnable() {
                      public void run()
                      {
                        Toast.makeText(ActivityLogin.this.getApplicationContext(),"sinaweibo can not login", Toast.LENGTH_SHORT).show();
                      }
                    });
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		// Without a completed WeChat login no result is set, so the caller receives the default
		// RESULT_CANCELED.
		if (bweixinlogin) {
			bundle.putString("weixin", "success");
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		}
		// Called after setResult, so the result is already in place when the activity closes.
		super.onBackPressed();
	}

}
