/*
 * Runnable that asks the session listener's client to update its background state with the flags
 * true and false.
 */
package com.seldezo.client.core;

public final class ForceConnectTask implements Runnable
{
	@Override
	public final void run()
	{
		owner.client.updateBackgroundState(true, false);
	}

	public ForceConnectTask(ClientCore.SessionListener owner) 
	{
		this.owner = owner;
	}

	public final ClientCore.SessionListener owner;
}
