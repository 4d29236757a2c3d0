/*
 * Event of code 123 whose payload is the selected channel; getContact casts it back.
 */
package com.seldezo.client.core.packet;

import app.events.Event;
import app.roster.ChannelWithSettings;

public class ContactSelect extends Event {

	public ContactSelect(ChannelWithSettings c) {
		super(123, c);
	}

	public ChannelWithSettings getContact() {
		return (ChannelWithSettings) payload;
	}
}
