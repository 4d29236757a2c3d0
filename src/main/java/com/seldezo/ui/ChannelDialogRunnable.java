/*
 * Runnable that ends a channel search by showing the channel list with a null argument.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ChannelSearch;

public final class ChannelDialogRunnable implements Runnable
{
	public ChannelDialogRunnable(ChannelSearchCallback channelSearchCallback, ChannelSearch search)
	{
		this.callback = channelSearchCallback;
		this.search = search;
	}
	
	@Override
	public final void run()
	{
		// Stale runs are dropped: nothing happens if the dialog is gone, the activity is
		// finishing, or another search has replaced this one.
		if (!callback.activity.hasDialog() || 
				callback.activity.isFinishing() || 
				(search != callback.activity.channelSearch))
		{
			return;
		}
		
		// The search is cleared before the list is shown.
		callback.activity.channelSearch = null;
		callback.activity.showChannels(null);
	}

	public final ChannelSearchCallback callback;
	public final ChannelSearch search;
}
