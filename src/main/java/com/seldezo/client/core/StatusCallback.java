/*
 * Responds to a setting change by posting applyImagesFlag through client.post rather than applying
 * it inside onChanged.
 */
package com.seldezo.client.core;

import settings.SettingObserver;

public final class StatusCallback implements SettingObserver {
   public final ClientCore client;

   public StatusCallback(ClientCore client) {
      this.client = client;
   }

   @Override
   public final void onChanged() {
      ClientCore client = this.client;
      client.post(() -> client.applyImagesFlag());
   }
}
