/*
 * A receiver that passes each intent to the service's handleCommand. While Svc.keepAlive is set,
 * it instead queues a copy of the intent in service.pendingCommands.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

class SvcIntentReceiver extends BroadcastReceiver {
    final Svc service;

    SvcIntentReceiver(Svc service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (Svc.keepAlive) {
            if (service.pendingCommands == null) {
                // The queue is created the first time an intent has to be stored.
                service.pendingCommands = new ArrayList<>();
            }
            // A new Intent is stored rather than the received object, so later changes to the
            // broadcast's intent do not reach the queued entry.
            service.pendingCommands.add(new Intent(intent));
        } else {
            service.handleCommand(intent);
        }
    }
}
