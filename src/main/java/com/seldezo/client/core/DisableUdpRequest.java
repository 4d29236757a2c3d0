/*
 * Raw command request carrying the disable_udp command for the given client.
 */
package com.seldezo.client.core;

class DisableUdpRequest extends RawCommandRequest {
	public DisableUdpRequest(ClientCore client) {
		super(client, "disable_udp");
	}
}
