package com.seldezo.client.core.packet;

import app.events.Event;
import app.session.ObjectList2;

/**
 * Event 14 exposing the given id list directly as a public field.
 */
public class ValueEvent extends Event {

    public ValueEvent(ObjectList2 ids) {
        super(14);
        value = ids;
    }

    public ObjectList2 value;
}
