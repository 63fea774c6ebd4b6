/*
 * Lets the user pick putonghua or dongbeihua from two DialectLang tiles and stores the choice in
 * Profiler.DialectTypeValue. onInitViews builds the layout and caption, then onInitIntent checks
 * the tile that matches the stored value. Check changes reported by the group through
 * onCheckedChanged update a pending m_dialect_type, and saveSelected copies it back to Profiler
 * only when the caption's finish button is pressed. The return button closes the screen without
 * saving.
 */
package com.youku.shamigui;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.youku.shamigui.ui.base.BaseActivity;
import com.youku.shamigui.ui.dialect.widget.ICheckBase;
import com.youku.shamigui.ui.dialect.widget.ICheckedChangedListener;
import com.youku.shamigui.ui.dialect.widget.RadioRelativeLayout;
import com.youku.shamigui.ui.dialect.widget.RadioVirtualGroup;
import com.youku.shamigui.ui.widget.CommonCaption;
import com.youku.shamigui.ui.widget.Profiler;

public class ActivityDialect
        extends BaseActivity
        implements CommonCaption.OnButtonListener, ICheckedChangedListener
{
    
    /**
     * Holds both tiles and reports their check changes to this activity.
     */
    private RadioVirtualGroup m_group                = null;
    /**
     * Pending selection, one of Profiler's dialect constants; it reaches Profiler only in
     * saveSelected, so leaving through return discards it.
     */
    private int               m_dialect_type         = 0;
    
    private DialectLang       m_putonghua            = null;
    private DialectLang       m_dongbeihua           = null;
    private CommonCaption     m_CommonCaption        = null;
    
    /* ======================== override ======================== */
    @Override
    protected void onInitViews()
    {
        super.onInitViews();
        this.initView();
        this.initCaption();
        return;
    }
    
    @Override
    protected void onInitIntent()
    {
        super.onInitIntent();
        // Seeds the pending choice from Profiler, so finishing without any tap writes back the
        // same value.
        m_dialect_type = Profiler.DialectTypeValue;
        // Anything else falls back to putonghua.
        switch (Profiler.DialectTypeValue)
        {
            case Profiler.DIALECT_PUTONGHUA:
            {
                // m_putonghua and m_dongbeihua are assigned only in initView, so onInitViews must
                // have run before this or these calls throw NullPointerException.
                m_putonghua.setChecked(true);
                break;
            }
            case Profiler.DIALECT_DONGBEIHUA:
            {
                m_dongbeihua.setChecked(true);
                break;
            }
            default:
            {
                // An unknown stored value is reset to putonghua in Profiler immediately, without waiting
                // for finish.
                Profiler.DialectTypeValue = Profiler.DIALECT_PUTONGHUA;
                m_putonghua.setChecked(true);
                break;
            }
        }
    }
    
    @Override
    public void onReturn()
    {
        this.finish();
    }
    
    @Override
    public void onCancel()
    {
        
    }
    
    /**
     * Commits the pending choice before closing. For example, with DIALECT_PUTONGHUA stored,
     * tapping dongbeihua and then finish sets Profiler.DialectTypeValue to DIALECT_DONGBEIHUA,
     * whereas onReturn would leave it at DIALECT_PUTONGHUA.
     */
    @Override
    public void onFinish()
    {
        this.saveSelected();
        this.finish();
        return;
    }
    
    /**
     * Binds the two layout tiles, gives each its background and label through the chained setters,
     * and registers both with m_group so their check changes arrive in onCheckedChanged.
     */
    private void initView()
    {
        this.setContentView(R.layout.activity_dialect);
        m_group = new RadioVirtualGroup();
        m_putonghua = (DialectLang)this.findViewById(R.id.dialect_lang_putonghua);
        m_dongbeihua = (DialectLang)this.findViewById(R.id.dialect_lang_dongbeihua);
        m_putonghua.setBackground(R.drawable.bg_putonghua).setText("普通话");
        m_dongbeihua.setBackground(R.drawable.bg_dongbeihua).setText("东北话");
        m_group.add(m_putonghua);
        m_group.add(m_dongbeihua);
        m_group.setCheckedChangedListener(this);
    }
    
    private void initCaption()
    {
        // The guard keeps repeated calls from looking the caption up again and re-registering the
        // listener.
        if (null == m_CommonCaption)
        {
            m_CommonCaption = (CommonCaption)this.findViewById(R.id.common_caption);
            m_CommonCaption.showText("选择方言")
                    .setOnButtonListener(this);
        }
        return;
    }
    
    /**
     * One selectable dialect tile: it inflates layout_dialect_lang into itself and toggles its own
     * checked state when its icon is tapped.
     */
    public static class DialectLang
            extends RadioRelativeLayout
            implements View.OnClickListener
    {
        /**
         * Ends up as this layout itself, because inflate with attachToRoot true returns the root
         * passed in; setBackground therefore styles the whole tile.
         */
        private View     m_root = null;
        private View     m_icon = null;
        private TextView m_text = null;
        
        public DialectLang(Context context)
        {
            super(context);
            this.initView(context);
            return;
        }
        
        public DialectLang(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            this.initView(context);
            return;
        }
        
        public DialectLang(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            this.initView(context);
            return;
        }
        
        private void initView(Context context)
        {
            // All three constructors call this method, and the null check keeps inflation to once
            // per instance.
            if (null == m_root)
            {
                m_root = LayoutInflater.from(context).inflate(R.layout.layout_dialect_lang, this, true);
                m_root.setClickable(true);
                m_icon = m_root.findViewById(android.R.id.icon);
                m_icon.setClickable(true);
                m_text = (TextView)m_root.findViewById(android.R.id.text1);
                // Only the icon gets a click listener, so taps elsewhere on the tile do not toggle
                // it.
                m_icon.setOnClickListener(this);
            }
            return;
        }
        
        public DialectLang setBackground(@DrawableRes int resid)
        {
            m_root.setBackgroundResource(resid);
            return this;
        }
        
        public DialectLang setText(String description)
        {
            m_text.setText(description);
            return this;
        }
        
        @Override
        public void onClick(View v)
        {
            int vid = v.getId();
            // Only the icon's id toggles the tile; any other view id is ignored.
            switch (vid)
            {
                case android.R.id.icon:
                {
                    this.toggle();
                    break;
                }
                default:
                {
                    break;
                }
            }
            return;
        }
        
    }
    
    /* ======================== override ======================== */
    @Override
    public void onCheckedChanged(ICheckBase check, @IdRes int id, boolean checked)
    {
        // Only a tile becoming checked matters, and unchecking events are ignored, so
        // m_dialect_type follows the id of the last tile checked.
        if (checked)
        {
            switch (id)
            {
                case R.id.dialect_lang_putonghua:
                {
                    m_dialect_type = Profiler.DIALECT_PUTONGHUA;
                    break;
                }
                case R.id.dialect_lang_dongbeihua:
                {
                    m_dialect_type = Profiler.DIALECT_DONGBEIHUA;
                    break;
                }
                // An id from neither tile maps to putonghua, matching the fallback in
                // onInitIntent.
                default:
                {
                    m_dialect_type = Profiler.DIALECT_PUTONGHUA;
                    break;
                }
            }
        }
    }
    
    private void saveSelected()
    {
        // This is the only place the activity writes the user's pick into Profiler, and onFinish
        // is its only caller.
        Profiler.DialectTypeValue = m_dialect_type;
    }
}
