package com.seldezo.ui;

import android.view.View;

public final class InitialSetupClickListener implements View.OnClickListener {
    public InitialSetupClickListener(InitialSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        InitialSetupActivity activity = this.activity;
        // The activity is prepared before the QR scanner is launched in network mode.
        ActivityHelper.prepare(activity);
        new QRCodeCaptureLauncher(activity).launch(QRCodeCaptureActivity.Mode.NETWORK);
    }

    public final InitialSetupActivity activity;
}
