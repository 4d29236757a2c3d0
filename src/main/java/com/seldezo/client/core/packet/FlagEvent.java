/*
 * Event of code 0 carrying one public boolean that can be changed.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class FlagEvent extends Event {

    public FlagEvent(boolean value) {
        super(0);
        flag = value;
    }

    public boolean flag;
}
