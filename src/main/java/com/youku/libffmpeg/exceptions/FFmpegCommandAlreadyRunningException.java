/*
 * Checked exception that carries only a message, used to report an FFmpeg command already in
 * progress.
 */
package com.youku.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

	public FFmpegCommandAlreadyRunningException(String msg) {
		super(msg);
	}
}
