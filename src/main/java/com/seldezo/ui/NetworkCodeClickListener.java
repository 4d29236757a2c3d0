/*
 * On each click, starts a QR code scan in NETWORK capture mode through a new QrCodeScanLauncher
 * for the stored activity.
 */
package com.seldezo.ui;

import android.view.View;

public final class NetworkCodeClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public NetworkCodeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        new QrCodeScanLauncher(activity).startScan(QRCodeCaptureActivity.CaptureMode.NETWORK);
    }
}
