package com.seldezo.client.core;

import settings.SettingObserver;

/**
 * Any setting change posts applyImagesFlag to the client.
 */
public final class StatusCallback implements SettingObserver {
   public final Client client;

   public StatusCallback(Client client) {
      this.client = client;
   }

   @Override
   public final void onSettingChanged() {
      Client client = this.client;
      client.post(() -> client.applyImagesFlag());
   }
}
