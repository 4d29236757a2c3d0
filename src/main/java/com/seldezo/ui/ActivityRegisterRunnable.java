/*
 * Deferred task that registers the given activity with the application-wide activity tracker when
 * run, so the registration can be posted to run later.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

public final class ActivityRegisterRunnable implements Runnable
{
	public ActivityRegisterRunnable(SeldezoActivityBase activity)
	{
		this.activity = activity;
	}
	
	/**
	 * The runnable implementation
	 */
	@Override
	public final void run()
	{
		AppGlobals.getActivityTracker().register(this.activity);
	}
	
	public final SeldezoActivityBase activity;
}
