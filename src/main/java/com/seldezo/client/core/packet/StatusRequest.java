/*
 * Event of code 74. None of the three constructor arguments are stored.
 */
package com.seldezo.client.core.packet;

import app.events.Event;
import app.roster.ChannelWithSettings;

public class StatusRequest extends Event {

	public StatusRequest(ChannelWithSettings previous, String current, int mode) {
		super(74);
	}
}
