/*
 * Runnable that opens the send-alert screen for a contact from the main activity. It acts only
 * while the activity reports it has a dialog; otherwise the run does nothing.
 */
package com.seldezo.ui;

import android.content.Intent;

import app.roster.Contact;

public final class SendAlertRunnable implements Runnable {
    /**
     * The contact must not be null, because run reads its id whenever the activity has a dialog.
     */
    public SendAlertRunnable(MainActivity activity, Contact contact) {
        this.activity = activity;
        this.contact = contact;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Contact contact = this.contact;
        if (activity.hasDialog()) {
            Intent intent = new Intent(activity, SendAlertActivity.class);
            // Only the contact id is passed, under the "com.seldezo.id" extra.
            intent.putExtra("com.seldezo.id", contact.getId());
            activity.startActivity(intent);
        }
    }

    public final MainActivity activity;
    public final Contact contact;
}
