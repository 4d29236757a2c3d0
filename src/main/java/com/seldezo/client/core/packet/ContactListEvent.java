/*
 * Event of code 108 wrapping an array of ids; getItems returns the same array reference it was
 * given.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class ContactListEvent extends Event {

    public ContactListEvent(Object[] ids) {
        super(108);
        items = ids;
    }

    public Object[] getItems() {
        return items;
    }

    private Object[] items;
}
