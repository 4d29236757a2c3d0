/*
 * Carries an activity, a client and a contact so that, when run on any thread, it posts a
 * ContactUpdateRunnable built from the client and contact onto the activity's UI thread; the
 * activity is used only for that hop.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;

import app.roster.Contact;

public final class ContactActivityRunnable implements Runnable {

     public ContactActivityRunnable(MainActivity activity, ClientCore client, Contact contact) {
          this.activity = activity;
          this.client = client;
          this.contact = contact;
     }

     @Override
     public final void run() {
          MainActivity activity = this.activity;
          ClientCore client = this.client;
          Contact contact = this.contact;
          activity.runOnUiThread(new ContactUpdateRunnable(client, contact));
     }

     public final MainActivity activity;
     public final ClientCore client;
     public final Contact contact;
}
