/*
 * Timer listener bound to one contact: each tick posts a retryContact call for the stored name and
 * Contact through client.post, instead of retrying inside the timer callback. The tick time passed
 * to onTick is ignored.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import com.seldezo.core.TimerService;

public final class ContactRetryCallback implements TimerService.Listener {
   public final ClientCore client;
   public final String contactName;
   public final Contact contact;

   public ContactRetryCallback(ClientCore client, String contactName, Contact contact) {
      this.client = client;
      this.contactName = contactName;
      this.contact = contact;
   }

   @Override
   public final void onTick(long time) {
      ClientCore client = this.client;
      String contactName = this.contactName;
      Contact contact = this.contact;
      client.post(() -> client.retryContact(contactName, contact));
   }
}
