package com.seldezo.client.core;

import app.session.ChangeObserver;

/**
 * Any observed change posts reconnectNow to the client.
 */
public final class ConnectionCallback implements ChangeObserver {
   public final Client client;

   public ConnectionCallback(Client client) {
      this.client = client;
   }

   @Override
   public final void onChanged() {
      Client client = this.client;
      client.post(() -> client.reconnectNow());
   }
}
