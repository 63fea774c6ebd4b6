/*
 * Builds the personal page. It shows the user's name and avatar, and has buttons that open login,
 * director, settings and about screens. The view is inflated once and cached. initView wires the
 * buttons and gets the BaseApplication, whose guserheaderurl and gusername hold the current user.
 * onActivityResult updates the name and avatar according to which screen returned, and onResume
 * reloads the avatar each time the page becomes visible.
 */
package com.youku.shamigui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;

public class FragmentPersonal extends Fragment implements View.OnClickListener{
	/**
	 * The avatar URL is loaded into the image view through the shared ImageLoader singleton.
	 */
	private ImageLoader mimageLoader = ImageLoader.getInstance();
	private TextView textView_daoyan;
	private View bt_daoyan;
	private View bt_setting;
	private View bt_about;
	private View view;
	private ImageView login_user_imageview;
	private BaseApplication mbaseapplication;
	private MainActivity m_activity = null;
	
	public FragmentPersonal() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_activity = (MainActivity) activity;
        //在这里获得主窗口
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		MobclickAgent.onEvent(getContext(), "click_PersonalPage");
		if (view == null) {
			// view是否为空,只有在第一次创建，或者是给view赋为空之后才会为空。
			// 否则每次创建时都会重新加载布局文件（即重现初始化控件），而使数据不能继续夹在。
			view = inflater.inflate(R.layout.fragment_personal, container,
					false);
			initView();
		}
		
		// Runs on every view creation, even when the cached view is reused, so the caption shows
		// the personal state and its title line reappears.
		m_activity.getCaption().showMine();
		
		View viewCaptionLine = m_activity.findViewById(R.id.caption_titles_line);
        viewCaptionLine.setVisibility(View.VISIBLE);
		return view;
	}

	// 初始化控件
	private void initView() {
		textView_daoyan = (TextView) view.findViewById(R.id.textView_daoyan);
		bt_daoyan = view.findViewById(R.id.personal_bt_daoyan);
		bt_setting = view.findViewById(R.id.personal_bt_Setting);
		bt_about = view.findViewById(R.id.personal_bt_about);
		login_user_imageview = (ImageView)view.findViewById(R.id.login_user_imageview);
		
		bt_daoyan.setOnClickListener(this);
		bt_setting.setOnClickListener(this);
		bt_about.setOnClickListener(this);
		login_user_imageview.setOnClickListener(this);
		
		
		//获得application单例对象
		mbaseapplication=(BaseApplication)getActivity().getApplication();

		// The avatar is loaded only when a non-empty URL is stored. Otherwise the image the layout
		// declares stays in place.
		if(mbaseapplication.guserheaderurl!=null&&!mbaseapplication.guserheaderurl.equals("")){
			mimageLoader.displayImage(mbaseapplication.guserheaderurl,login_user_imageview);
		}
	}

	@Override
	public void onClick(View view) {
		// The request codes are 1 for login, 0 for director and 2 for settings. onActivityResult
		// uses them to decide which result it is handling. The about screen is started without
		// expecting a result.
		switch (view.getId()) {
		case R.id.login_user_imageview:
			Intent loginIntent = new Intent(getActivity(),
					ActivityLogin.class);
			startActivityForResult(loginIntent, 1);
			
			break;
		case R.id.personal_bt_daoyan:
			Intent directorIntent = new Intent(getActivity(),
					ActivityDirect.class);
			startActivityForResult(directorIntent, 0);
			break;
		case R.id.personal_bt_Setting:
			Intent settingIntent = new Intent(getActivity(),
					ActivitySetting.class);
			startActivityForResult(settingIntent, 2);
			break;
		case R.id.personal_bt_about:
			Intent aboutIntent = new Intent(getActivity(),
					ActivityAbout.class);
			startActivity(aboutIntent);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1){//微信登录返回的值
			// The name and avatar come from the application fields, not from the returned intent,
			// so the login screen must fill those fields before it returns "success".
			if(resultCode==Activity.RESULT_OK&&data.getExtras().getString("weixin").equals("success")){
				textView_daoyan.setText(mbaseapplication.gusername);
				mimageLoader.displayImage(mbaseapplication.guserheaderurl,login_user_imageview);
			}
			
		}else if(requestCode==2){//注销返回的值
			// After a successful logout, the page shows the anonymous label and the bundled
			// default avatar.
			if(resultCode==Activity.RESULT_OK&&data.getExtras().getString("logout").equals("success")){
				textView_daoyan.setText("匿名");
				login_user_imageview.setImageDrawable(getResources().getDrawable(R.drawable.pic_touxiang));
			}
		}else if(requestCode==0&&resultCode==Activity.RESULT_OK){//圈导演返回的值
			// The director screen returns the chosen name in the "directorname" extra. The avatar
			// is reset to the default picture.
			Bundle bundle = data.getExtras();
			textView_daoyan.setText(bundle.getString("directorname"));
			login_user_imageview.setImageDrawable(getResources().getDrawable(R.drawable.pic_touxiang));
		}
	}
	@Override
	public void onResume() {
	    super.onResume();
		MobclickAgent.onResume(getActivity());

		// Reloading on every resume picks up an avatar URL that changed while another screen was
		// in front.
		if(mbaseapplication.guserheaderurl!=null&&!mbaseapplication.guserheaderurl.equals("")){
			mimageLoader.displayImage(mbaseapplication.guserheaderurl,login_user_imageview);
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(getActivity());
	}
	
}
