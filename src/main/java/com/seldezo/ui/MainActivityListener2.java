package com.seldezo.ui;

import android.app.Activity;

import settings.SettingObserver;

public final class MainActivityListener2 implements SettingObserver {
   public final MainTabsPanel owner;
   public final MainActivity activity;

   @Override
   public final void onChanged() {
      MainTabsPanel owner = this.owner;
      Activity activity = this.activity;
      // The refresh runs on the UI thread, not in the thread of the setting callback.
      activity.runOnUiThread(() -> MainTabsPanel.refresh(owner));
   }

   public MainActivityListener2(MainTabsPanel owner, MainActivity activity) {
      this.owner = owner;
      this.activity = activity;
   }
}
