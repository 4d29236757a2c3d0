/*
 * Event with a caller-chosen code; the boolean argument is not stored.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class PacketWithFlag extends Event {
    public PacketWithFlag(int code, boolean payload) {
        super(code);
    }
}
