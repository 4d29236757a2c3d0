/*
 * Runnable that, from any thread, asks the profile activity to refresh on its UI thread;
 * runOnUiThread runs it at once if already there.
 */
package com.seldezo.ui;

public final class ProfileUiRunnable implements Runnable
{
	/**
	 * The runnable implementation
	 */
	@Override
	public final void run()
	{
		activity.runOnUiThread(() -> activity.refreshProfile());
	}
	
	public ProfileUiRunnable(ProfileActivity activity)
	{
		this.activity = activity;
	}
	
	public final ProfileActivity activity;
}
