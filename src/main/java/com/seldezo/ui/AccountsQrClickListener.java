/*
 * Click handler on the accounts screen that starts a QR code scan in network capture mode through
 * a scan launcher bound to the activity.
 */
package com.seldezo.ui;

import android.view.View;

public final class AccountsQrClickListener implements View.OnClickListener {
   public final AccountsActivity activity;

   @Override
   public final void onClick(View view) {
      AccountsActivity accountsActivity = this.activity;
      (new QrCodeScanLauncher(accountsActivity)).startScan(QRCodeCaptureActivity.CaptureMode.NETWORK);
   }

   public AccountsQrClickListener(AccountsActivity activity) {
      this.activity = activity;
   }
}
