package com.youku.libffmpeg;

/**
 * Empty callbacks; callers override the ones they need.
 */
public class LoadBinaryResponseHandler implements FFmpegLoadBinaryResponseHandler {

	@Override
	public void onFailure() {
	}

	@Override
	public void onSuccess() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onFinish() {
	}
}
