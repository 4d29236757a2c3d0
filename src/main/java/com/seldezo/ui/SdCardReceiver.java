/*
 * Tracks external storage availability for the service. A broadcast that leaves availability
 * unchanged is ignored. A change updates sdCardPresent, logs the insertion or removal, and, when a
 * client exists, schedules ClientCore.onStorageStateChanged through runWhenReady.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

class SdCardReceiver
extends BroadcastReceiver {
    final Svc service;

    SdCardReceiver(Svc svc) {
        super();
        this.service = svc;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean bl = ImageUtils.isExternalStorageAvailable();
        // Comparing with the stored flag filters out repeated broadcasts that report the same
        // state.
        if (bl == this.service.sdCardPresent) {
            return;
        }
        this.service.sdCardPresent = bl;
        if (this.service.sdCardPresent) {
            AppGlobals.getCoreSettings().logInfo("(SVC) SD card inserted");
        } else {
            AppGlobals.getCoreSettings().logInfo("(SVC) SD card removed");
        }
        ClientCore client = AppGlobals.getClient();
        if (client == null) {
            return;
        }
        client.runWhenReady(() -> ClientCore.onStorageStateChanged(client));
    }
}
