/*
 * Uploads a movie and a picture to a Qiniu bucket under one random UUID and reports to a Handler:
 * what 0 carries a percent in arg1, what 1 carries an UploadFileDesc in obj, and what 2 signals a
 * failure. run signs its own upload tokens, then starts both puts. The two puts share one progress
 * handler, one completion handler and one cancellation signal. SetHandler must come before run,
 * since every callback posts to the handler. interrupt sets the volatile flag that the signal
 * reports.
 */
package com.youku.shamigui;

import android.os.Handler;
import android.os.Message;

import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.utils.UrlSafeBase64;
import com.youku.shamigui.util.URLContainer;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class UploadTask implements Runnable
{
	/** 是否取消 */
	private volatile boolean isCancelled = false;
	private Handler handler = null;
	/**
	 * Last percent sent; a message goes out only when the integer total changes.
	 */
	private int percent = 0;
	
	private String strMoviePath;
	private String strPicPath;
	
	private final String ENCODING = "UTF-8";  
	private final String MAC_NAME = "HmacSHA1";
	private final int TokenDedeline = 1;
	private String BucketName = "turbosoku";
	private String AccessKey = "YOUR_QINIU_ACCESS_KEY";
	private String SecretKey = "YOUR_QINIU_SECRET_KEY";
	
	/**
	 * Latest progress fraction per object key, with at most one entry each for the movie and the
	 * picture.
	 */
	private Hashtable<String,Double> taskitem = new Hashtable<String,Double>();
	private int Total_percent = 0;
	/** 是否已发送完成消息（两个文件只发一次） */
	private boolean isCompleted = false;
	
	public UploadTask(String MoviePath,String PicPath)
	{
		strMoviePath = MoviePath;
		strPicPath = PicPath;
	}
	
	/**
	 * Builds an upload token: a put policy for the bucket, expiring an hour from now, is URL-safe
	 * Base64 encoded, signed with HMAC-SHA1, and joined as access key, signature and policy with
	 * colons. On an encoding, algorithm or key error it prints the trace and returns an empty
	 * string.
	 */
	private String GetToken()
	{
		Date date = new Date();   
		long seconds = Math.round(date.getTime() / 1000);  
		seconds+=3600;//1小时后过期  
		String json = "{\"scope\":\"" + BucketName + "\",\"deadline\":" + seconds + "}";
                
		try 
		{  
            String strEncodedStr = UrlSafeBase64.encodeToString(json);
        
            byte[] byteSecretKey = SecretKey.getBytes(ENCODING);  
                          
            SecretKey secret = new SecretKeySpec(byteSecretKey, MAC_NAME);    
            Mac mac = Mac.getInstance(MAC_NAME);  
            mac.init(secret);  
            byte[] text = strEncodedStr.getBytes(ENCODING);
            byte[] signedBytes = mac.doFinal(text);  
                          
            String strBase64EncryptText = UrlSafeBase64.encodeToString(signedBytes);
            return AccessKey + ":" + strBase64EncryptText + ":" + strEncodedStr;
        }  
		catch (UnsupportedEncodingException e) 
		{  
			e.printStackTrace();  
		} 
		catch (NoSuchAlgorithmException e) 
		{  
			e.printStackTrace();  
		} 
		catch (InvalidKeyException e) 
		{  
			e.printStackTrace();  
		} 
        
		return "";
	}
	
	public void SetHandler(Handler hdl)
	{
		handler = hdl;
	}

	public void interrupt() 
	{
		isCancelled = true;
	}
	
	@Override
	public void run() 
	{
		// One UUID names both objects and becomes the vid, so the movie and the picture share a
		// base name.
		final UUID uuid = UUID.randomUUID();
		
		UpProgressHandler upLoadProgress = new UpProgressHandler()
		{
			@Override
			public void progress(String key, double itemProgress) 
			{
				// Starts at 50 and each file adds up to 25: the movie at 1.0 and the picture at
				// 0.4 give 50 + 25 + 10 = 85, and both at 1.0 give 100.
				Total_percent = 50;
				taskitem.put(key, itemProgress);
				Enumeration<Double> value = taskitem.elements();
				while(value.hasMoreElements()){  
					double item_percent = value.nextElement().doubleValue();
					Total_percent += (int)(50*item_percent/2);
				}
				
				if(Total_percent != percent)
				{
					Message message = new Message();
					message.what = 0;
					message.arg1 = Total_percent;
					handler.sendMessage(message);
					percent = Total_percent;
				}
			}
		};
		
		UpCompletionHandler upLoadComplete = new UpCompletionHandler()
		{
			@Override
			public void complete(String key, ResponseInfo responseInfo,
					JSONObject jsonObject) 
			{
				// 上传失败（未取消）：只报告一次
				if(jsonObject == null && !isCancelled && !isCompleted)
				{
					isCompleted = true;
					handler.sendEmptyMessage(2);
				}
				// Each file adds at most 25, so 100 means both fractions reached 1.0; whichever
				// completion then sees it reports success, once.
				if(Total_percent == 100 && !isCompleted)
				{
					UploadFileDesc uploadfile = new UploadFileDesc();
					if (jsonObject != null) 
					{  
		    			try 
		    			{
		    				// The key is that of the completion that passed the check, so it may
		    				// name either file.
		    				uploadfile.FileName = jsonObject.getString("key");
		    				uploadfile.MovieUrl = URLContainer.URL_QINIU + uuid.toString() + ".mp4";
		    				uploadfile.PicUrl = URLContainer.URL_QINIU + uuid.toString() + ".jpg";
		    				uploadfile.hash = jsonObject.getString("hash");
		    				uploadfile.vid = uuid.toString();
						} 
		    			catch (JSONException e) 
		    			{
							e.printStackTrace();
						}
					    		    			
		    			// Set even when parsing threw, so a partly filled description is still
		    			// sent, and only once.
		    			isCompleted = true;
		    			Message message = new Message();
		    			message.what = 1;
		    			message.obj = uploadfile;
		    			handler.sendMessage(message);
		    		}
				}
			}
		};
		
		UpCancellationSignal upLoadCancelSignal = new UpCancellationSignal()
		{
			@Override
			public boolean isCancelled() 
			{
				return isCancelled;
			}
		};
		
		Configuration config = new Configuration.Builder()  
		    .chunkSize(256 * 1024)         // 分片上传时，每片的大小
		    .putThreshhold(512 * 1024)     // 启用分片上传阀值
		    .connectTimeout(20)           // 链接超时
		    .responseTimeout(60)          // 服务器响应超时
		    .zone(Zone.zone0)              // 设置区域
		    .build();
		
		UploadManager mMovieUploaderManager = new UploadManager(config);
		UploadManager mPicUploaderManager = new UploadManager(config);
		// put returns without waiting; outcomes arrive through the shared handlers, and each put
		// gets its own freshly made token.
		mMovieUploaderManager.put(strMoviePath, 
				uuid.toString() + ".mp4",  
				GetToken(),
				upLoadComplete,
				new UploadOptions(null, null, false,
				upLoadProgress, upLoadCancelSignal));
		
		mPicUploaderManager.put(strPicPath, 
				uuid.toString() + ".jpg", 
				GetToken(), 
				upLoadComplete, 
				new UploadOptions(null, null, false,
				upLoadProgress, upLoadCancelSignal));
		
	}
}
