/*
 * Finishes handling one queued outgoing message after its data has been read from disk. It first
 * checks that the history and channel captured before the read are still the client's current
 * ones, and does nothing otherwise. Then, depending on whether the contact still exists, whether
 * data came back, whether the client is connected and whether the contact can be sent to, it hands
 * the message to talkState.startOutgoing, puts it back on the contact, records a retry, or marks a
 * failure status. Most branches end by calling processQueue so the queue keeps moving.
 */
package com.seldezo.client.core;

import app.device.Clock;
import app.history.HistoryManager;
import app.history.QueuedMessage;
import app.roster.Contact;

import java.util.List;

public final class DiskReadTask implements Runnable {
   public final PacketListener owner;
   public final HistoryManager history;
   public final String accountId;
   public final Contact contact;
   public final List data;
   public final String messageId;
   public final QueuedMessage message;
   public final byte[] payload;
   public final int payloadOffset;

   public DiskReadTask(PacketListener owner, HistoryManager history, String accountId, Contact contact, List data, String messageId, QueuedMessage message, byte[] payload, int payloadOffset) {
      this.owner = owner;
      this.history = history;
      this.accountId = accountId;
      this.contact = contact;
      this.data = data;
      this.messageId = messageId;
      this.message = message;
      this.payload = payload;
      this.payloadOffset = payloadOffset;
   }

   @Override
   public final void run() {
      PacketListener owner = this.owner;
      HistoryManager history = this.history;
      String accountId = this.accountId;
      Contact contact = this.contact;
      List data = this.data;
      String messageId = this.messageId;
      QueuedMessage message = this.message;
      byte[] payload = this.payload;
      int payloadOffset = this.payloadOffset;
      // Stale results are dropped: if the active session or channel changed while the read ran,
      // nothing is updated and the queue is not pumped.
      if (history == owner.client.activeSession && accountId.equals(owner.client.getChannelName())) {
         Contact found = owner.client.contacts.find(contact);
         if (found != null && found.isValid()) {
            if (data != null && !data.isEmpty()) {
               if (owner.client.isConnected()) {
                  if (contact.isSendable()) {
                     owner.client.sendDiagnostic(messageId, "read data from disk", true, false);
                     // If startOutgoing refuses the message, it is put back for retry and the queue
                     // is pumped so the next item can go.
                     if (!owner.client.talkState.startOutgoing(found, message, payload, payloadOffset, data, new ResetHandler(owner, history, accountId))) {
                        owner.client.messageSink.incrementRetry(contact, messageId, owner.client.isConnected());
                        history.updateRetry(message, owner.client.isConnected());
                        owner.client.processQueue();
                     }
                  } else {
                     // The contact cannot be sent to right now, so the message goes back onto the
                     // contact's own queue and the next item is tried.
                     contact.addItem(message);
                     owner.client.processQueue();
                  }
               } else {
                  // While disconnected the retry is recorded with false, and processQueue is not
                  // called, so the queue is not pumped from this branch.
                  owner.client.messageSink.incrementRetry(contact, messageId, false);
                  history.updateRetry(message, false);
               }
            } else {
               // Reached when the read returned null or an empty list; the message gets status 5
               // in both the sink and the history, with the same timestamp for both.
               owner.client.sendDiagnostic(messageId, "failed to read data from disk", true, true);
               long time = Clock.getBaseTime();
               owner.client.messageSink.updateStatus(contact, messageId, 5, time);
               history.updateStatus(message, 5, time);
               owner.client.processQueue();
            }
         } else {
            // The contact is gone or invalid, so the sink looks up the contact from the message
            // itself, and status 1 is recorded with one shared timestamp.
            owner.client.sendDiagnostic(messageId, "failed (contact not found)", true, true);
            long time = Clock.getBaseTime();
            owner.client.messageSink.updateStatus(owner.client.messageSink.findContactFor(message), messageId, 1, time);
            history.updateStatus(message, 1, time);
            owner.client.processQueue();
         }
      }
   }
}
