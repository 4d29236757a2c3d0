package com.seldezo.client.core;

import app.history.HistoryManager;
import app.history.MessageItem;
import app.roster.Contact;
import app.session.ObjectArrayList;
import com.seldezo.client.core.packet.StatusFilter;

/**
 * Refreshes contact statuses from a batch of updates. It posts at most one status event per batch.
 */
public final class UpdateStateTask implements Runnable {
   public final ObjectArrayList list;
   public final ClientCore.ClientListener owner;
   public final HistoryManager session;

   @Override
   public final void run() {
      ClientCore.ClientListener owner = this.owner;
      HistoryManager session = this.session;
      ObjectArrayList list = this.list;
      // Results from a session that is no longer active are dropped.
      if (owner.clientCore.activeSession == session) {
         ObjectArrayList contacts = owner.clientCore.contacts.getItems();
         boolean changed;
         synchronized (contacts) {
            changed = false;
            for (int i = 0; i < contacts.size(); i++) {
               // Uses |= so every contact is refreshed even after one has already changed.
               changed |= ((Contact)contacts.get(i)).refreshStatus();
            }
         }

         for (int i = 0; i < list.size(); i++) {
            MessageItem item = (MessageItem)list.get(i);
            if (item.isContactUpdate()) {
               Contact contact = (Contact)item.findContact(owner.clientCore.contacts);
               if (contact != null) {
                  // The non-short-circuit | makes sure applyUpdate runs for every matching item.
                  changed = contact.applyUpdate(item) | changed;
               }
            }
         }

         if (changed) {
            ClientCore client = owner.clientCore;
            client.postEvent(new StatusFilter(true, true, false, client.connectionState.getState()));
         }
      }
   }

   public UpdateStateTask(ClientCore.ClientListener owner, HistoryManager session, ObjectArrayList list) {
      this.owner = owner;
      this.session = session;
      this.list = list;
   }
}
