package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

/**
 * Runnable that shows a toast on the main activity, using the text stored under the
 * "delete_channel_error" key in the network factory's strings.
 */
public final class DeleteChannelErrorTask implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        activity.showToast(AppGlobals.getNetworkFactory().getString("delete_channel_error"));
    }

    public DeleteChannelErrorTask(MainActivity activity) {
        this.activity = activity;
    }
}
