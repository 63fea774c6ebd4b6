/*
 * Callbacks reporting an FFmpeg command's progress, success or failure, each with a message
 * string.
 */
package com.youku.libffmpeg;

public interface FFmpegExecuteResponseHandler extends ResponseHandler {
	public void onSuccess(String message);

	public void onProgress(String message);

	public void onFailure(String message);
}
