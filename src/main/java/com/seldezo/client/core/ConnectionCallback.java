/*
 * Reacts to a change notification by handing a reconnectNow call to client.post rather than
 * calling it directly inside onChanged.
 */
package com.seldezo.client.core;

import app.session.ChangeObserver;

public final class ConnectionCallback implements ChangeObserver {
   public final ClientCore client;

   public ConnectionCallback(ClientCore client) {
      this.client = client;
   }

   @Override
   public final void onChanged() {
      ClientCore client = this.client;
      client.post(() -> client.reconnectNow());
   }
}
