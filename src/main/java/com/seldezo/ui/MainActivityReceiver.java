/*
 * Receives broadcasts for the MainActivity it was built with, and acts only on that activity's
 * show-contact action, compared without regard to case. An extra flag chooses between opening a
 * history screen by id and opening a talk screen by id, subchannel and an optional channel user
 * built from the extras. Any other action is ignored.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldezo.core.ContentKind;
import com.seldezo.platform.ImageUtils;

import app.roster.ChannelUser;

class MainActivityReceiver extends BroadcastReceiver
{
	MainActivityReceiver(MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Called on the constant, so a broadcast with a null action gives false instead of
		// throwing.
		if (MainActivity.getShowContactAction().equalsIgnoreCase(action))
		{
			if (intent.getBooleanExtra("com.seldezo.openHistoryScreen", false))
			{
				String id = intent.getStringExtra("com.seldezo.id");
				activity.openHistoryById(id);
			}
			else if (intent.getBooleanExtra("com.seldezo.openTalkScreen", false))
			{
				String id = intent.getStringExtra("com.seldezo.id");
				String subChannelId = intent.getStringExtra("com.seldezo.subchannel");
				ChannelUser channelUser = null;
				String channelUserName = intent.getStringExtra("com.seldezo.channelUser");
				// A channel user is built only when a name is present, with roles defaulting to 0;
				// otherwise null is passed on.
				if (!ImageUtils.isEmpty(channelUserName))
				{
					int roles = intent.getIntExtra("com.seldezo.channelUserRoles", 0);
					channelUser = ChannelUser.Companion.createCounted(channelUserName, null, roles);
				}
				activity.openTalkById(id, subChannelId, channelUser, ContentKind.None);
			}
		}
	}

}
