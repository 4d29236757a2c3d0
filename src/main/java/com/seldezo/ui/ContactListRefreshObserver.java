package com.seldezo.ui;

import android.app.Activity;

import settings.SettingObserver;

public final class ContactListRefreshObserver implements SettingObserver {
   public final ContactListController owner;
   public final MainActivity activity;

   @Override
   public final void onChanged() {
      ContactListController owner = this.owner;
      Activity activity = this.activity;
      // The refresh runs on the UI thread, not in the thread of the setting callback.
      activity.runOnUiThread(() -> ContactListController.refresh(owner));
   }

   public ContactListRefreshObserver(ContactListController owner, MainActivity activity) {
      this.owner = owner;
      this.activity = activity;
   }
}
