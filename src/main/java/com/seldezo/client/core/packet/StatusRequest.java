package com.seldezo.client.core.packet;

import app.events.Event;
import app.roster.Channel2;

/**
 * Event 74 that stores no data of its own.
 */
public class StatusRequest extends Event {

	public StatusRequest(Channel2 previous, String current, int mode) {
		super(74);
	}
}
