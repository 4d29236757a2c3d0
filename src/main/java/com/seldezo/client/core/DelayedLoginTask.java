package com.seldezo.client.core;

/**
 * Connects the named channel later (the channel menu's Connect): ClientCore.signIn with the name and flag,
 * passing null as the second argument.
 */
public final class DelayedLoginTask implements Runnable
{
	public final ClientCore client;
	public final String userName;
	public final boolean enabled;
	
	public DelayedLoginTask(ClientCore client, String userName, boolean enabled)
	{
		this.client = client;
		this.userName = userName;
		this.enabled = enabled;
	}
	
	@Override
	public final void run()
	{
		client.signIn(this.userName, null, this.enabled);
	}
}
