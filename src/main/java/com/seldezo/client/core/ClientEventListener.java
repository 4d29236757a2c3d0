package com.seldezo.client.core;

import contact.Contact;
import app.events.Event;

import com.seldezo.core.EventListener;

class ClientEventListener implements EventListener {

	final ClientCore client;
	
	ClientEventListener(ClientCore client) {
		this.client = client;
	}

	/**
	 * State changes are ignored; only messages reach the client.
	 */
	public void onStateChanged(Contact contact, Contact gateway) {
		// Do nothing.
	}

	@Override
	public void onEvent(Event message) {
		client.handleEvent(message);
	}

}
