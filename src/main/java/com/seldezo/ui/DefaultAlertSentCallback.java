package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;

import app.roster.Contact;
import app.text.TextBuilders;

/**
 * Told on the main thread that the default call alert went out. As for an alert from the contact
 * menu, only an active activity clears the client listener and then shows the sent toast.
 */
public final class DefaultAlertSentCallback implements Runnable {
	public final MainActivity activity;
	public final ClientCore client;
	public final Contact contact;

	public DefaultAlertSentCallback(MainActivity activity, ClientCore client, Contact contact) {
		this.activity = activity;
		this.client = client;
		this.contact = contact;
	}

	@Override
	public final void run() {
		if (activity.hasDialog()) {
			client.clearListener();
			TextBuilders.showToast("toast_alert_sent", activity);
		}
	}
}
