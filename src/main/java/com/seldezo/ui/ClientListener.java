package com.seldezo.ui;

import com.seldezo.client.core.ConfigProvider;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.EventListener;

import app.events.Event;

/**
 * The client's listener: every client event and selection change goes on to the application,
 * which posts it to its handler.
 */
public class ClientListener implements EventListener {
	private final SeldezoBaseApplication application;

	/**
	 * The configuration and the timer dispatcher are the client's own; events need only the
	 * application.
	 */
	public ClientListener(ConfigProvider config, EventDispatcher dispatcher, SeldezoBaseApplication application) {
		this.application = application;
	}

	@Override
	public void onEvent(Event event) {
		application.onEvent(event);
	}

	@Override
	public void onContactChanged(contact.Contact previous, contact.Contact current) {
		application.onContactChanged(previous, current);
	}
}
