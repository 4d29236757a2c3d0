/*
 * Handles a click on the add-user screen. It hides the keyboard, then opens QR capture in ANY mode
 * with request code 11 when camera permission is held, or else asks for user authentication with a
 * QrPermissionListener for this activity.
 */
package com.seldezo.ui;

import android.view.View;

import com.seldezo.core.Permissions;

public final class AddUserClickListener implements View.OnClickListener {
   public final AddUserActivity activity;

   @Override
   public final void onClick(View view) {
      AddUserActivity activity = this.activity;
      KeyboardUtils.hideKeyboard(activity);
      if (Permissions.hasCameraPermission()) {
         activity.startActivityForResult(QRCodeCaptureActivity.createIntent(activity, QRCodeCaptureActivity.CaptureMode.ANY, "add_contact"), 11);
      } else {
         activity.requestUserAuthentication(false, 1, new QrPermissionListener(activity));
      }
   }

   public AddUserClickListener(AddUserActivity activity) {
      this.activity = activity;
   }
}
