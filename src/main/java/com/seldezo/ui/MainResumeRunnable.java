/*
 * Runnable that resumes the app-wide ClientCore.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;

public final class MainResumeRunnable implements Runnable
{
	public MainResumeRunnable(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		int focus = MainActivity.defaultCode;
		ClientCore client = AppGlobals.getClient();
		// With no client yet there is nothing to resume, so the call is skipped.
		if (client != null)
		{
			client.resume();
		}
	}

	public final MainActivity activity;
}
