/*
 * Setup calls a download task takes before run, plus Interrupt to stop early.
 */
package com.youku.shamigui;

import android.os.Handler;

interface Downloader extends Runnable{
	public void SetHandler(int id, Handler hHandler);
	public void SetFileURL(String URL, String targetPath);
    public void SetTempPath(String tmpPath);
	public void Interrupt();
}
