/*
 * A completion callback that clears GalleryActivity.savingToContact and calls refreshStatus on
 * both success and error. The error reason is not used.
 */
package com.seldezo.ui;

import com.seldezo.client.core.AbuseReportSender;
import com.seldezo.client.core.ClientCore;

class GalleryUploadCallback extends AbuseReportSender {
    GalleryUploadCallback(GalleryActivity activity, ClientCore client) {
        super(client);
        this.activity = activity;
    }

    @Override
    public void onError(String reason) {
        // The flag is cleared before refreshStatus, so the refresh sees the save as finished.
        activity.savingToContact = false;
        activity.refreshStatus();
    }

    @Override
    public void onSuccess() {
        activity.savingToContact = false;
        activity.refreshStatus();
    }

    final GalleryActivity activity;
}
