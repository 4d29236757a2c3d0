/*
 * Session timer listener that passes the time of each tick to the client once the client is ready.
 */
package com.seldezo.client.core;

import com.seldezo.core.Session;

public final class TimeListener implements Session.Listener
{
	@Override
	public final void onTimer(long time)
	{
		client.runWhenReady(() -> client.onTimeUpdate(time));
	}

	public TimeListener(ClientCore client) 
	{
		this.client = client;
	}

	public final ClientCore client;
}
