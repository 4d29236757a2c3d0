/*
 * Permission callback for adding a contact by QR code. It ignores the code and result values and
 * checks camera permission itself. With permission it opens QR capture in ANY mode, tagged
 * add_contact, for request code 11; without permission it shows a permission error toast.
 */
package com.seldezo.ui;

import com.seldezo.core.Permissions;
import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

public final class QrPermissionListener implements Permissions.PermissionCallback {
   public final AddUserActivity activity;

   @Override
   public final void onPermissionResult(int code, int result) {
      AddUserActivity addUserActivity = this.activity;
      if (Permissions.hasCameraPermission()) {
         // Either branch acts only while hasDialog returns true for the activity.
         if (addUserActivity.hasDialog()) {
            addUserActivity.startActivityForResult(QRCodeCaptureActivity.createIntent(addUserActivity, QRCodeCaptureActivity.CaptureMode.ANY, "add_contact"), 11);
         }
      } else if (addUserActivity.hasDialog()) {
         Strings strings = AppGlobals.getNetworkFactory();
         addUserActivity.showToast(strings.getString("toast_qrcode_permission_error"));
      }
   }

   public QrPermissionListener(AddUserActivity activity) {
      this.activity = activity;
   }
}
