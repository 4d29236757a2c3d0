/*
 * Setting observer that, on each change, runs ContactListController.refresh for its controller on
 * the main activity's UI thread, whichever thread delivered the change.
 */
package com.seldezo.ui;

import android.app.Activity;

import settings.SettingObserver;

public final class MainActivityTask implements SettingObserver {
   public final ContactListController owner;
   public final MainActivity activity;

   @Override
   public final void onChanged() {
      ContactListController controller = this.owner;
      Activity target = this.activity;
      target.runOnUiThread(() -> ContactListController.refresh(controller));
   }

   public MainActivityTask(ContactListController owner, MainActivity activity) {
      this.owner = owner;
      this.activity = activity;
   }
}
