/*
 * Setting observer that, on each change, runs the gallery's refreshMenu through runOnUiThread, so
 * the menu is refreshed on the UI thread whichever thread reports the change.
 */
package com.seldezo.ui;

import settings.SettingObserver;

public final class GalleryUiTask implements SettingObserver {
   public final GalleryActivity activity;

   @Override
   public final void onChanged() {
      GalleryActivity gallery = this.activity;
      gallery.runOnUiThread(() -> gallery.refreshMenu());
   }

   public GalleryUiTask(GalleryActivity activity) {
      this.activity = activity;
   }
}
