/*
 * Turns client state callbacks into work posted to the application with no delay. An error code
 * leads to a ToastAlertRunnable for the client, and an active change leads to a CallAlertRunnable
 * for the contact. Neither the error code nor the active flag is passed on.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.StateListener;

import app.roster.Contact;

/* package */ class MainActivityListener implements StateListener {
    final MainActivity activity;
    final ClientCore client;
    final Contact contact;

    MainActivityListener(MainActivity activity, ClientCore client, Contact contact) {
        this.activity = activity;
        this.client = client;
        this.contact = contact;
    }

    @Override
    public void onErrorCode(int errno) {
        SeldezoBaseApplication.getInstance().submitDelayed(new ToastAlertRunnable(this, client), 0);
    }

    @Override
    public void onActiveChanged(boolean active) {
        SeldezoBaseApplication.getInstance().submitDelayed(new CallAlertRunnable(this, contact), 0);
    }
}
