/*
 * Builds one UploadTask from a movie path and a picture path, gives it the Handler at Start and
 * runs it on a pool thread; the Handler, tied to the constructing thread's Looper, forwards what
 * the task posts to the UploadCallback.
 */
package com.youku.shamigui;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs a single UploadTask on a one-thread pool. Code 0 passes arg1 to onProgress, code 1
 * passes obj as an UploadFileDesc to onComplete, and code 2 (a failed upload) calls onFailed.
 */
class FileUploader {
	
	private ArrayList<UploadTask> mUploader = new ArrayList<UploadTask>();
	private ExecutorService fixedThreadPool;
	private UploadCallback mUploadcallback;
	
	private Handler handler;
	
	FileUploader(String MoviePath, String PicPath, UploadCallback mcb)
	{
    	fixedThreadPool = Executors.newFixedThreadPool(1);
		mUploader.add(new UploadTask(MoviePath, PicPath));

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) 
			{
				// 接收消息并处理消息
				switch (msg.what) 
				{
					case 0:
						if(mUploadcallback != null)
							mUploadcallback.onProgress(msg.arg1);
	
						break; 
					case 1:
						if(mUploadcallback != null)
						{
							UploadFileDesc tmpInfo = (UploadFileDesc) msg.obj;
							mUploadcallback.onComplete(tmpInfo);
						}
						break;
					case 2:
						if(mUploadcallback != null)
							mUploadcallback.onFailed();
						break;
					default:
						break;
				}
			}
		};
		
		if(mcb != null)
			mUploadcallback = mcb;
	}	
	
	public void Start()
    {
		// 开启服务，任务进入线程池中等待执行
		
		for(UploadTask task : mUploader)
		{
			// The handler is set before execute so the task has it when it starts running.
			task.SetHandler(handler);
			fixedThreadPool.execute(task);
		}
		
			
    }
	
	/**
	 * Each task's interrupt is called before shutdownNow interrupts the pool thread; the zero
	 * timeout means there is no wait for the task to end.
	 */
	public void Terminate()
	{
		for(UploadTask task : mUploader)
			task.interrupt();
		fixedThreadPool.shutdownNow();
		try {
			fixedThreadPool.awaitTermination(0, TimeUnit.NANOSECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
	}
}
