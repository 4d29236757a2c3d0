package com.seldezo.client.core;

import app.history.ContactItem;
import app.history.HistoryManager;
import app.roster.User;

/**
 * Deferred call to ClientCore.onChannelMessageSent. The constructor takes its arguments in a
 * different order from that call, so check each field by name when editing.
 */
public final class SendMessageTask implements Runnable {
   public final ClientCore owner;
   public final User info;
   public final HistoryManager session;
   public final String name;
   public final String to;
   public final boolean urgent;
   public final CallAlertRequest contact;
   public final boolean silent;
   public final ContactItem route;
   public final StateListener options;

   @Override
   public final void run() {
      this.owner.onChannelMessageSent(this.route, this.session, this.to, this.info, this.contact, this.name, this.silent, this.urgent, this.options);
   }

   public SendMessageTask(final ClientCore owner, final ContactItem route, final HistoryManager session, final String to, final User info, final CallAlertRequest contact, final String name, final boolean silent, final boolean urgent, final StateListener options) {
      this.owner = owner;
      this.route = route;
      this.session = session;
      this.to = to;
      this.info = info;
      this.contact = contact;
      this.name = name;
      this.silent = silent;
      this.urgent = urgent;
      this.options = options;
   }
}
