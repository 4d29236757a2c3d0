package com.seldezo.core;

import app.events.Event;

/**
 * Hands events on to the listeners added to it; the client is the hub of a signed-in account.
 */
public interface EventHub {
	void post(Event event);

	void addListener(EventListener listener);

	void removeListener(EventListener listener);

	/**
	 * The same as post.
	 */
	default void dispatch(Event event) {
		post(event);
	}
}
