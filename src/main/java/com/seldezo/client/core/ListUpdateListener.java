/*
 * Timer listener holding a group name and member list. When it fires it schedules onBlockTimedOut
 * with both through the core's runWhenReady, and when the timer stops it dispatches itself and the
 * time through EventDispatcher.
 */
package com.seldezo.client.core;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

import java.util.List;

public final class ListUpdateListener implements Session.Listener {
	@Override
	public final void onTimer(long ts) {
		ClientCore core = client;
		String gname = groupName;
		List ms = members;
		core.runWhenReady(() -> core.onBlockTimedOut(gname, ms));
	}

	public ListUpdateListener(ClientCore client, String name, List members) {
		this.client = client;
		this.groupName = name;
		this.members = members;
	}

	public void onTimerStopped(long ts) {
		EventDispatcher.dispatch(this, ts);
	}

	public final ClientCore client;
	public final String groupName;
	public final List members;
}
