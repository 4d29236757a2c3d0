/*
 * Opens the QR capture activity in the given mode, first making sure camera permission is held. If
 * permission is missing, it asks through requestUserAuthentication. The callback then launches the
 * scanner or shows a permission-error toast, but only while activity.hasDialog() is true. Launch
 * failures are logged rather than thrown.
 */
package com.seldezo.ui;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.Permissions;
import com.seldezo.platform.App;

public class QrCodeScanLauncher {
    QrCodeScanLauncher(SeldezoActivity activity) {
        this.activity = activity;
    }

    private void launchScanner(QRCodeCaptureActivity.CaptureMode mode) {
        try {
            // The scan result comes back to the activity's onActivityResult with request code 11.
            activity.startActivityForResult(QRCodeCaptureActivity.createIntent(activity, mode, "sign_on"), 11);
        } catch (Throwable ex) {
            LogKt.logError("(ASO) Failed to launch QR scanner", ex);
        }
    }

    void startScan(QRCodeCaptureActivity.CaptureMode mode) {
        if (Permissions.hasCameraPermission()) {
            launchScanner(mode);
            return;
        }

        activity.requestUserAuthentication(false, 1, (grantedPermissions, deniedPermissions) -> {
            // Permission is checked again here rather than trusting the granted list passed to the
            // callback.
            if (Permissions.hasCameraPermission()) {
                if (activity.hasDialog()) {
                    launchScanner(mode);
                }
                return;
            }
            if (activity.hasDialog()) {
                activity.showToast(App.getNetworkFactory().getString("toast_qrcode_permission_error"));
            }
        });
    }

    private final SeldezoActivity activity;
}
