/*
 * Bridges an HTTP link to the core. On success it detaches the listener from the stored request
 * and schedules an InvitationProcessor with the response, user path and password; on error it only
 * detaches the listener.
 */
package com.seldezo.client.core;

import app.expiry.Callback;
import app.expiry.Link;

class RequestCallback implements Callback {
	RequestCallback(ClientCore client, Link request, String userPath, String password) {
		this.client = client;
		this.request = request;
		this.userPath = userPath;
		this.password = password;
	}

	final ClientCore client;
	final Link request;
	final String userPath;
	final String password;

	@Override
	public void onSuccess(Link request, byte[][] response) {
		this.request.setListener(null);
        client.runWhenReady(new InvitationProcessor(this, userPath, password, response));
	}

	@Override
	public void onError(Link request, int errorCode, String errorText) {
		this.request.setListener(null);
	}
}
