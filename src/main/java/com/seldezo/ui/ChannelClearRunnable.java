/*
 * Runnable that, while the activity still shows a dialog, clears its search address and restarts
 * the search with the stored address.
 */
package com.seldezo.ui;

public final class ChannelClearRunnable implements Runnable
{
	public ChannelClearRunnable(ChannelSearchCallback channelSearchCallback, String address)
	{
		this.callback = channelSearchCallback;
		this.address = address;
	}
	
	@Override
	public final void run()
	{
		// Once the dialog is gone, running this does nothing.
		if (callback.activity.hasDialog())
		{
			callback.activity.searchAddress = null;
			callback.startSearch(address);
		}
	}

	public final ChannelSearchCallback callback;
	public final String address;
}
