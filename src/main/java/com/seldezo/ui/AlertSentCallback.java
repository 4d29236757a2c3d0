package com.seldezo.ui;

import app.roster.Contact;
import app.text.TextBuilders;

/**
 * Told on the main thread that a call alert to a user went out: while the activity is active, it
 * shows the sent toast.
 */
public final class AlertSentCallback implements Runnable {
	public final MainActivity activity;
	public final Contact contact;

	public AlertSentCallback(MainActivity activity, Contact contact) {
		this.activity = activity;
		this.contact = contact;
	}

	@Override
	public final void run() {
		if (activity.hasDialog()) {
			TextBuilders.showToast("toast_alert_sent", activity);
		}
	}
}
