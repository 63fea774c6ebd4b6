/*
 * Checked exception that carries only a message, used to report that FFmpeg cannot be used here.
 */
package com.youku.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

	public FFmpegNotSupportedException(String message) {
		super(message);
	}
}
