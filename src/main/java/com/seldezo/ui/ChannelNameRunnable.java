/*
 * Runnable that, while the activity shows a dialog, starts a channel search for a name at a given
 * address.
 */
package com.seldezo.ui;

import com.seldezo.platform.DefaultServers;

public final class ChannelNameRunnable implements Runnable
{
	public ChannelNameRunnable(ChannelSearchCallback channelSearchCallback, String address, String name)
	{
		this.callback = channelSearchCallback;
		this.address = address;
		this.name = name;
	}
	
	@Override
	public final void run()
	{
		if (callback.activity.hasDialog())
		{
			// The address must be stored on the activity first, because the search URL is built
			// from that field, not from the argument.
			callback.activity.searchAddress = address;
			callback.startSearch(DefaultServers.findChannelsUrl(callback.activity.searchAddress, name, true, true, true, false, null));
		}
	}

	public final ChannelSearchCallback callback;
	public final String address;
	public final String name;
}
