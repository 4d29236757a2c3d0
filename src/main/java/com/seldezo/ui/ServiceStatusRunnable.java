/*
 * Runnable that, when run, adds a wake lock with the value 1 to the client core's talk state.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;

public final class ServiceStatusRunnable implements Runnable
{
	/**
	 * The runnable implementation
	 */
	@Override
	public final void run()
	{
		this.clientCore.getTalkState().addWakeLock(1);
	}
	
	public ServiceStatusRunnable(ClientCore clientCore)
	{
		this.clientCore = clientCore;
	}
	
	public final ClientCore clientCore;
}
