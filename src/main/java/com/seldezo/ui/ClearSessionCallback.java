/*
 * Session action that, when run, passes the stored user id to the timer manager's pending check.
 */
package com.seldezo.ui;

import com.seldezo.platform.TimerManager;

public final class ClearSessionCallback implements com.seldezo.core.Session.Action
{
	@Override
	public final void run()
	{
		TimerManager.getInstance().isPending(this.userId);
	}

	public ClearSessionCallback(long userId)
	{
		this.userId = userId;
	}
	
	public final long userId;
}
