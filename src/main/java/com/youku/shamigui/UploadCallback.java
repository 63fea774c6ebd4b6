package com.youku.shamigui;

/**
 * Package-private listener; its methods are implicitly public, so implementers must declare them
 * public.
 */
interface UploadCallback
{
	/**
	 * there  will be a upload file has been complete.
	 * @param file the uploaded file's description
	 */
	abstract void onComplete(UploadFileDesc file);
	
	/**
	 * there will have a upload file's some bytes has been write into serve.
	 * @param progress
	 */
	abstract void onProgress(int progress);
	
	/**
	 * the upload has failed without being cancelled.
	 */
	abstract void onFailed();
}
