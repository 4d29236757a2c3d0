package com.seldezo.core;

import app.events.Event;

/**
 * Receives the app's events.
 */
public interface EventListener {
	void onEvent(Event event);

	/**
	 * The client's selected contact changed from previous to current (either may be null).
	 */
	default void onContactChanged(contact.Contact previous, contact.Contact current) {
	}
}
