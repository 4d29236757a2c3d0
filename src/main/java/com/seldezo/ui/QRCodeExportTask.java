/*
 * Background job that saves the activity's QR code bitmap, stamped with the current time, and then
 * posts a toast saying whether it worked. Any throwable from saving, or an empty result, counts as
 * a failure and is logged as a warning.
 */
package com.seldezo.ui;

import com.seldezo.client.core.LogKt;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import app.device.BackgroundTask;
import app.text.TextBuilders;
import app.text2.Strings;

class QRCodeExportTask extends BackgroundTask {

    QRCodeExportTask(QRCodeDisplayActivity activity, String name) {
        super(name);
        this.activity = activity;
    }

    final QRCodeDisplayActivity activity;

    @Override
    protected void doWork() {
        String error = null;
        try {
            String result = ImageUtils.saveBitmap(activity, activity.bitmap, System.currentTimeMillis());
            if (!ImageUtils.isEmpty(result)) {
                LogKt.logVerbose("(QR) Exported image file (" + result + ")");
            } else {
                error = "file export returned empty url";
            }
        } catch (Throwable ex) {
            // The throwable's detail becomes the error text, so a failure that throws and a
            // failure with an empty result share one logging path.
            error = TextBuilders.appendErrorDetail(ex, new StringBuilder(), "; ");
        }
        Strings strings = AppGlobals.getNetworkFactory();
        String toast;
        if (error != null) {
            LogKt.logWarning("(QR) Failed to export an image (" + error + ")");
            toast = strings.getString("toast_image_save_failure");
        } else {
            toast = strings.getString("toast_image_save_success");
        }
        // The toast is posted to the application with zero delay instead of being shown from the
        // background work.
        SeldezoBaseApplication.getInstance().postDelayedRunnable(new ShowToastRunnable(this, toast), 0);
    }
}
