/*
 * Runnable that releases a held PowerManager wake lock, logging a warning instead of passing on
 * any error from the release call.
 */
package com.seldezo.ui;

import android.os.PowerManager;

import com.seldezo.client.core.LogKt;

public final class WakeLockReleaser implements Runnable
{
	public WakeLockReleaser(PowerManager.WakeLock wakelock)
	{
		this.wakelock = wakelock;
	}

	@Override
	public final void run()
	{
		PowerManager.WakeLock wakelock = this.wakelock;
		try
		{
			wakelock.release();
		}
		catch (Throwable e)
		{
			LogKt.logWarning("Can't release screen lock");
			return;
		}
	}

	public final PowerManager.WakeLock wakelock;
}
