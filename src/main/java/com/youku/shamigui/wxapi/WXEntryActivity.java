/*
 * Handles callbacks from the WeChat SDK. Each intent that starts or reuses this activity goes to
 * the shared MainActivity.api, which calls onReq or onResp on this instance. A successful response
 * of any type other than 2 carries an authorization code. Login sends that code, with the app id
 * and secret, to the access_token endpoint. The JSON of a successful reply becomes a UserInfor,
 * saved both in the "Preferences" store and in the BaseApplication fields, and then message 10
 * goes to the login screen's handler.
 */
package com.youku.shamigui.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.youku.shamigui.ActivityLogin;
import com.youku.shamigui.UserInfor;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.util.URLContainer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements
		IWXAPIEventHandler {
	private Context context = this;
	private BaseApplication mbaseapplication;
	private String result = "";//存放WeChatServer返回的数据
	private String url = URLContainer.URL_SHAMIGUI_SQUARE+"sns/oauth2/access_token?";
	private String ext = "appid=APPID&secret=SECRET&code=CODE";//请求
	private String ext2 = "&grant_type=authorization_code";
	private String code = "";//存放code数据

	/**
	 * If MainActivity.api is null the intent is dropped, so neither onReq nor onResp runs.
	 */
	private void handleIntent(Intent paramIntent) {
		if (MainActivity.api != null) {
			MainActivity.api.handleIntent(paramIntent, this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 接收到分享以及登录的intent传递handleIntent方法，处理结果
		handleIntent(getIntent());
		mbaseapplication = (BaseApplication)getApplication();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the one that
		// first created the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	// 微信发来的请求，直接关闭
	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	private int onRequestSquareSuccess(String json) {
		return 0;
	}

	// 请求回调结果处理
	@Override
	public void onResp(BaseResp resp) {
		// Only ERR_OK can lead to a login; every other code falls through to finish.
		switch (resp.errCode) {
		// 微信登录成功之后向可换取access_token的url发送请求
		case BaseResp.ErrCode.ERR_OK:
			//非分享回调按授权处理
			if (2 != resp.getType()) {
				// Every successful response whose type is not 2 is cast to SendAuth.Resp to read
				// its code.
				code = ((SendAuth.Resp) resp).code;
				Login();
			}
			break;
		default:
			break;
		}
		// finish runs for every response, whether or not Login was started.
		finish();
	}

	//做登录后的操作
	void Login(){
		//1)获取access_token
		String newUrl = url + "appid=" + MainActivity.app_id + "&secret=" + MainActivity.app_secret + "&code=" + code + ext2;
		// The URL is url followed by "appid=<app_id>&secret=<app_secret>&code=<code>" and then
		// ext2's grant_type=authorization_code parameter.
		URLContainer.RequestDataWithHeader(newUrl, null, null, null, new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				result = " ";
			}
			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					//通过response的body的string()方法获取服务器返回的数据
					result = response.body().string();
					//解析用户数据
					UserInfor userInfo = new UserInfor();
					JSONObject jsonobject = null;
					try {
						jsonobject = new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					userInfo.parseUserinfor(jsonobject);
					//把用户信息存入preference中，用来登录维护
					SharedPreferences mSharePreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor e = mSharePreferences.edit();
					e.putString("UserName", userInfo.nick_name);
					e.putString("UserHeaderPic", userInfo.head_portrait);
					e.putString("GhostHand", userInfo.ghost_hand);
					e.putBoolean("bLogin", true);
					e.putString("UserID", userInfo.user_id);
					// commit writes the edits synchronously, before the application fields below
					// are set.
					e.commit();
					//把用户信息保存到BaseApplication基类中，这样整个APP中界面都可以随时从中获取用户信息
					mbaseapplication.gusername = userInfo.nick_name;
					mbaseapplication.guserheaderurl =  userInfo.head_portrait;
					mbaseapplication.gghosthand = userInfo.ghost_hand;
					mbaseapplication.guserid = userInfo.user_id;
					mbaseapplication.gisLogin = true;
					// Sent only after both stores hold the new user, so the login screen's handler
					// can read them.
					ActivityLogin.mActivityLoginHandler.sendEmptyMessage(10);
				} else {
					// Closing the body of an unsuccessful response releases its connection.
					response.body().close();
				}
			}
		});
	}
}
