/*
 * A permission-result callback. When it was built with handleDenial, the activity reports
 * hasDialog() and the details panel is active, it checks the record-audio permission again and
 * shows the microphone error if the permission is still missing.
 */
package com.seldezo.ui;

import com.seldezo.core.Permissions;

public final class ReconnectListener implements Permissions.PermissionCallback {
    public final DetailsView panel;

    public final boolean handleDenial;

    public final MainActivity activity;

    public ReconnectListener(DetailsView panel, boolean handleDenial, MainActivity activity) {
        this.panel = panel;
        this.handleDenial = handleDenial;
        this.activity = activity;
    }

    @Override
    public final void onPermissionResult(int requestedFlags, int deniedFlags) {
        DetailsView panel = this.panel;
        boolean handleDenial = this.handleDenial;
        MainActivity activity = this.activity;
        // The result flags are not read. The current permission state decides the outcome, not
        // deniedFlags.
        if (handleDenial && activity.hasDialog() && panel.active) {
            if (!Permissions.hasRecordAudioPermission()) {
                activity.showMicPermissionError();
            }
        }
    }
}
