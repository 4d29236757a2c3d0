package com.seldezo.client.core;

import app.history.HistoryManager;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

/**
 * Timer listener for one history session. Timeouts go to the owning client listener together with
 * that session.
 */
public final class ProgressListener implements Session.Listener {
   public final HistoryManager session;
   public final ClientCore.ClientListener owner;

   public ProgressListener(ClientCore.ClientListener owner, HistoryManager session) {
      this.owner = owner;
      this.session = session;
   }

   @Override
   public final void handleTimer(long id) {
      this.owner.onSessionTimer(this.session, id);
   }

   @Override
   public void onTimer(long id) {
      EventDispatcher.dispatch(this, id);
   }
}
