/*
 * Passes a SessionVerification to the Analytics singleton's addSuppliers, but only when its
 * session string equals the client's current channel name; otherwise it does nothing.
 */
package com.seldezo.ui;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.analytics.SessionVerification;

public final class ChannelUpdateRunnable implements Runnable {
	public ChannelUpdateRunnable(SessionVerification update, ClientCore client) {
		this.update = update;
		this.client = client;
	}

	@Override
	public final void run() {
		SessionVerification updateArg = update;
		ClientCore clientArg = client;
		String updateCS = updateArg.getSession();
		if (updateCS.equals(clientArg.getChannelName())) {
			Analytics.getInstance().addSuppliers(updateArg);
		}
	}

	public final SessionVerification update;
	public final ClientCore client;
}
