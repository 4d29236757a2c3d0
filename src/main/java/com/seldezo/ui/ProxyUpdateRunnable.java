/*
 * Runnable that lets the active activity show the update dialog, or else relaunches the app from
 * the proxy activity.
 */
package com.seldezo.ui;

import android.content.Intent;

public final class ProxyUpdateRunnable implements Runnable
{
	/**
	 * The runnable implementation
	 */
	@Override
	public final void run()
	{
		SeldezoActivity current = SeldezoActivity.getActive();
		// If no activity is active or the active one does not show the dialog, a fresh launch
		// intent marked with the fromUpdate extra is started.
		if (current == null || !current.showUpdateDialog())
		{
			Intent intent = SeldezoBaseApplication.createLaunchIntent();
			intent.putExtra("com.seldezo.fromUpdate", true);
			this.activity.startActivity(intent);
		}
	}

	public ProxyUpdateRunnable(ProxyActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * The activity
	 */
	public final ProxyActivity activity;
}
