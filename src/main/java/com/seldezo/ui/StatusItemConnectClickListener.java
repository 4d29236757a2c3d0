package com.seldezo.ui;

import android.view.View;

import app.text.TextBuilders;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import com.seldezo.client.core.ClientCore;

public final class StatusItemConnectClickListener implements View.OnClickListener
{
	public static final StatusItemConnectClickListener instance = new StatusItemConnectClickListener();
	
	/**
	 * The listener implementation
	 */
	@Override
	public final void onClick(View view)
	{
		// Untagged views are ignored. A tag must be a Contact.
		Contact contact = (Contact)view.getTag();
		if (contact == null)
		{
			return;
		}
		
		// Only type 1 contacts are handled, and the ChannelWithSettings cast relies on that.
		if (contact.getType() != 1)
		{
			return;
		}
		
		ChannelWithSettings channel = (ChannelWithSettings)contact;
		int status = channel.getStatus();
		// Status 0 posts the flag as false. Status 2 updates the channel once the core is ready.
		// Other statuses do nothing.
		if (status == 0)
		{
			TextBuilders.getAppCore().postSetChannelFlag(channel.getName(), false);
		}
		else if (status == 2)
		{
			ClientCore core = TextBuilders.getAppCore();
			core.runWhenReady(() -> core.updateChannel(channel, false));
		}
	}

	private StatusItemConnectClickListener()
	{
	}
}
