/*
 * Callbacks reporting whether loading the FFmpeg binary succeeded or failed, with no message text.
 */
package com.youku.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {
	public void onFailure();

	public void onSuccess();
}
