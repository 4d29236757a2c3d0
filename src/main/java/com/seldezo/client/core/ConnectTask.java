/*
 * Runnable that defers a contact-creation call on the client, passing the stored name, force flag
 * and source along with fixed null and false values for the other arguments.
 */
package com.seldezo.client.core;

import com.seldezo.client.core.analytics.AnalyticsEvent;

public final class ConnectTask implements Runnable
{
	@Override
	public final void run()
	{
		client.createContact(name, force, null, false, false, listener);
	}

	public ConnectTask(ClientCore client, String name, boolean force, AnalyticsEvent.ChannelSource listener) 
	{
		this.client = client;
		this.name = name;
		this.force = force;
		this.listener = listener;
	}

	public final ClientCore client;
	public final String name;
	public final boolean force;
	public final AnalyticsEvent.ChannelSource listener;
}
