/*
 * Event of code 86. Neither the login nor the autoLogin argument is stored.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class RegisterRequest extends Event {

	public RegisterRequest(String login, boolean autoLogin) {
		super(86);
	}
}
