/*
 * Timer listener bound to one username and channel. When it fires it schedules unblockChannel for
 * that pair through the core's runWhenReady, and when the timer stops it dispatches itself and the
 * time through EventDispatcher.
 */
package com.seldezo.client.core;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

public final class ContactLookupListener implements Session.Listener {
	@Override
	public final void onTimer(long ts) {
		ClientCore core = this.client;
		String username = this.username;
		String channel = this.channel;
		core.runWhenReady(() -> core.unblockChannel(username, channel));
	}

	public ContactLookupListener(ClientCore client, String username, String channel) {
		this.client = client;
		this.username = username;
		this.channel = channel;
	}

	public void onTimerStopped(long ts) {
		EventDispatcher.dispatch(this, ts);
	}

	public final ClientCore client;
	public final String username;
	public final String channel;
}
