/*
 * Forwards each received broadcast intent to TaskScheduler.onAlarmIntent, dropping it while
 * Svc.isCreated() reports false.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldezo.platform.TaskScheduler;

public class PowerManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Svc.isCreated()) {
            TaskScheduler.getInstance().onAlarmIntent(intent);
        }
    }
}
