/*
 * Runnable that opens a channel by name, either by starting a username lookup that reports back to
 * the client or, when the name is empty or invalid, by posting an event carrying null.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import com.seldezo.client.core.packet.ValueEvent;
import com.seldezo.platform.ImageUtils;

public final class ChannelOpenTask implements Runnable
{
	@Override
	public final void run()
	{
		if (!ImageUtils.isEmpty(channelName) && !Contact.isInvalidName(channelName))
		{
			FindUsernameRequest request = new FindUsernameRequest(client, channelName);
			request.execute(null, () -> client.onOpenChannelResult(request, channelName));
		}
		else
		{
			client.postEvent(new ValueEvent(null));
		}
	}

	public ChannelOpenTask(ClientCore client, String channelName) 
	{
		this.client = client;
		this.channelName = channelName;
	}

	public final ClientCore client;
	public final String channelName;
}
