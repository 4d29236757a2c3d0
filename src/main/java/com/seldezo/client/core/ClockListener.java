/*
 * Timer listener for the client core: each tick schedules onReconnectTimer with the tick time
 * through runWhenReady, and a stop hands this listener and the time to EventDispatcher.
 */
package com.seldezo.client.core;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

public final class ClockListener implements Session.Listener {
	@Override
	public final void onTimer(final long ts) {
		ClientCore core = this.client;
		core.runWhenReady(() -> core.onReconnectTimer(ts));
	}

	public ClockListener(ClientCore client) {
		this.client = client;
	}

	public void onTimerStopped(long ts) {
		EventDispatcher.dispatch(this, ts);
	}

	public final ClientCore client;
}
