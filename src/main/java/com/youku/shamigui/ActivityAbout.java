/*
 * Shows the about screen under a caption titled "关于"; the caption's return button closes the
 * activity, while its cancel and finish callbacks do nothing.
 */
package com.youku.shamigui;

import com.youku.shamigui.ui.base.BaseActivity;
import com.youku.shamigui.ui.widget.CommonCaption;

public class ActivityAbout
        extends BaseActivity
        implements CommonCaption.OnButtonListener
{
    @Override
    protected void onInitViews()
    {
        super.onInitViews();
        
        setContentView(R.layout.activity_about);
        
        CommonCaption caption = (CommonCaption)findViewById(R.id.common_caption);
        // Registers this activity for the caption button callbacks below.
        caption.showText("关于", true, false).setOnButtonListener(this);
    }
    
    @Override
    public void onCancel()
    {
        
    }
    
    @Override
    public void onReturn()
    {
        this.finish();
    }
    
    @Override
    public void onFinish()
    {
        
    }
}
