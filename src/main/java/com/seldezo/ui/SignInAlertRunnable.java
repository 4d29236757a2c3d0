/*
 * Shows a toast on the activity built from the toast_alert_send_sign_in string, with every %name%
 * replaced by the value of getContactDisplayNameOrEmpty for the contact.
 */
package com.seldezo.ui;

import app.roster.Contact;
import com.seldezo.platform.App;

public final class SignInAlertRunnable implements Runnable {
    public final MainActivity activity;
    public final Contact contact;

    public SignInAlertRunnable(MainActivity activity, Contact contact) {
        this.activity = activity;
        this.contact = contact;
    }

    @Override
    public final void run() {
        activity.showToast(App.getNetworkFactory().getString("toast_alert_send_sign_in").replace("%name%", ContactNames.getContactDisplayNameOrEmpty(contact)));
    }
}
