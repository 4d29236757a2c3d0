package com.seldezo.client.core.packet;

import app.events.Event;
import app.roster.Channel2;

public class ContactSelect extends Event {

	public ContactSelect(Channel2 c) {
		// Event 123 whose payload is the selected channel.
		super(123, c);
	}

	public Channel2 getContact() {
		return (Channel2) payload;
	}
}
