/*
 * Runnable that shows the toast_location_failed text as a toast. In that text, the %user%
 * placeholder is replaced by the contact's display name and styled as a link.
 */
package com.seldezo.ui;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.roster.Contact;
import app.text2.Strings;

public final class LocationFailedToast implements Runnable {
   public final Contact contact;

   @Override
   public final void run() {
      Contact target = this.contact;
      Strings strings = AppGlobals.getNetworkFactory();
      String message = strings.getString("toast_location_failed");
      String placeholder = "%user%";
      boolean lightTheme = AppGlobals.config.getLightTheme().getValue().booleanValue();
      int linkStyle;
      // The link style follows the app's light-theme setting: light theme uses the white link
      // style, otherwise the black one is used.
      if (lightTheme) {
         linkStyle = R.style.TextStyle_White_Link;
      } else {
         linkStyle = R.style.TextStyle_Black_Link;
      }

      Svc.showToast(ListViews.highlightSubstring(message, placeholder, ContactNames.getContactDisplayNameOrEmpty(target), linkStyle), null);
   }

   public LocationFailedToast(Contact contact) {
      this.contact = contact;
   }
}
