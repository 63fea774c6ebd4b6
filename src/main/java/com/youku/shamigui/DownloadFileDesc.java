/*
 * Mutable per-file download state: Url, paths, remote, local and downloaded lengths, percent,
 * index, and start and finish flags.
 */
package com.youku.shamigui;

class DownloadFileDesc 
{
	String Url;
	String AbsolutePath = "";
	String RelativeDir = "";
	boolean isStart = false;
	boolean isFinish = false;
	long RemoteFileLength = 0;
	long LocalFileLength = 0;
	long DownloadLength = 0;
	int DownloadPercent = 0;
	int Index = 0;
}
