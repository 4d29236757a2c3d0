package com.seldezo.client.core.packet;

import android.os.SystemClock;
import app.events.Event;
import app.roster.Channel2;

public class ContactTimer extends Event {

    public ContactTimer(Channel2 payload) {
        super(47, payload);
        // Uses elapsedRealtime, so wall-clock changes do not affect it.
        startTime = SystemClock.elapsedRealtime();
    }

    public Channel2 getContact() {
        return (Channel2)payload;
    }

    public boolean isExpired() {
        // Expired 2000 ms after creation, or at once after markDone.
        return done || (SystemClock.elapsedRealtime() > startTime + 2000L);
    }

    public void markDone() {
        done = true;
    }

    private long startTime;
    private boolean done;
}
