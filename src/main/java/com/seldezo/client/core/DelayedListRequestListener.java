/*
 * Timer callback that carries two strings and an item list. When the timer fires, it passes
 * completeDelayedListRequest to the core's executeTask instead of calling it inside onTimer.
 */
package com.seldezo.client.core;

import com.seldezo.core.TimerHandler;

import app.session.ObjectArrayList;

public final class DelayedListRequestListener implements TimerHandler.Listener {
   public final ClientCore core;
   public final String first;
   public final String second;
   public final ObjectArrayList items;

   @Override
   public final void onTimer(long id) {
      // The fields are copied to locals so the lambda captures fixed values. The timer id passed
      // in is not used.
      ClientCore core = this.core;
      String first = this.first;
      String second = this.second;
      ObjectArrayList items = this.items;
      core.executeTask(() -> core.completeDelayedListRequest(first, second, items));
   }

   public DelayedListRequestListener(ClientCore core, String first, String second, ObjectArrayList items) {
      this.core = core;
      this.first = first;
      this.second = second;
      this.items = items;
   }
}
