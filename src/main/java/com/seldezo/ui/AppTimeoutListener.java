/*
 * Adapts EventDispatcher callbacks to the application. A timeout value goes to
 * scheduleNetworkTimeout, and timer events go to Session.onTimerEvent together with this listener.
 */
package com.seldezo.ui;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

public final class AppTimeoutListener implements EventDispatcher.Listener {
   public final SeldezoBaseApplication app;

   public AppTimeoutListener(SeldezoBaseApplication app) {
      this.app = app;
   }

   @Override
   public final void onTimeout(long value) {
      this.app.scheduleNetworkTimeout(value);
   }

   @Override
   public void onTimerEvent(long value) {
      Session.onTimerEvent(this, value);
   }
}
