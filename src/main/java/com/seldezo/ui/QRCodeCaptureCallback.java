/*
 * Receives credentials for a scanned QR code and returns them to whoever started the capture
 * activity, or shows an error text in that activity when fetching fails.
 */
package com.seldezo.ui;

import android.content.Intent;

import com.seldezo.client.core.CredentialsFetcher;
import com.seldezo.platform.AppGlobals;

class QRCodeCaptureCallback implements CredentialsFetcher.CredentialsListener {
   final QRCodeCaptureActivity activity;
   final String url;

   QRCodeCaptureCallback(QRCodeCaptureActivity activity, String url) {
      this.activity = activity;
      this.url = url;
   }

   @Override
   public void onCredentials(String network, String username, String password) {
      QRCodeCaptureActivity activity = this.activity;
      String url = this.url;
      int noResult = QRCodeCaptureActivity.NO_RESULT;
      // Set first, so the activity is flagged to finish even if building the result throws.
      activity.finishOnResume = true;

      try {
         Intent intent = new Intent();
         intent.putExtra("username", username);
         intent.putExtra("password", password);
         intent.putExtra("com.seldezo.networkUrl", url);
         // AccountsPanel.onActivityResult requires code 16 before it reads these three extras.
         activity.setResult(16, intent);
      } catch (Exception e) {
         ;
      }

      activity.finish();
   }

   @Override
   public void onError(int error) {
      String text;
      // Error 1 selects the invalid-sign-in text; every other code selects the generic failure
      // text.
      if (error != 1) {
         text = AppGlobals.getStrings().getString("qr_capture_failed_signin");
      } else {
         text = AppGlobals.getStrings().getString("qr_capture_invalid_signin");
      }

      QRCodeCaptureActivity.postResultText(this.activity, text);
   }
}
