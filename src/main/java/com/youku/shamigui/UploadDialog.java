/*
 * Shows a non-cancelable dialog that runs a FileUploader for a movie and a picture, prints the
 * percentage it reports, and closes when the upload completes or fails or the cancel button is
 * pressed. SetPath builds the uploader with its callback and starts it at once. The percent view
 * is found in onCreate, so progress callbacks expect the dialog to have been created. Each ending
 * goes through endDialog, which dismisses the dialog and records a DialogResult.
 */
package com.youku.shamigui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class UploadDialog extends Dialog
{	
	private DialogResult dialogResult;//模式对话框关闭值  
	private Handler mHandler;
	private FileUploader fileUploader;
	private TextView tv_uploadPercent;
	private UploadFileDesc fileDesc = null;
	
	public UploadDialog(Context context) 
	{ 
		super(context,R.style.AppTheme_UploadDialog);
	}
	
	public void SetPath(String MoviePath,String PicPath,final ActivityPreview.DialogListener dialogListener)
	{
		fileUploader = new FileUploader(MoviePath,PicPath,new UploadCallback()
		{
			@Override
			public void onProgress(int percent) 
			{
				tv_uploadPercent.setText(String.valueOf(percent));
			}
	
			@Override
			public void onComplete(UploadFileDesc uploadFile) 
			{
				// Stored before OnSuccess so the listener can already read GetVid and GetPicPath.
				fileDesc = uploadFile;
				dialogListener.OnSuccess();
				endDialog(DialogResult.OK);
			}
			
			@Override
			public void onFailed() 
			{
				dialogListener.OnFailed();
				endDialog(DialogResult.CANCEL);
			}
		});
		
		fileUploader.Start();
	}
	
	public String GetVid()
	{
		// Empty string until a completed upload has stored its description, so also after a
		// failure or a cancel.
		return fileDesc != null ? fileDesc.vid : "";
	}
	
	public String GetPicPath()
	{
		return fileDesc != null ? fileDesc.PicUrl : "";
	}
	
	@Override  
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		  super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_upload);
		 ImageView btn_cancel = (ImageView)findViewById(R.id.btn_cancel);
		 tv_uploadPercent = (TextView)findViewById(R.id.tv_uploadPercent);
		 
		 btn_cancel.setOnClickListener(new View.OnClickListener() 
		 {
			@Override
			public void onClick(View v) 
			{
				// Before the transcode ends no upload has started.
				if(fileUploader != null)
					fileUploader.Terminate();
				endDialog(DialogResult.CANCEL); 
			}
		});
		 
		 setCancelable(false);
	 }  
	
	//调用该方法显示dialog  
	public DialogResult showDialog() 
	{  
		// show() does not block, so this returns whatever an earlier endDialog stored, which is
		// null on a first showing.
		super.show();  
		return dialogResult;  
	}  
	
	public void endDialog(DialogResult result)
	{   
		 dismiss();   
		 this.dialogResult = result;  
	}  

	 /**   
	  * 设置对话框显示位置   
	  */   
	public void setGravity(int location)
	{   
		 Window dialogWindow = this.getWindow();  
		 WindowManager.LayoutParams lp = dialogWindow.getAttributes();   
		 dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);   
		 dialogWindow.setGravity(location);   
		 dialogWindow.setAttributes(lp);  
	}
}
