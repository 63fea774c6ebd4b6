/*
 * A caption bar that inflates layout_common_caption into itself and switches between display
 * modes. Four tab modes each show one page of a FlipperLayout title selector with every button
 * hidden, showText shows a plain title with optional return and finish buttons, and showCancel and
 * showNull hide the selector and most buttons. Clicks on the return, cancel and finish buttons go
 * through onClick to a single OnButtonListener. Every show method and the setter return this, so
 * calls can be chained.
 */
package com.youku.shamigui.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youku.shamigui.R;
import com.youku.shamigui.view.FlipperLayout;

public class CommonCaption extends RelativeLayout
		implements View.OnClickListener
{
	public CommonCaption(Context context)
	{
		super(context);
		initView(context);
	}

	public CommonCaption(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public CommonCaption(Context context, AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private View m_root = null;
	private View m_return = null;
	private TextView m_cancel = null;
	private TextView m_finish = null;
	private TextView m_title = null;
	private FlipperLayout m_flipper = null;

	/**
	 * Every constructor calls this. The null check keeps the layout from being inflated twice, and
	 * attachToRoot true adds the inflated views as children of this view, so findViewById on this
	 * finds them.
	 */
	private void initView(Context context)
	{
		if (m_root == null)
		{
			m_root = LayoutInflater.from(getContext()).inflate(
					R.layout.layout_common_caption, this, true);
			m_return = this.findViewById(R.id.caption_return);
			m_flipper = (FlipperLayout) findViewById(R.id.caption_titles_selector);
			m_title = (TextView) this.findViewById(R.id.caption_title_text);
			m_cancel = (TextView) this.findViewById(R.id.caption_cancel);
			m_finish = (TextView) this.findViewById(R.id.caption_finish);

			m_return.setOnClickListener(this);
			m_cancel.setOnClickListener(this);
			m_finish.setOnClickListener(this);
		}
	}
	
	/**
	 * The tab modes differ only in the flipper child they show: 0 here, 1 for topic, 2 for squard
	 * and 3 for mine.
	 */
	public CommonCaption showHome()
	{
		m_title.setVisibility(View.INVISIBLE);
		m_flipper.setVisibility(View.VISIBLE);
		m_flipper.setDisplayedChild(0);
		m_return.setVisibility(View.INVISIBLE);
		m_cancel.setVisibility(View.INVISIBLE);
		m_finish.setVisibility(View.INVISIBLE);
		return this;
	}
	
	public CommonCaption showTopic()
	{
		m_title.setVisibility(View.INVISIBLE);
		m_flipper.setVisibility(View.VISIBLE);
		m_flipper.setDisplayedChild(1);
		m_return.setVisibility(View.INVISIBLE);
		m_cancel.setVisibility(View.INVISIBLE);
		m_finish.setVisibility(View.INVISIBLE);
		return this;
	}
	
	public CommonCaption showSquard()
	{
		m_title.setVisibility(View.INVISIBLE);
		m_flipper.setVisibility(View.VISIBLE);
		m_flipper.setDisplayedChild(2);
		m_return.setVisibility(View.INVISIBLE);
		m_cancel.setVisibility(View.INVISIBLE);
		m_finish.setVisibility(View.INVISIBLE);
		return this;
	}
	
	public CommonCaption showMine()
	{
		m_title.setVisibility(View.INVISIBLE);
		m_flipper.setVisibility(View.VISIBLE);
		m_flipper.setDisplayedChild(3);
		m_return.setVisibility(View.INVISIBLE);
		m_cancel.setVisibility(View.INVISIBLE);
		m_finish.setVisibility(View.INVISIBLE);
		return this;
	}
	
	/**
	 * Leaves m_title's visibility untouched, so a title shown earlier by showText stays visible;
	 * showNull behaves the same way.
	 */
	public CommonCaption showCancel()
	{
		m_flipper.setVisibility(View.INVISIBLE);
		m_return.setVisibility(View.INVISIBLE);
		m_cancel.setVisibility(View.VISIBLE);
		m_finish.setVisibility(View.INVISIBLE);
		return this;
	}

	public CommonCaption showNull()
	{
		m_flipper.setVisibility(View.INVISIBLE);
		m_return.setVisibility(View.INVISIBLE);
		m_cancel.setVisibility(View.INVISIBLE);
		m_finish.setVisibility(View.INVISIBLE);
		return this;
	}

	public CommonCaption showText(String text)
	{
		// Shorthand that shows both the return button and the finish button next to the title.
		return showText(text, true, true);
	}

	public CommonCaption showText(String text, boolean showReturn, boolean showFinish)
	{
		m_flipper.setVisibility(View.INVISIBLE);
		m_title.setVisibility(View.VISIBLE);
		m_title.setText(text);
		// INVISIBLE keeps each hidden button's space in the layout.
		m_return.setVisibility(showReturn ? View.VISIBLE : View.INVISIBLE);
		m_cancel.setVisibility(View.INVISIBLE);
		m_finish.setVisibility(showFinish ? View.VISIBLE : View.INVISIBLE);
		return this;
	}	

	/**
	 * One callback for each caption button; an implementer must supply all three even if it only
	 * needs one.
	 */
	public interface OnButtonListener
	{
		public abstract void onReturn();
		public abstract void onCancel();
		public abstract void onFinish();
	}

	private OnButtonListener m_OnButtonListener = null;

	public CommonCaption setOnButtonListener(OnButtonListener listener)
	{
		m_OnButtonListener = listener;
		return this;
	}

	@Override
	public void onClick(View v)
	{
		// With no listener set, clicks are ignored. Ids other than the three button ids match no
		// case and do nothing.
		if (m_OnButtonListener != null)
		{
			int id = v.getId();
			switch (id)
			{
			case R.id.caption_cancel:
				m_OnButtonListener.onCancel();
				break;
			case R.id.caption_return:
				m_OnButtonListener.onReturn();
				break;
			case R.id.caption_finish:
				m_OnButtonListener.onFinish();
				break;
			}
		}
	}
	
}
