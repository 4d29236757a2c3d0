/*
 * Records the result of a tunnel keep-alive. An acknowledged request stamps the tunnel's
 * last-packet time and marks it connected; otherwise the time is reset to 0.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

public final class KeepAliveTask implements Runnable {

    public final TunnelKeepAliveRequest connection;
    public final OutgoingTunnel keepAlive;

    public KeepAliveTask(TunnelKeepAliveRequest connection, OutgoingTunnel keepAlive) {
        this.connection = connection;
        this.keepAlive = keepAlive;
    }

    @Override
    public final void run() {
        TunnelKeepAliveRequest connection = this.connection;
        OutgoingTunnel keepAlive = this.keepAlive;

        if (connection.isAcknowledged()) {
            // elapsedRealtime counts from boot, including deep sleep, so wall-clock changes do not
            // move this stamp.
            long timeMillis = SystemClock.elapsedRealtime();
            keepAlive.lastPacketTime = timeMillis;
            keepAlive.markConnected();
        } else {
            keepAlive.lastPacketTime = 0L;
        }
    }
}
