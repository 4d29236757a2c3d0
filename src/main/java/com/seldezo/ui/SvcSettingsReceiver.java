/*
 * A receiver for system setting broadcasts. Ringer-mode and interruption-filter changes make the
 * service refresh its ringer mode. Time and time-zone changes reset Clock's cached formats. Any
 * other action does nothing.
 */
package com.seldezo.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.device.Clock;

class SvcSettingsReceiver extends BroadcastReceiver {
    final Svc service;

    SvcSettingsReceiver(Svc service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each comparison calls equals on the constant, so a null action matches no branch instead
        // of throwing.
        if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
            service.updateRingerMode();
        } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            Clock.resetFormats();
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            Clock.resetFormats();
        } else if (NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED.equals(action)) {
            service.updateRingerMode();
        }
    }
}
