/*
 * On each connectivity broadcast, tells the application whether it arrived within 5000 ms of the
 * service's connectedAt time. It then clears connectedAt, so only the first broadcast after a
 * connection can count as recent.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

class ServiceNetworkReceiver
extends BroadcastReceiver {
    final Svc service;

    ServiceNetworkReceiver(Svc svc) {
        super();
        this.service = svc;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
        long l10 = this.service.connectedAt;
        boolean bl = true;
        // A connectedAt of zero always gives false. For example, connectedAt 10000 and
        // elapsedRealtime 14000 differ by 4000, which gives true.
        boolean bl2 = l10 != 0L && SystemClock.elapsedRealtime() - this.service.connectedAt <= 5000L ? bl : false;
        application.onConnectivityChanged(bl2);
        this.service.connectedAt = 0L;
    }
}
