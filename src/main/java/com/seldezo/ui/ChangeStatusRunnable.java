/*
 * Shows the change-status menu on the main activity, but only when the activity can host a dialog,
 * no second dialog is showing and multi-login is off; otherwise it does nothing. The dialog is
 * kept in activity.currentDialog2, its negative button opens the status-message editor, and its
 * positive button dismisses the menu.
 */
package com.seldezo.ui;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

public final class ChangeStatusRunnable implements Runnable {
   public final MainActivity activity;
   public final ClientCore client;

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      ClientCore client = this.client;
      if(activity.hasDialog() && !activity.isDialogShowing2() && !client.isMultiLoginEnabled()) {
         // The flags and int array are passed to MainStatusMenu as given.
         MainStatusMenu menu = new MainStatusMenu(activity, true, true, true, true, client, new int[]{2, 2, 3, 0});
         Strings strings = AppGlobals.getStrings();
         activity.currentDialog2 = menu.createMenuDialog(activity, strings.getString("menu_change_status"), R.layout.menu_check);
         menu.setNegativeButton(strings.getString("menu_change_message"), new ShowEditTextDialogClickListener(activity, menu));
         menu.setPositiveButton(strings.getString("button_cancel"), new MenuDismissClickListener(menu));
         menu.showDialog();
         // Changing the status message needs a connected, idle client
         menu.setNegativeEnabled(client.isOnline() && !client.isBusy());
         ListViews.tagDialogView(menu.alertDialog, true);
      }
   }

   public ChangeStatusRunnable(MainActivity activity, ClientCore client) {
      this.activity = activity;
      this.client = client;
   }
}
