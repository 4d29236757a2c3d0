package com.seldezo.ui;

import android.view.View;

public final class InitialSetupClickListener implements View.OnClickListener {
    public InitialSetupClickListener(InitialSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        InitialSetupActivity activity = this.activity;
        // The keyboard is hidden before the QR scanner is launched in network mode.
        KeyboardUtils.hideKeyboard(activity);
        new QrCodeScanLauncher(activity).startScan(QRCodeCaptureActivity.CaptureMode.NETWORK);
    }

    public final InitialSetupActivity activity;
}
