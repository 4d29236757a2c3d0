package com.seldezo.client.core;

import app.core.contacts.ContactInfo;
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
	@Override
	public void onStateChanged(ContactInfo contact, ContactInfo gateway) {
		// Do nothing.
	}

	@Override
	public void onMessage(Event message) {
		client.handleEvent(message);
	}

}
