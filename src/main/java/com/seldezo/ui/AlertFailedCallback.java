package com.seldezo.ui;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.roster.Contact;
import app.text2.Strings;

/**
 * Told on the main thread that a call alert to a user failed. While the activity is in the
 * foreground, the failure toast names the contact in the link style; otherwise it is dropped.
 */
public final class AlertFailedCallback implements Runnable {
	public final MainActivity activity;
	public final Contact user;

	public AlertFailedCallback(MainActivity activity, Contact user) {
		this.activity = activity;
		this.user = user;
	}

	@Override
	public final void run() {
		if (activity.isForeground()) {
			Strings network = AppGlobals.getNetworkFactory();
			int style = activity.isLightTheme() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link;
			CharSequence text = ListViews.highlightSubstring(network.getString("toast_call_alert_failed"), "%user%",
					ContactNames.getContactDisplayNameOrEmpty(user), style);
			activity.showToast(text);
		}
	}
}
