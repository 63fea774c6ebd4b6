/*
 * Main screen: a caption bar over a FragmentTabHost with four tabs (home, topic, square and
 * personal), each with an icon and a background. onInitViews sets the layout, fills the caption
 * and tabs, then starts ShareSDK and registers the app with WeChat through a static IWXAPI.
 * onInitIntent reads mTabHost, so it depends on initTabs having run. The inner builder makes one
 * tab: it inflates the indicator view, sets its images and adds the tab with its fragment class.
 */
package com.youku.shamigui.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.youku.shamigui.FragmentHome;
import com.youku.shamigui.FragmentPersonal;
import com.youku.shamigui.FragmentSpecialTopic;
import com.youku.shamigui.FragmentSquare;
import com.youku.shamigui.R;
import com.youku.shamigui.ui.base.BaseActivity;
import com.youku.shamigui.ui.widget.CommonCaption;

public class MainActivity extends BaseActivity 
{
	private FragmentTabHost mTabHost = null;
	private CommonCaption m_CommonCaption = null;
	public static String app_id = "YOUR_WECHAT_APP_ID"; 
    public static String app_secret = "YOUR_WECHAT_APP_SECRET";
	public static IWXAPI api;
	
    @Override
    protected void onInitViews() 
    {
        super.onInitViews();
        // The layout goes first, since initCaption and initTabs look up views in it.
        initView();
        initCaption();
        initTabs();
        ShareSDK.initSDK(this);
        // Public and static, so other classes reach the same WeChat handle.
        api = WXAPIFactory.createWXAPI(this, app_id, true);
        api.registerApp(app_id);
    }	

	@Override
	protected void onInitIntent() 
	{
		// A missing extra gives 0 and leaves the first tab; 2 selects the square tab, the third
		// one added.
		int id = getIntent().getIntExtra("fragmentid", 0);
		if(id==2)
		{
			mTabHost.setCurrentTab(2);
		}
	}	

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initView() 
	{
	    setContentView(R.layout.activity_main);
	}

	/**
	 * Initialization tab fragments
	 */
	private void initTabs() 
	{
	    mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
	    // setup must precede any addTab. Tabs take the order they are added below, so home is 0,
	    // topic 1, square 2 and personal 3.
	    mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
	    
	    //Home
	    new ChildFragmentBuilder()
	        .setTag("home")
	        .setClass(FragmentHome.class)
	        .initView(getLayoutInflater(), R.layout.layout_common_tab)
	        .setBackground(R.drawable.common_tab_home_icon, R.drawable.common_tab_home_sub)
	        .build(mTabHost, null);
	    
	    //Topic
	    new ChildFragmentBuilder()
	        .setTag("topic")
	        .setClass(FragmentSpecialTopic.class)
	        .initView(getLayoutInflater(), R.layout.layout_common_tab)
	        .setBackground(R.drawable.common_tab_topic_icon, R.drawable.common_tab_topic_sub)
	        .build(mTabHost, null);
	    
	    //Squard
	    new ChildFragmentBuilder()
	        .setTag("squard")
	        .setClass(FragmentSquare.class)
	        .initView(getLayoutInflater(), R.layout.layout_common_tab)
	        .setBackground(R.drawable.common_tab_squard_icon, R.drawable.common_tab_squard_sub)
	        .build(mTabHost, null);
	    
	    //Personal
	    new ChildFragmentBuilder()
	        .setTag("settings")
	        .setClass(FragmentPersonal.class)
	        .initView(getLayoutInflater(), R.layout.layout_common_tab)
	        .setBackground(R.drawable.common_tab_setting_icon, R.drawable.common_tab_setting_sub)
	        .build(mTabHost, null);
	}
	
    /**
     * Caption
     */
    private void initCaption() 
    {
        // The null check keeps later calls from repeating the lookup and showHome.
        if (m_CommonCaption == null) 
        {
            m_CommonCaption = (CommonCaption) findViewById(R.id.common_caption);
            m_CommonCaption.showHome();
        }
    }
    
    /**
     * Null until initCaption has run.
     */
    public CommonCaption getCaption() 
    {
        return m_CommonCaption;
    }
    
    /**
     * 内部类：为FragmentTabHost可以设置ImageButton
     * 
     */
    class ChildFragmentBuilder 
    {
        /**
         * Steps run in order: initView before setBackground, which writes into the views initView
         * found, and setTag and setClass before build.
         */
        public String tag = null;
        public Class<?> clss = null;
        public View root = null;
        public ImageView view = null;
        public View back = null;
        
        public ChildFragmentBuilder() 
        {
        }
        
        public ChildFragmentBuilder setTag(String tagName) 
        {
            tag = tagName;
            return this;
        }
        
        public ChildFragmentBuilder setClass(Class<?> clssT) 
        {
            clss = clssT;
            return this;
        }
        
        public ChildFragmentBuilder initView(LayoutInflater inflater, @LayoutRes int resid) 
        {
            // Inflated with no parent, so the layout's root params are ignored; the whole view
            // becomes the tab indicator.
            root = inflater.inflate(resid, null);
            // The layout needs an ImageView with android.R.id.icon and a view with
            // android.R.id.background for setBackground to work.
            view = (ImageView) root.findViewById(android.R.id.icon);
            back = root.findViewById(android.R.id.background);
            return this;
        }
        
        public ChildFragmentBuilder setBackground(@DrawableRes int imageButtonResid,
                                                  @DrawableRes int bottomBlockResid) 
        {
        	 view.setImageResource(imageButtonResid);
        	 back.setBackgroundResource(bottomBlockResid);
            return this;
        }
        
        public ChildFragmentBuilder build(FragmentTabHost tabHost, Bundle args) 
        {
            // The tab host creates the fragment from clss when the tab is shown, passing args;
            // every tab here passes null.
            tabHost.addTab((tabHost.newTabSpec(tag)).setIndicator(root), clss, args);
            return this;
        }
        
    }
}
