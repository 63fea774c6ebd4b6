package com.youku.libffmpeg;

/**
 * Empty callbacks; callers override the ones they need.
 */
public class ExecuteBinaryResponseHandler implements FFmpegExecuteResponseHandler {

	@Override
	public void onSuccess(String message) {
	}

	@Override
	public void onProgress(String message) {
	}

	@Override
	public void onFailure(String message) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onFinish() {
	}
}
