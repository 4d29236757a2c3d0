/*
 * Timer listener that carries a fixed index; each tick posts handleInterval(index) through
 * client.post, so the client learns which interval fired from the index set at construction.
 */
package com.seldezo.client.core;

import com.seldezo.core.TimerService;

public final class IntervalCallback implements TimerService.Listener {
   public final ClientCore client;
   public final int index;

   public IntervalCallback(ClientCore client, int index) {
      this.client = client;
      this.index = index;
   }

   @Override
   public final void onTick(long time) {
      ClientCore client = this.client;
      int index = this.index;
      client.post(() -> client.handleInterval(index));
   }
}
