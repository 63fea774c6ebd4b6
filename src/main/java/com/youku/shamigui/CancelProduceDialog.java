/*
 * Full-screen confirmation dialog with two text buttons and a tappable background, used in one of
 * two ways. showDialogAsync gives every tappable view one shared click handler that passes taps to
 * the OnButtonClickListener set through setListener, and it returns at once. showDialog instead
 * blocks the calling thread in a nested Looper.loop. The loop ends when endDialog posts a message
 * whose handler throws, and showDialog then returns the DialogResult that endDialog stored.
 */
package com.youku.shamigui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class CancelProduceDialog extends Dialog {
	public interface OnButtonClickListener{
		public void onOk();
		public void onCancel();
	}
	
	View m_root = null;
	private View m_background;
	private OnButtonClickListener m_listener = null;
	private TextView mcancel_textview,mok_textview;
	private DialogClickListener m_click = null;
	private  Handler mHandler;
	private  DialogResult dialogResult;
	
	public CancelProduceDialog(Context context) {
		super(context,R.style.AppTheme_UploadDialog);
		onInitView(context);
	}
	public CancelProduceDialog(Context context, int themeResId) {
		super(context, themeResId);
		onInitView(context);
	}
	protected CancelProduceDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		onInitView(context);
	}
	/**
	 * Every constructor calls this. It stretches the window to fill the screen and clears the
	 * window background, so only the inflated layout is drawn.
	 */
	private void onInitView(Context context) {
		if(m_root == null){
			this.setContentView(R.layout.activity_cancelproduce);
			m_root = findViewById(R.id.cancelproduce_menu);
			m_background = findViewById(R.id.background);
			mcancel_textview = (TextView) findViewById(R.id.cancelproduce_cancel_textview);
			mok_textview = (TextView) findViewById(R.id.cancelproduce_ok_textview);
			Window window = this.getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.gravity = Gravity.CENTER;
			window.setAttributes(params);
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
	}
	
	public void setListener(OnButtonClickListener listener){
		m_listener = listener;
	}
	
	/**
	 * DialogClickListener routes each tap by view id. With no listener set, taps do nothing, and
	 * nothing on this path dismisses the dialog.
	 */
	public void showDialogAsync(){
		if(m_click == null)
			m_click = new DialogClickListener();
		m_background.setOnClickListener(m_click);
		mcancel_textview.setOnClickListener(m_click);
		mok_textview.setOnClickListener(m_click);
		super.show();
	}
	
	public DialogResult showDialog(){
		m_root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As in showDialogAsync, a tap beside the buttons goes on, as 继续制作 does.
				endDialog(DialogResult.OK);
			}
		});
		mcancel_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endDialog(DialogResult.CANCEL);
			}
		});
		mok_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endDialog(DialogResult.OK);
			}
		});
		// The handler is created on the calling thread, so the Looper.loop below delivers its
		// message. Throwing from handleMessage is what ends that loop.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				throw new RuntimeException();
			}
		};
		super.show();
		try
		{
			// The nested loop keeps dispatching UI events, including the button taps, while this
			// method waits. The handler's RuntimeException unwinds out of the loop and is
			// swallowed here.
			Looper.loop();
		}
		catch (RuntimeException e)
		{
		}
		return dialogResult;
	}
	/**
	 * dialogResult is set before the message is sent, so showDialog can read it once the loop
	 * unwinds. mHandler exists only after showDialog has run.
	 */
	public void endDialog(DialogResult result)
	{
		this.dismiss();
		dialogResult = result;
		Message m = mHandler.obtainMessage();
			mHandler.sendMessage(m);

	}
	
	class DialogClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			// The cancel text view reports onOk, while the ok text view and the background both
			// report onCancel.
			switch(vid){
			case R.id.background:
				if(m_listener != null)
					m_listener.onCancel();
			break;
			case R.id.cancelproduce_cancel_textview:
				if(m_listener != null)
					m_listener.onOk();
			break;
			case R.id.cancelproduce_ok_textview:
				if(m_listener != null)
					m_listener.onCancel();
			break;
			}
		}
	
	}
	
	
}
