/*
 * Turns Task into a repeating timer: each run() records the time elapsed since the first run,
 * calls execute(), then reposts itself so runs come mPeriod ms apart, less the time execute()
 * took. mGotCancel ends the chain; the begin variants clear it unless paused, and pause()/resume()
 * save and restore the elapsed clock.
 */
package com.youku.shamigui.ui.util.task;

import android.util.Log;

public abstract class TimerTask extends Task
{

	/**
	 * Zero means the clock has not started yet.
	 */
	protected long mTimestamp = 0;
	private long mPeriod = 0;
	private long mTimeLast = 0;

	public void run()
	{
		long now = getTimestamp();
		// The first run after a begin call sets the start to now, so getTime() reports 0 during
		// that run.
		if (mTimestamp == 0)
		{
			mTimestamp = now;
		}
		mTimeLast = now - mTimestamp;

		if (mGotCancel)
		{
			return;
		}
		else
		{
			super.run();
			if (mGotCancel)
			{
				return;
			}
			else
			{
				// time spent in execute() is subtracted from the next delay
				long elapsed = getTimestamp() - now;
				// With a period of 100 ms and an execute() taking 30 ms, the next run is posted
				// after 70 ms; at 120 ms it is posted at once. With mPeriod left at 0, every run
				// reposts immediately.
				if (elapsed >= mPeriod)
				{
					super.begin();
				}
				else
				{
					super.beginDelay((int) (mPeriod - elapsed));
				}
			}
		}
	}

	public static long getTimestamp()
	{
		return System.currentTimeMillis();
	}

	protected long getTime()
	{
		return mTimeLast;
	}
	
	private boolean mIsPaused = false;
	public long mPausedTimeStamp = 0L;
	
	public void setTime(long timestamp)
	{
		// Backdates the start so that getTime() reports about timestamp ms on the next run.
		mTimestamp = getTimestamp() - timestamp;
	}
	
	public float getSecond(long time) {
		// Integer division gives whole seconds and the remainder adds the fraction: 2500 gives 2 +
		// 0.5 = 2.5.
		return time / 1000 + time % 1000 / 1000f;
	}

	private boolean mGotCancel = false;

	/**
	 * Restarts the clock and clears an earlier cancel(); a paused timer stays paused until
	 * resume().
	 */
	public Task begin()
	{
		mTimestamp = 0;
		// While paused mGotCancel stays true, so the posted run returns without calling execute().
		mGotCancel = mIsPaused;
		super.begin();
		return this;
	}

	public Task beginDelay(int msDelay)
	{
		mTimestamp = 0;
		mGotCancel = mIsPaused;
		super.beginDelay(msDelay);
		return this;
	}

	public Task begin(int msDelay, int msPeriod)
	{
		mTimestamp = 0;
		mGotCancel = mIsPaused;
		mPeriod = msPeriod;
		super.beginDelay(msDelay);
		return this;
	}

	public Task cancel()
	{
		mGotCancel = true;
		super.cancel();
		return this;
	}
	
	public Task pause() {
		Log.e("TimerTask", "pause");
		if(!mIsPaused) {
			mIsPaused = true;
			// Saves the elapsed time less one period; resume() feeds it to setTime() so the clock
			// continues from there.
			mPausedTimeStamp = getTime() - mPeriod;
			mGotCancel = true;
			super.cancel();
		}
		return this;
	}
	
	public Task resume() {
		Log.e("TimerTask", "resume");
		if(mIsPaused) {
			mIsPaused = false;
			mGotCancel = false;
			setTime(mPausedTimeStamp);
			super.beginDelay(100);
		}
		return this;
	}
	
	public Task resetTimer() {
		Log.e("TimerTask", "resumeForce");
		setTime(mPausedTimeStamp);
		return this;
	}

}
