/*
 * Runnable that shows the toast_location_send_sign_in message with the contact's display name in
 * place of %name%, then finishes the send-location activity.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import app.roster.Contact;
import app.text2.Strings;

public final class SendLocationSignInToast implements Runnable {
   public final SendLocationActivity activity;
   public final Contact contact;

   @Override
   public final void run() {
      SendLocationActivity sendActivity = this.activity;
      Contact target = this.contact;
      Strings strings = AppGlobals.getNetworkFactory();
      // String.replace swaps every %name% occurrence as literal text, not as a pattern.
      sendActivity.showToast(strings.getString("toast_location_send_sign_in").replace("%name%", target.getDisplayName()));
      sendActivity.finish();
   }

   public SendLocationSignInToast(SendLocationActivity activity, Contact contact) {
      this.activity = activity;
      this.contact = contact;
   }
}
