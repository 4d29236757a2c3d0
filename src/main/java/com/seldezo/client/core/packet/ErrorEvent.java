/*
 * Event of code 131 carrying an error message fixed at construction.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class ErrorEvent extends Event {
	
	public ErrorEvent(String text) {
		super(131);
		message = text;
	}

	public String getMessage() {
		return message;
	}

	private final String message;
}
