package com.seldezo.client.core;

import app.history.HistoryManager;
import app.history.MessageItem;

public final class ProcessUpdateTask implements Runnable {
   public final ClientCore.ClientListener owner;
   public final HistoryManager session;
   public final MessageItem update;

   @Override
   public final void run() {
      ClientCore.ClientListener owner = this.owner;
      HistoryManager session = this.session;
      MessageItem update = this.update;
      // Drops updates from a history session that is no longer the active one.
      if (owner.clientCore.activeSession == session) {
         ClientCore.dispatchEvent(owner.clientCore, update);
      }

   }

   public ProcessUpdateTask(ClientCore.ClientListener owner, HistoryManager session, MessageItem update) {
      this.owner = owner;
      this.session = session;
      this.update = update;
   }
}
