/*
 * Downloads one URL on a pool thread into a temp directory, then renames the finished file into
 * the target directory as its name plus ".mp4". All setters must run before run(), which reads the
 * URL, the paths and the handler without checks. Each message to the Handler carries the task id
 * in arg1: what 0 on start (remote length, target path), 1 per chunk (percent in arg2, bytes as a
 * Long in obj), 2 on finish (length in arg2), 3 on failure (exception in obj). Interrupt clears
 * isRun from another thread and spins until run has cleared inFunction.
 */
package com.youku.shamigui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadTask implements Downloader {
    // DownloadTask Params
	private long DownedFileLength = 0;
	/**
	 * Taken from getContentLength, which gives -1 when the server sends no length; it is sent
	 * narrowed to int in arg2.
	 */
	private long RemoteFileLength;
    private String  strURL;
    private HttpURLConnection connection;
    // Local File Stream
    private BufferedInputStream inputStream;
    private FileOutputStream outputStream;
    private Handler handler = null;
    private int taskid = 0;
    private String strTargetPath = "";
    private File file;
    /**
     * Volatile so a write by Interrupt on the caller's thread is seen by the download loop.
     */
    private volatile boolean isRun = true;
    /**
     * True while run is working; every return path of run sets it false again, which is what ends
     * the spin in Interrupt.
     */
    private volatile boolean inFunction = false;
    private String TempPath = "";

	public void SetHandler(int id, Handler hHandler)
    {
        taskid = id;
        handler = hHandler;
    } 

    public void SetFileURL(String URL, String TargetPath)
    {
        strURL = URL;
        strTargetPath = TargetPath;
    }
    
    public void SetTempPath(String tmpPath)
    {
    	TempPath = tmpPath;
    }

    /**
     * Blocks the caller until run leaves; since the flag is only seen after a read returns, this
     * can last a full network read, and if run has not started yet it returns at once.
     */
    public void Interrupt()
    {
    	isRun = false;
    	// 等待下载循环退出
    	while(inFunction);
    }
    
	@Override
	public void run() {
		try
		{
			inFunction = true;
		    // 构造连接
		    URL url = new URL(strURL);
		    connection =  (HttpURLConnection) url.openConnection();
		    // Asks for an uncompressed body so the bytes read line up with the content length used
		    // for the percent.
		    connection.setRequestProperty("Accept-Encoding", "identity");
		    connection.connect();
		    inputStream = new BufferedInputStream(connection.getInputStream());
		}
		catch (MalformedURLException e)
		{
			// No file has been made yet, so a failure here only reports code 3 and returns.
			Message message = new Message();
            message.what = 3;
            message.arg1 = taskid;
            message.obj = e;
            handler.sendMessage(message);
			e.printStackTrace();
			inFunction = false;
			return ;
		} 
		catch (IOException e) 
		{
            Message message = new Message();
            message.what = 3;
            message.arg1 = taskid;
            message.obj = e;
            handler.sendMessage(message);
			e.printStackTrace();
			inFunction = false;
			return ;
		} 
		catch (Exception e) 
		{
            Message message = new Message();
            message.what = 3;
            message.arg1 = taskid;
            message.obj = e;
            handler.sendMessage(message);
			e.printStackTrace();
			inFunction = false;
			return ;
		}
		
		// 新建目录
		String strFileName = strURL.substring(strURL.lastIndexOf("/") + 1,strURL.length());
		File filedir = new File(strTargetPath);
		if(!filedir.exists())
			filedir.mkdir();
		// 目标文件
		file = new File(strTargetPath + strFileName +".mp4");
		
        // 获取网络下载文件的大小
		RemoteFileLength = connection.getContentLength();
		
		// An existing target file counts as already downloaded: start, a 100 percent progress and
		// finish are sent from its local length and nothing is read.
		if(file.exists())
        {
        	// 获取本地文件大小
        	long LocalFileLength = file.length();
        	// 本地已经下载了，就不用再下载了 发送几个信号后就return
        	Message message = new Message();
            message.what = 0;
            message.arg2 = (int) RemoteFileLength;
            message.arg1 = taskid;
            message.obj = file.getPath();
            handler.sendMessage(message);

        	Message message1 = new Message();
            message1.what = 1;
            message1.arg1 = taskid;
            message1.arg2 = 100;
            message1.obj = LocalFileLength;
            handler.sendMessage(message1);
            
            Message message2 = new Message();
            message2.what = 2;
            message2.arg1 = taskid;
            message2.arg2 = (int) LocalFileLength;
            handler.sendMessage(message2);
            inFunction = false;
            return ;
        }
		
		try
		{
			// 把目标文件下载到tmp目录，下载完成后，再移动到target目录，表明文件完整
			File file_tmpPath = new File(TempPath);
			// All tasks from FileDownloader share this temp directory, so it is emptied before
			// each download; that pool has one thread, so no other task writes here meanwhile.
			if(!file_tmpPath.exists())
				file_tmpPath.mkdir();
			else
			{
				File[] files=file_tmpPath.listFiles();
				for(File f:files)
				     f.delete();
			}
			
			// The temp copy has no ".mp4"; the extension is added only by the rename at the end.
			File file_tmp = new File(TempPath + strFileName);
			file_tmp.createNewFile();
			
			// 输出目标文件
			outputStream = new FileOutputStream(file_tmp);
			
			
            // 新建缓存
            byte[] buffer = new byte[0x1000];

            // The start message carries the final target path, not the temp path, and that is the
            // path a failure handler later sees.
            Message message = new Message();
            message.what = 0;
            message.arg2 = (int) RemoteFileLength;
            message.arg1 = taskid;
            message.obj = file.getPath();
            handler.sendMessage(message);

            // 开始下载文件
            while (true)
            {
                int len = inputStream.read(buffer);
                if (len == -1)
                    break;

                // The stop flag is checked only after a read.
                if(!isRun)
                	break;
                
                outputStream.write(buffer, 0, len);
                // A field never reset in this class; FileDownloader makes a new task for each
                // file.
                DownedFileLength = DownedFileLength + len;
                
                // 通知已经下载的长度
                Message message1 = new Message();
                message1.what = 1;
                message1.arg1 = taskid;
                // For example, 2048 of 8192 bytes gives 25. Integer division rounds down. Without a
                // content length it stays 0; the finish counts as 100.
                long percent = RemoteFileLength > 0 ? Math.abs((DownedFileLength *100 / RemoteFileLength)) : 0;
                Log.i("-------->TaskID:"+taskid+"Download Length",DownedFileLength + " percent"+percent);
                message1.arg2 = (int)percent;
                message1.obj = DownedFileLength;
                handler.sendMessage(message1);
                
            }

            // 关闭输出流
            outputStream.close();
            // 关闭网络流
            inputStream.close();
            
            // A stopped download is incomplete: its temp file is dropped and no finish is sent.
            if(!isRun)
            {
            	file_tmp.delete();
            	inFunction = false;
            	return ;
            }
            
            // 数据下载完成，发送消息
            Message message2 = new Message();
            message2.arg1 = taskid;
            message2.arg2 = (int) file_tmp.length();
            message2.what = 2;
            // 移动文件至目标目录
            file_tmp.renameTo(new File(strTargetPath + strFileName +".mp4"));
            handler.sendMessage(message2);
		}
		catch (FileNotFoundException e)
		{
			Message message = new Message();
            message.what = 3;
            message.arg1 = taskid;
            message.obj = e;
            handler.sendMessage(message);
			e.printStackTrace();
			inFunction = false;
			return ;
		}
        catch (IOException e)
        {
            Message message = new Message();
            message.what = 3;
            message.arg1 = taskid;
            message.obj = e;
            handler.sendMessage(message);
			e.printStackTrace();
			inFunction = false;
			return ;
        }
        catch (Exception e)
        {
            Message message = new Message();
            message.what = 3;
            message.arg1 = taskid;
            message.obj = e;
            handler.sendMessage(message);
			e.printStackTrace();
			inFunction = false;
			return ;
        }
		
		inFunction = false;
	}
}
