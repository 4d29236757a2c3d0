/*
 * Completes a notify attempt for one message once its outcome is known. On success it reports the
 * event and sets status 3 in the sink and the history. On failure it reports the event, records a
 * retry and may put the item back on the contact. If the contact is gone it sets status 1.
 */
package com.seldezo.client.core;

import app.device.Clock;
import app.history.HistoryManager;
import app.history.MessageItem;
import app.roster.Contact;

public final class NotifyTask implements Runnable {
   public final ClientCore client;
   public final HistoryManager history;
   public final String accountId;
   public final Contact contact;
   public final boolean notified;
   public final int messageType;
   public final String description;
   public final boolean outgoing;
   public final String messageId;
   public final MessageItem item;

   public NotifyTask(ClientCore client, HistoryManager history, String accountId, Contact contact, boolean notified, int messageType, String description, boolean outgoing, String messageId, MessageItem item) {
      this.client = client;
      this.history = history;
      this.accountId = accountId;
      this.contact = contact;
      this.notified = notified;
      this.messageType = messageType;
      this.description = description;
      this.outgoing = outgoing;
      this.messageId = messageId;
      this.item = item;
   }

   @Override
   public final void run() {
      ClientCore client = this.client;
      HistoryManager history = this.history;
      String accountId = this.accountId;
      Contact contact = this.contact;
      boolean notified = this.notified;
      int messageType = this.messageType;
      String description = this.description;
      boolean outgoing = this.outgoing;
      String messageId = this.messageId;
      MessageItem item = this.item;
      // Results for a history that is no longer the active session, or for a different account id,
      // are ignored.
      if (history == client.activeSession && accountId.equals(client.getAccountId())) {
         Contact found = client.contacts.find(contact);
         if (found != null && found.isValid()) {
            if (notified) {
               client.reportMessageEvent(messageType, description, "notified", outgoing, false);
               long time = Clock.getBaseTime();
               client.messageSink.updateStatus(found, messageId, 3, time);
               // History and item may be null; the sink is always updated, the history only when
               // both exist.
               if (history != null && item != null) {
                  history.updateStatus(item, 3, time);
               }
            } else {
               client.reportMessageEvent(messageType, description, "failed to notify", outgoing, true);
               // This updateStatus overload takes the connection flag in place of a status code
               // and time.
               client.messageSink.updateStatus(found, messageId, client.isConnected());
               if (history != null && item != null) {
                  history.updateRetry(item, client.isConnected());
                  // The item is put back only while connected and only if the contact already has
                  // queued messages, so a contact with an empty queue is not refilled here.
                  if (client.isConnected() && found.hasQueuedMessages()) {
                     found.addItem(item);
                  }
               }
            }
         } else {
            // No live match was found, so the status is recorded against the originally captured
            // contact.
            client.reportMessageEvent(messageType, description, "failed (contact not found)", outgoing, true);
            long time = Clock.getBaseTime();
            client.messageSink.updateStatus(contact, messageId, 1, time);
            if (history != null && item != null) {
               history.updateStatus(item, 1, time);
            }
         }
      }
   }
}
