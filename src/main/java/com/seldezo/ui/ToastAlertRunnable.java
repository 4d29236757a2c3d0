package com.seldezo.ui;

import app.text.TextBuilders;

import com.seldezo.client.core.ClientCore;

public final class ToastAlertRunnable implements Runnable {
	public ToastAlertRunnable(MainActivityListener account, ClientCore client) {
		this.account = account;
		this.client = client;
	}

	@Override
	public final void run() {
		MainActivityListener params = account;
		ClientCore clientRef = client;
		// Only an active owner clears the client listener and then shows the toast. An inactive
		// owner leaves the listener in place.
		if (params.activity.hasDialog()) {
			clientRef.clearListener();
			TextBuilders.showToast("toast_alert_sent", params.activity);
		}
	}

	public final MainActivityListener account;
	public final ClientCore client;
}
