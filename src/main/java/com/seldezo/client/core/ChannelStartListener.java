/*
 * Forwards a finished tunnel setup to its outgoing tunnel. It logs "Started" only while the
 * tunnel's startCount is below 1, then passes the server, port and retry flag to setTunnel.
 */
package com.seldezo.client.core;

import com.seldezo.core.ServerAddress;

public final class ChannelStartListener implements SendTunnelSetupTask.TunnelSetupListener {
	@Override
	public final void onTunnelSetup(final ServerAddress server, int port, boolean retry) {
		OutgoingTunnel tunnel = this.tunnel;
		if (tunnel.startCount < 1) {
			Logger.logVerbose("Started " + tunnel);
		}

		tunnel.setTunnel(server, port, retry);
	}

	public ChannelStartListener(OutgoingTunnel outgoingTunnel) {
		this.tunnel = outgoingTunnel;
	}

	public final OutgoingTunnel tunnel;
}
