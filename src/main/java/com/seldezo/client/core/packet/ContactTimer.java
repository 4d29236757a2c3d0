/*
 * Event of code 47 for a channel, stamped with SystemClock.elapsedRealtime when created.
 */
package com.seldezo.client.core.packet;

import android.os.SystemClock;
import app.events.Event;
import app.roster.ChannelWithSettings;

public class ContactTimer extends Event {

    public ContactTimer(ChannelWithSettings payload) {
        super(47, payload);
        startTime = SystemClock.elapsedRealtime();
    }

    public ChannelWithSettings getContact() {
        return (ChannelWithSettings)payload;
    }

    /**
     * Reports expiry once markDone has been called, or once more than 2000 ms of elapsed realtime
     * have passed since construction. The uptime clock is unaffected by wall-clock changes.
     */
    public boolean isExpired() {
        return done || (SystemClock.elapsedRealtime() > startTime + 2000L);
    }

    public void markDone() {
        done = true;
    }

    private long startTime;
    private boolean done;
}
