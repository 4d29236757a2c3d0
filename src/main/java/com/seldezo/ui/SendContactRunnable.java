/*
 * When run, casts the contact to User, so any other contact type throws ClassCastException. It
 * then calls requestUserAction with an empty string, true and a MainActivityListener built from
 * the same activity, client and contact.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;

import app.roster.Contact;
import app.roster.User;

public final class SendContactRunnable implements Runnable {
   public final MainActivity activity;
   public final ClientCore client;
   public final Contact contact;
   @Override
   public final void run() {
      MainActivity activity = this.activity;
      ClientCore client = this.client;
      Contact contact = this.contact;
      client.requestUserAction((User) contact, "", new MainActivityListener(activity, client, contact), true);
   }

   public SendContactRunnable(MainActivity activity, ClientCore client, Contact contact) {
      this.activity = activity;
      this.client = client;
      this.contact = contact;
   }
}
