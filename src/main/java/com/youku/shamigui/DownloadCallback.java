/*
 * Callbacks for a download run: per-file start, progress, finish and open failure, plus completion
 * of the whole list.
 */
package com.youku.shamigui;

import java.util.ArrayList;

interface DownloadCallback 
{
	void onStart(DownloadFileDesc file);

	void onProgress(DownloadFileDesc file, int process);

	void onFinish(DownloadFileDesc file);

	void onComplete(ArrayList<DownloadFileDesc> files);

	void onOpenFailed(DownloadFileDesc file, Exception e);
}
