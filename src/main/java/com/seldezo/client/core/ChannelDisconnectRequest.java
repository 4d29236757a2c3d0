/*
 * Reuses the channel connect request machinery to send a channel_disconnect command for the given
 * channel.
 */
package com.seldezo.client.core;

class ChannelDisconnectRequest extends ChannelConnectRequest {
	public ChannelDisconnectRequest(ClientCore session, String channel) {
		super(session);
		requestBytes = buildConnectCommand("channel_disconnect", channel, null, false);
	}
}
