/*
 * Runnable that shows the Strings error message for code 6, with no extra argument, as a toast
 * through ProfileActivity.showToast.
 */
package com.seldezo.ui;

import app.text2.Strings;

public final class ProfileErrorToast implements Runnable {
   public final ProfileActivity activity;
   public final Strings message;

   @Override
   public final void run() {
      ProfileActivity profileActivity = this.activity;
      profileActivity.showToast(this.message.getErrorMessage(6, null));
   }

   public ProfileErrorToast(ProfileActivity activity, Strings message) {
      this.activity = activity;
      this.message = message;
   }
}
