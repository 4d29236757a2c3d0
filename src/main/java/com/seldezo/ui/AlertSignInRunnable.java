/*
 * Runnable that shows a toast on the main activity announcing a sign-in alert for one contact.
 */
package com.seldezo.ui;

import app.roster.Contact;

import com.seldezo.platform.AppGlobals;

public final class AlertSignInRunnable implements Runnable
{
	/**
	 * The runnable implementation
	 */
	@Override
	public final void run()
	{
		// The contact's display name, or an empty string when it has none, replaces every %name%
		// placeholder in the localized toast text.
		this.activity.showToast(AppGlobals.getNetworkFactory().getString("toast_alert_send_sign_in").replace("%name%", ContactNames.getContactDisplayNameOrEmpty(this.contact)));
	}
	
	public AlertSignInRunnable(MainActivity activity, Contact contact)
	{
		this.activity = activity;
		this.contact = contact;
	}
	
	public final MainActivity activity;
	public final Contact contact;
}
