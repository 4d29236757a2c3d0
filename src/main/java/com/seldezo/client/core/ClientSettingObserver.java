package com.seldezo.client.core;

import settings.SettingObserver;
import app.events.Event;

/**
 * Forwards every setting change to the core as event 62.
 */
public final class ClientSettingObserver implements SettingObserver {
   public final ClientCore core;

   @Override
   public final void onChanged() {
      this.core.postEvent(new Event(62));
   }

   public ClientSettingObserver(ClientCore core) {
      this.core = core;
   }
}
