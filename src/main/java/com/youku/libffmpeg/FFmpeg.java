package com.youku.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.youku.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.youku.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the ffmpeg program, one command at a time, on a worker thread. Callbacks arrive on the
 * main thread: onStart, each output line to onProgress, onSuccess or onFailure (by exit status,
 * with the whole output), then onFinish. killRunningProcesses ends the current run: none of its
 * callbacks arrive after it, even when its process had already ended.
 */
public class FFmpeg {
	private static final String PROGRAM = "/usr/bin/ffmpeg";
	private static FFmpeg sInstance = null;
	private Process mProcess = null;
	private boolean mRunning = false;
	private int mRun = 0; // counts runs; a callback is delivered only while its run is the current one

	public static synchronized FFmpeg getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FFmpeg();
		}
		return sInstance;
	}

	/**
	 * Checks that the program runs ("-version"); throws when it cannot be started at all.
	 */
	public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
		final boolean ok;
		try {
			ok = new ProcessBuilder(PROGRAM, "-version").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			throw new FFmpegNotSupportedException(e.getMessage());
		}
		post(() -> {
			handler.onStart();
			if (ok) {
				handler.onSuccess();
			} else {
				handler.onFailure();
			}
			handler.onFinish();
		});
	}

	/**
	 * outputFile is the command's output; ffmpeg writes it as the arguments say.
	 */
	public synchronized void execute(String[] cmd, final FFmpegExecuteResponseHandler handler, String outputFile)
			throws FFmpegCommandAlreadyRunningException {
		if (mRunning) {
			throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
		}
		String[] command = new String[cmd.length + 1];
		command[0] = PROGRAM;
		System.arraycopy(cmd, 0, command, 1, cmd.length);
		final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectInput(new File("/dev/null"));
		mRunning = true;
		final int run = ++mRun;
		post(run, handler::onStart);
		new Thread(() -> {
			StringBuilder output = new StringBuilder();
			int status = -1;
			try {
				Process process = builder.start();
				synchronized (FFmpeg.this) {
					if (run == mRun) {
						mProcess = process;
					} else {
						process.destroy(); // stopped before it started
					}
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				for (String line; (line = reader.readLine()) != null; ) {
					final String progress = line;
					output.append(line).append('\n');
					post(run, () -> handler.onProgress(progress));
				}
				status = process.waitFor();
			} catch (IOException | InterruptedException e) {
				output.append(e).append('\n');
			}
			final boolean ok = status == 0;
			final String message = output.toString();
			synchronized (FFmpeg.this) {
				if (run == mRun) {
					mProcess = null;
					mRunning = false;
				}
			}
			post(run, () -> {
				if (ok) {
					handler.onSuccess(message);
				} else {
					handler.onFailure(message);
				}
				handler.onFinish();
			});
		}).start();
	}

	public synchronized void killRunningProcesses() {
		if (mProcess != null) {
			mProcess.destroy();
		}
		mProcess = null;
		mRunning = false;
		mRun++;
	}

	private void post(final int run, final Runnable r) {
		post(() -> {
			synchronized (FFmpeg.this) {
				if (run != mRun) {
					return;
				}
			}
			r.run();
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
