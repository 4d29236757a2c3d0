/*
 * Timer callback that, when fired, passes completeDelayedRequest with its two stored strings to
 * the core's executeTask.
 */
package com.seldezo.client.core;

import com.seldezo.core.TimerHandler;

public final class DelayedRequestListener implements TimerHandler.Listener {
   public final ClientCore core;
   public final String first;
   public final String second;

   @Override
   public final void onTimer(long id) {
      ClientCore core = this.core;
      String first = this.first;
      String second = this.second;
      // The timer id is ignored. Only the two strings captured at construction reach the core.
      core.executeTask(() -> core.completeDelayedRequest(first, second));
   }

   public DelayedRequestListener(ClientCore core, String first, String second) {
      this.core = core;
      this.first = first;
      this.second = second;
   }
}
