/*
 * Keeps a list of DownloadFileDesc entries added by AddDownloadURL; Start makes one DownloadTask
 * per entry, with the entry's list index as task id, and queues them on a one-thread pool so files
 * download one after another. Each task posts coded messages to a Handler tied to the constructing
 * thread's Looper, which updates the entry at index arg1 and calls the DownloadCallback. The two
 * constructors differ only in the download root: the directory of a system temp file, or a given
 * path.
 */
package com.youku.shamigui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class FileDownloader {

	private final String TEMP_PATH = "tmp";
	/**
	 * One thread means one task at a time, so tasks never empty or write the shared temp directory
	 * at the same moment.
	 */
	private final int THREAD_NUM = 1;
		
	/**
	 * Position in this list equals each entry's Index and the task id that comes back in msg.arg1.
	 */
	private ArrayList<DownloadFileDesc> files = new ArrayList<DownloadFileDesc>();
	private DownloadCallback mTransfercb = null;
	private String targetPathName = "";
	
	private ExecutorService fixedThreadPool;
	private Handler handler;
	
	FileDownloader(DownloadCallback mcb)
	{
    	fixedThreadPool = Executors.newFixedThreadPool(THREAD_NUM);

    	// Runs on the thread that built this object; code 0 starts, 1 updates, 2 finishes and 3
    	// fails the entry at arg1.
    	handler = new Handler() {
    		
			@Override
			public void handleMessage(Message msg) 
			{
				// 接收消息并处理消息
				if(!Thread.currentThread().isInterrupted())
				{
					switch (msg.what) 
					{
						case 0:
							files.get(msg.arg1).isStart = true;
							files.get(msg.arg1).RemoteFileLength = msg.arg2;
							files.get(msg.arg1).AbsolutePath = (String) msg.obj;
							if(mTransfercb != null)
								mTransfercb.onStart(files.get(msg.arg1));
							
							Log.i("文件长度----------->", msg.arg2+"  目标存储路径:"+(String) msg.obj);
							break; 
						case 1:
							// Callbacks fire only when the percent changes; the total is the
							// integer mean over all entries, e.g. 100, 50 and 0 give 150/3 = 50.
							files.get(msg.arg1).DownloadLength = (Long)(msg.obj);
							if(files.get(msg.arg1).DownloadPercent != msg.arg2)
							{
								files.get(msg.arg1).DownloadPercent = msg.arg2;
								int Total = 0;
								for(int i = 0;i< files.size();i++)
									Total += files.get(i).DownloadPercent;
								
								int totalPercent = Total/files.size();
								// 返回线程进度(Callback)（当前文件，全部比例）
								if(mTransfercb != null)
									mTransfercb.onProgress(files.get(msg.arg1), totalPercent);
								
							}
							break;
						case 2:
							files.get(msg.arg1).isFinish = true;
							files.get(msg.arg1).LocalFileLength = msg.arg2;
							files.get(msg.arg1).DownloadPercent = 100;
							// 返回单个文件传输完成（Callback）
							if(mTransfercb != null)
								mTransfercb.onFinish(files.get(msg.arg1));
							
							int Total = 0;
							for(int i = 0;i< files.size();i++)
								Total += files.get(i).DownloadPercent;
							// onComplete needs the integer mean to be exactly 100, e.g. two
							// entries at 100 give 200/2 = 100, while 100 and 99 give 99.
							if(Total/files.size() == 100)
							{
								// 返回全部传输完成（Callback）
								if(mTransfercb != null)
									mTransfercb.onComplete(files);
							}
							break;
						case 3:
							// AbsolutePath holds the final target path from the start message, so
							// a file already there is deleted before the entry is reset and
							// onOpenFailed is called.
							File file = new File(files.get(msg.arg1).AbsolutePath);
							if(file.exists())
								file.delete();
							files.get(msg.arg1).AbsolutePath = "";
							files.get(msg.arg1).RemoteFileLength = 0;
							files.get(msg.arg1).DownloadPercent = 0;
							files.get(msg.arg1).DownloadLength = 0L;
							// 返回下载失败（当前文件，异常）
							if(mTransfercb != null)
								mTransfercb.onOpenFailed(files.get(msg.arg1), (Exception) msg.obj);
							break;
						default:
							break;
					} 
				}
			}
		};

		// 以系统临时文件所在目录作为下载根目录
		File tmpFile = null;
		try {
			// A temp file is made and deleted only to learn the temp directory: a path like
			// "/a/cache/test123.exe" becomes "/a/cache/".
			tmpFile = File.createTempFile("test", ".exe");
		} catch (IOException e) {
			e.printStackTrace();
		}
		String tmpFilePath = tmpFile.getPath();
		tmpFile.delete();
		int lastSlash = tmpFilePath.lastIndexOf('/');
		targetPathName = tmpFilePath.substring(0, lastSlash) + "/";
		
		if(mcb != null)
			mTransfercb = mcb;
	}
	
	FileDownloader(String absolutePath, DownloadCallback mcb)
	{
    	fixedThreadPool = Executors.newFixedThreadPool(THREAD_NUM);

    	handler = new Handler() {
    		
			@Override
			public void handleMessage(Message msg) 
			{
				// 接收消息并处理消息
				if(!Thread.currentThread().isInterrupted())
				{
					switch (msg.what) 
					{
						case 0:
							files.get(msg.arg1).isStart = true;
							files.get(msg.arg1).RemoteFileLength = msg.arg2;
							files.get(msg.arg1).AbsolutePath = (String) msg.obj;
							if(mTransfercb != null)
								mTransfercb.onStart(files.get(msg.arg1));
							
							Log.i("文件长度----------->", msg.arg2+"  目标存储路径:"+(String) msg.obj);
							break; 
						case 1:
							files.get(msg.arg1).DownloadLength = (Long)(msg.obj);
							if(files.get(msg.arg1).DownloadPercent != msg.arg2)
							{
								files.get(msg.arg1).DownloadPercent = msg.arg2;
								int Total = 0;
								for(int i = 0;i< files.size();i++)
									Total += files.get(i).DownloadPercent;
								
								int totalPercent = Total/files.size();
								// 返回线程进度(Callback)（当前文件，全部比例）
								if(mTransfercb != null)
									mTransfercb.onProgress(files.get(msg.arg1), totalPercent);
								
							}
							break;
						case 2:
							files.get(msg.arg1).isFinish = true;
							files.get(msg.arg1).LocalFileLength = msg.arg2;
							files.get(msg.arg1).DownloadPercent = 100;
							// 返回单个文件传输完成（Callback）
							if(mTransfercb != null)
								mTransfercb.onFinish(files.get(msg.arg1));
							
							int Total = 0;
							for(int i = 0;i< files.size();i++)
								Total += files.get(i).DownloadPercent;
							if(Total/files.size() == 100)
							{
								// 返回全部传输完成（Callback）
								if(mTransfercb != null)
									mTransfercb.onComplete(files);
							}
							break;
						case 3:
							File file = new File(files.get(msg.arg1).AbsolutePath);
							if(file.exists())
								file.delete();
							files.get(msg.arg1).AbsolutePath = "";
							files.get(msg.arg1).RemoteFileLength = 0;
							files.get(msg.arg1).DownloadPercent = 0;
							files.get(msg.arg1).DownloadLength = 0L;
							// 返回下载失败（当前文件，异常）
							if(mTransfercb != null)
								mTransfercb.onOpenFailed(files.get(msg.arg1), (Exception) msg.obj);
							break;
						default:
							break;
					} 
				}
			}
		};

		// Used as given; Start appends RelativeDir straight after it, so root "/x" with dir "v"
		// gives "/xv/".
		targetPathName = absolutePath;
		if(mcb != null)
			mTransfercb = mcb;
	}
	
	public void clear()
	{
		files.clear();
	}

	public void AddDownloadURL(String SourceURL, String RelativeDir)
	{
		DownloadFileDesc file = new DownloadFileDesc();
		file.Url = SourceURL;
		// Taking the current size keeps Index equal to the entry's position.
		file.Index = files.size();
		file.RelativeDir = RelativeDir;
		files.add(file);
	}
	
	/**
	 * Each call builds fresh tasks for all entries, finished ones included; temp files go under
	 * root + "/" + "tmp/".
	 */
	public void Start()
	{
		// 开启服务，任务进入线程池中等待执行	
		for(int i = 0;i < files.size();i++)
		{
			Downloader task = new DownloadTask();
			task.SetFileURL(files.get(i).Url, targetPathName+files.get(i).RelativeDir+"/");
			task.SetTempPath(targetPathName+"/"+TEMP_PATH+"/");
			task.SetHandler(i, handler);
			fixedThreadPool.execute(task);
		}
		    	
	}
	
	/**
	 * shutdownNow interrupts running pool threads and drops queued tasks; the zero timeout makes
	 * awaitTermination return at once instead of waiting.
	 */
	public void Terminate()
	{
		fixedThreadPool.shutdownNow();
		try {
			fixedThreadPool.awaitTermination(0, TimeUnit.NANOSECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
	}

}
