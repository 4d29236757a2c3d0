/*
 * Runnable that, only while the listener's activity has a dialog, clears the client's listener and
 * shows the toast_alert_sent toast; otherwise it does nothing.
 */
package com.seldezo.ui;

import app.text.TextBuilders;

import com.seldezo.client.core.ClientCore;

public final class ToastAlertRunnable implements Runnable {
	public ToastAlertRunnable(MainActivityListener listener, ClientCore client) {
		this.listener = listener;
		this.client = client;
	}

	@Override
	public final void run() {
		MainActivityListener listener = this.listener;
		ClientCore clientRef = client;
		if (listener.activity.hasDialog()) {
			clientRef.clearListener();
			TextBuilders.showToast("toast_alert_sent", listener.activity);
		}
	}

	public final MainActivityListener listener;
	public final ClientCore client;
}
