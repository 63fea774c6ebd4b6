/*
 * Runs one HTTP GET or POST on an AsyncTask worker thread, configured through a chained HttpParams
 * builder, and reports the outcome through an IHttpRequestCallBack. request() calls execute(),
 * then doInBackground runs requestImpl, which picks doGet or doPost by the method field. It then
 * calls onSuccess with the HttpResults, or onFail when the result is null. A GET can instead save
 * the body to a local file: it downloads into a ".caches" sibling, renames it on completion, and
 * skips the network when the file already exists.
 */
package com.youku.shamigui.ui.util.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

@SuppressWarnings({ "unused", "deprecation", "rawtypes" })
public class HttpRequest extends AsyncTask<Void, Void, Void>
{
	// Outcome handed to onSuccess: code is the HTTP response code, or HTTP_OK for an existing
	// file, and data is the body text or the local file path.
	public static class HttpResults
	{
		public int code = -1;
		public String data = "";
	}
	
	// Chained builder for one request, where each setter returns this; an empty local means a GET
	// returns its body as text instead of saving it to a file.
	public static class HttpParams
	{
		public String url = "";
		public String method = "";
		public String params = "";
		public String cookie = "";
		public IHttpRequestCallBack callback = null;
		public String local = "";
		
		public HttpParams setUrl(String url)
		{
			this.url = url;
			return this;
		}
		
		public HttpParams setMethod(String method)
		{
			this.method = method;
			return this;
		}
		
		public HttpParams setParams(String params)
		{
			this.params = params;
			return this;
		}
		
		/**
		 * Joins entries as key=value separated by &, in the map's iteration order and without
		 * encoding; {a=1, b=2} in that order gives a=1&b=2, and an empty map gives an empty
		 * string.
		 */
		public HttpParams setParams(Map<String, String> map)
		{
			String mapStr = "";
			Set<Entry<String, String>> entrySet = map.entrySet(); 
			for (Iterator<Entry<String, String>> it = entrySet.iterator(); it.hasNext(); ) 
			{ 
				Entry<String, String> entry = it.next(); 
				if(mapStr.length()>0)
				{
					mapStr+="&";
				}
				
				mapStr+=entry.getKey()+"="+entry.getValue();
			} 
			this.params = mapStr;
			return this;
		}
		
		public HttpParams setCookie(String cookie)
		{
			this.cookie = cookie;
			return this;
		}
		
		public HttpParams setCallback(IHttpRequestCallBack callback)
		{
			this.callback = callback;
			return this;
		}
		
		public HttpParams setLocalOutputFile(String local)
		{
			this.local = local;
			return this;
		}
	}
	
	// For each requestImpl run with non-null params, exactly one of these two methods is called.
	public static interface IHttpRequestCallBack
	{
		public void onSuccess(HttpRequest request, HttpResults httpResults);
		public void onFailed(HttpRequest request);
	}
	
	//method
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_GET = "GET";
	
	// Used as both the connect and the read timeout, in milliseconds; it is a mutable static, so a
	// change affects every later request.
	public static int HTTP_CONNECT_TIMEOUT_VALUE = 5000;
	
	private HttpParams mHttpParams = null;
	
	// Set before execute(). A task executes once, so a second request() call on this task returns
	// without starting it again.
	private volatile boolean mExecution = false;
	
	// Runs on the AsyncTask worker thread, so the network calls and both callbacks happen off the
	// main thread.
	@Override
	protected Void doInBackground(Void... params) 
	{
		requestImpl();
		return null;
	}

	protected void onProgressUpdate() {
	}

	protected void onPostExecute() {
	}
	
	public HttpRequest(HttpParams params)
	{
		mHttpParams = params;
	}
	
	// Can also be called directly to run the request synchronously on the calling thread; it
	// returns null and calls no callback when the task has no params.
	public HttpRequest requestImpl()
	{
		HttpRequest request = this;
		HttpResults result = null;
		
		if(mHttpParams==null)
		{
			request = null;
		}
		else
		{
			// The check is by reference, so only the HTTP_METHOD_POST or HTTP_METHOD_GET constants
			// select a branch; any other value leaves result null and ends in onFail.
			if(mHttpParams.method==HTTP_METHOD_POST)
			{
				result = doPost();
			}
			else if(mHttpParams.method==HTTP_METHOD_GET)
			{
				result = doGet();
			}
			
			if(result!=null)
			{
				onSuccess(result);
			}
			else
			{
				onFail();
			}
		}
		
		return request;
	}
	
	// Once execute() has run, the status is no longer PENDING, so this task cannot start again
	// even after doGet or doPost reset mExecution; a new request needs a new HttpRequest.
	public HttpRequest request()
	{
		if(!mExecution && getStatus() == Status.PENDING)
		{
			mExecution = true;
			execute();
		}
		
		return this;
	}
	
	// The callback replaces any callback already in the params, and only when the task actually
	// starts.
	public HttpRequest request(IHttpRequestCallBack callback)
	{
		if(!mExecution && getStatus() == Status.PENDING)
		{
			mExecution = true;
			mHttpParams.setCallback(callback);
			execute();
		}
		
		return this;
	}
	
	// Returns null on any failure, including a non-200 code, a network error or a write error.
	public HttpResults doGet()  
    {  
		boolean isFile = mHttpParams.local!=null&&mHttpParams.local.length()>0;
		
		if(isFile)
    	{
			Log.e("HttpRequest", "isFile : ["+mHttpParams.local+"]");
    		File file = new File(mHttpParams.local);
    		// An existing target file counts as success without any network request, and its path
    		// is returned as data.
    		if(file.exists())
    		{
    			Log.e("HttpRequest", "fileExists");
    			HttpResults result = new HttpResults();
    			
    			result.code = HttpURLConnection.HTTP_OK;
    			result.data = mHttpParams.local;
    			
				mExecution = false;
    			
    			return result;
    		}
    	}
		
        HttpURLConnection conn = null;   
        InputStream is = null;
        OutputStream os = null;
        
        HttpResults result = null;
		
        boolean dealOk = false;
		
        try   
        {  
            result = new HttpResults();
            
            // The query is appended as is: a url of host/list with params a=1 gives host/list?a=1,
            // and empty params still leave a trailing question mark.
            URL url = new URL(mHttpParams.url+"?"+mHttpParams.params);          
            conn = (HttpURLConnection) url.openConnection();   
            conn.setReadTimeout(HTTP_CONNECT_TIMEOUT_VALUE);   
            conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT_VALUE);   
            conn.setRequestMethod(HTTP_METHOD_GET);   
            conn.setRequestProperty("accept", "*/*");   
            conn.setRequestProperty("connection", "Keep-Alive");  
            
            result.code = conn.getResponseCode();
            
            if(result.code==HttpURLConnection.HTTP_OK)
            {  
                is = conn.getInputStream();   
                
                if(isFile)
                {
                	// Writes into a .caches sibling so that an interrupted download never leaves a
                	// partial file at the target path.
                	os = new FileOutputStream(mHttpParams.local+".caches");
                }
                else
                {
                	os = new ByteArrayOutputStream();
                }
                
                // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buff=new byte[1024];  
                int len = 0;  
                while((len=is.read(buff))!=-1)  
                {  
                	os.write(buff, 0, len);
                }  
                
                os.flush();
                
                if(!isFile)
                {
                	result.data = os.toString();
                }
                else
                {
                	result.data = mHttpParams.local;
                }
                
                // only a fully downloaded cache file replaces the target
                dealOk = true;
            }   
            else
            {  
            	// Any code other than 200 goes through the catch below and becomes a null result.
            	throw new RuntimeException(" responseCode is not 200 ... ");   
            }   
        }   
        catch (Exception e)   
        {   
        	e.printStackTrace(); 
        	result = null;
        }   
        finally   
        {   
            try   
            {   
                if (is != null)   
                    is.close();   
            }   
            catch (IOException e)   
            {   
            }
            try   
            {   
                if (os != null)   
                	os.close();   
            }   
            catch (IOException e)   
            {   
            }
            
            if (conn != null)
            	conn.disconnect();
            
            // This runs after both streams are closed, so the cache file is complete when renamed;
            // a failed download leaves the .caches file in place.
            if(dealOk&&isFile)
            {
            	File fileOrigin = new File(mHttpParams.local+".caches");
            	fileOrigin.renameTo(new File(mHttpParams.local));
            }
        }
        
        mExecution = false;
        
        return result;   
    }

    // Sends params as a form-encoded body, skipped when blank, then reads the whole response line
    // by line, dropping line breaks as the lines are joined. Unlike doGet it has no file mode, and
    // it returns null on any exception.
    public HttpResults doPost() 
	{
		HttpResults result = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String returnString = "";
		try 
		{
			result = new HttpResults();
			URL realUrl = new URL(mHttpParams.url);
			HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestMethod(HTTP_METHOD_POST);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setReadTimeout(HTTP_CONNECT_TIMEOUT_VALUE);
			conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT_VALUE);
			if (mHttpParams.params != null && !mHttpParams.params.trim().equals("")) 
			{
				out = new PrintWriter(conn.getOutputStream());
				out.print(mHttpParams.params);
				out.flush();
			}
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null)
			{
				returnString += line;
			}
			// Read after the body, so code is the server's answer once the input has been
			// consumed.
			result.code = conn.getResponseCode();
			result.data = returnString;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			result = null;
		} 
		finally 
		{
			try 
			{
				if (out != null) 
					out.close();
				if (in != null) 
					in.close();
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
			}
		}
		
		mExecution = false;
		
		return result;
	}
	
	// Does nothing without a callback, so a request with no callback fails silently.
	public void onFail()
	{
		if(mHttpParams.callback!=null)
		{
			mHttpParams.callback.onFailed(this);
		}
	}
	
	public void onSuccess(HttpResults httpResults)
	{
		if(mHttpParams.callback!=null)
		{
			mHttpParams.callback.onSuccess(this, httpResults);
		}
	}
}
