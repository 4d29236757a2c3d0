/*
 * Setting observer that, on each change, refreshes the target menu dialog's list on the UI thread
 * of the activity held by the ProfileImageSender.
 */
package com.seldezo.ui;

import settings.SettingObserver;

public final class ListenerDispatchTask implements SettingObserver {
   public final ProfileImageSender owner;
   public final MenuDialog target;

   @Override
   public final void onChanged() {
      ProfileImageSender sender = this.owner;
      MenuDialog menu = this.target;
      sender.activity.runOnUiThread(menu::refreshList);
   }

   public ListenerDispatchTask(ProfileImageSender owner, MenuDialog target) {
      this.owner = owner;
      this.target = target;
   }
}
