/*
 * Package-private start and finish callbacks that both FFmpeg response handler interfaces inherit.
 */
package com.youku.libffmpeg;

interface ResponseHandler {

	public void onStart();

	public void onFinish();
	
}
