package com.seldezo.core;

import app.events.Event;

/**
 * Receives the app's events.
 */
public interface EventListener {
	void onEvent(Event event);
}
