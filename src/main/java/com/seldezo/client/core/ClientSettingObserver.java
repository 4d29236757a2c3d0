package com.seldezo.client.core;

import settings.SettingObserver;
import app.common.generated.outline.Outlines;

/**
 * Forwards every setting change to the core through Outlines.notifyCore.
 */
public final class ClientSettingObserver implements SettingObserver {
   public final ClientCore core;

   @Override
   public final void onChanged() {
      Outlines.notifyCore(62, this.core);
   }

   public ClientSettingObserver(ClientCore core) {
      this.core = core;
   }
}
