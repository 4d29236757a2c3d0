/*
 * Event of code 50 carrying a name. The channel argument is accepted but not stored.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class ContactName extends Event {

    public ContactName(String name, boolean channel) {
        super(50);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private String name;
}
