/*
 * Runnable that logs and then sends a disable_udp request, but only when UDP is enabled, neither
 * UDP nor relay is blocked, and the current username equals the relay host; otherwise it does
 * nothing.
 */
package com.seldezo.client.core;

import app.expiry.RelayServer;
import com.seldezo.platform.AppGlobals;

public final class UdpRelayDisabler implements Runnable
{
	@Override
	public final void run()
	{
		ConnectionState udpState = owner.client.connectionState;
		if (udpState.isUdpEnabled() && !udpState.isUdpBlocked() && !udpState.isRelayBlocked() && (owner.client.currentUsername.equals(RelayServer.getInstance().getRelayHost())))
		{
			AppGlobals.getCoreSettings().log("Disabling udp relay");
			new DisableUdpRequest(owner.client).execute(null, null);
		}
	}

	public UdpRelayDisabler(ClientCore.SessionListener owner) 
	{
		this.owner = owner;
	}

	public final ClientCore.SessionListener owner;
}
