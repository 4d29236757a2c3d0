/*
 * Runnable that builds and shows the send-location confirmation dialog. While hasDialog returns
 * true, it creates a SendLocationCloseHandler and gives it a message with the contact's name
 * highlighted in place of %name%, an optional ic_location icon, a title, and Send and Cancel
 * buttons, then shows it. The created dialog is stored in currentDialog2. Send goes to
 * onConfirmClicked, and Cancel goes to a CloseDialogListener.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;

import com.lanrinex.pocid.R;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;

import app.roster.Contact;
import app.text2.Strings;

public final class ShowSendLocationTask implements Runnable {
   public final SendLocationActivity activity;
   public final Contact contact;

   @Override
   public final void run() {
      SendLocationActivity destination = this.activity;
      Contact active = this.contact;
      if (destination.hasDialog()) {
         BaseDialog hScreen = new SendLocationCloseHandler(destination, true, true, true);
         Strings hDeviceAccess = AppGlobals.getNetworkFactory();
         String confirmText = hDeviceAccess.getString("send_location_confirm");
         String placeholder = "%name%";
         String contactName = ContactNames.getContactDisplayNameOrEmpty(active);
         int linkStyle;
         // The link style follows the activity's theme: white on light theme, black otherwise.
         if (destination.isLightTheme()) {
            linkStyle = R.style.TextStyle_White_Link;
         } else {
            linkStyle = R.style.TextStyle_Black_Link;
         }

         hScreen.setMessage(ListViews.highlightSubstring(confirmText, placeholder, contactName, linkStyle));
         Drawable icon = IconHelper.loadDrawable("ic_location");
         if (icon != null) {
            // A drawable needs bounds before it can be drawn, so its intrinsic size is used; a
            // null icon is still passed on to setIcon.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
         }

         hScreen.setIcon(icon);
         destination.currentDialog2 = hScreen.createDialogWithView(destination, hDeviceAccess.getString("send_location_title"), null, false);
         hScreen.setPositiveButton(hDeviceAccess.getString("button_send"), (dialog, which) -> {
            destination.onConfirmClicked(dialog, which);
         });
         hScreen.setNegativeButton(hDeviceAccess.getString("button_cancel"), new CloseDialogListener(destination));
         hScreen.showDialog();
      }
   }

   public ShowSendLocationTask(SendLocationActivity activity, Contact contact) {
      this.activity = activity;
      this.contact = contact;
   }
}
