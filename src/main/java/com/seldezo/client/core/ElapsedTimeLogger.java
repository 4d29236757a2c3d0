/*
 * Runnable that logs at verbose level how many milliseconds have passed on the monotonic
 * elapsedRealtime clock since the given startTime.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

public final class ElapsedTimeLogger implements Runnable {
    @Override
    public final void run() {
        LogKt.logVerbose(new StringBuilder("(SN) Kicking took ").append(SystemClock.elapsedRealtime() - startTime).append(" ms").toString());
    }

    public final long startTime;

    public ElapsedTimeLogger(long startTime) {
        this.startTime = startTime;
    }
}
