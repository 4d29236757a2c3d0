/*
 * Event of code 14 exposing an ObjectArrayList of ids through a public field that can be
 * reassigned.
 */
package com.seldezo.client.core.packet;

import app.events.Event;
import app.session.ObjectArrayList;

public class ValueEvent extends Event {

    public ValueEvent(ObjectArrayList ids) {
        super(14);
        value = ids;
    }

    public ObjectArrayList value;
}
