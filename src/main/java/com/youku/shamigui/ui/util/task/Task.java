/*
 * Wraps a unit of work as a Runnable posted to an Android Handler: run() forwards to the
 * subclass's execute(), and begin, beginDelay and cancel post, post after a delay, or remove this
 * instance. When no handler was set, each falls back to InfoCache.sCurrentHandler and does nothing
 * if that is null too.
 */
package com.youku.shamigui.ui.util.task;

import android.os.Handler;

import com.youku.shamigui.ui.util.helper.InfoCache;

public abstract class Task implements Runnable
{
	public Handler mHandler = null;
	public Task setHandler(Handler handler)
	{
		this.mHandler = handler;
		return this;
	}
	
	@Override
	public void run()
	{
		execute();
	}
	
	public Task begin()
	{
		// The fallback handler is stored, so later calls keep using it even if
		// InfoCache.sCurrentHandler changes afterwards.
		if(mHandler == null)
		{
			mHandler = InfoCache.sCurrentHandler;
		}
		if(mHandler == null)
		{
			return this;
		}
		mHandler.post(this);
		return this;
	}
	
	public Task beginDelay(int msDelay)
	{
		if(mHandler == null)
		{
			mHandler = InfoCache.sCurrentHandler;
		}
		if(mHandler == null)
		{
			return this;
		}
		mHandler.postDelayed(this, msDelay);
		return this;
	}
	
	public Task cancel()
	{
		if(mHandler == null)
		{
			mHandler = InfoCache.sCurrentHandler;
		}
		if(mHandler == null)
		{
			return this;
		}
		mHandler.removeCallbacks(this);
		return this;
	}

	public abstract void execute();

}
